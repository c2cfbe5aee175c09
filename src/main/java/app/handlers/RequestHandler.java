package app.handlers;

import app.client.ChatClient;
import protocol.ChatRequest;
import protocol.ChatRequestType;
import java.util.HashMap;
import java.util.Map;

/**
 * Processes a message received from the server, one handler per request type.
 */
public abstract class RequestHandler {
    public static final Map<Short, RequestHandler> handlers = new HashMap<Short, RequestHandler>();

    /**
     * Mapping between type of command and handler.
     */
    static {
        handlers.put(ChatRequestType.PING.code, new PingHandler());
        handlers.put(ChatRequestType.AUTHEN.code, new AuthenHandler());
        handlers.put(ChatRequestType.CALL_START.code, new CallStartHandler());
        handlers.put(ChatRequestType.CALL_STATE_FROM_SERVER.code, new CallStateFromServerHandler());
        handlers.put(ChatRequestType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallSdpCandidateFromServerHandler());
        handlers.put(ChatRequestType.CALL_STOP.code, new CallStopHandler());
        handlers.put(ChatRequestType.CALL_STOP_FROM_SERVER.code, new CallStopFromServerHandler());
        handlers.put(ChatRequestType.CALL_START_FROM_SERVER.code, new CallStartFromServerHandler());
        handlers.put(ChatRequestType.CALL_DTMF.code, new CallDtmfHandler());
        handlers.put(ChatRequestType.CALL_INFO.code, new CallInfoHandler());
        handlers.put(ChatRequestType.CALL_INFO_FROM_SERVER.code, new CallInfoFromServerHandler());
        handlers.put(ChatRequestType.MSG_FROM_OTHER_DEVICE.code, new IceServerConfig());
        handlers.put(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushTokenRegisterHandler());
        handlers.put(ChatRequestType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new PushTokenUnregisterHandler());
        handlers.put(ChatRequestType.CALL_STATE.code, new CallStateHandler());
        handlers.put(ChatRequestType.CUSTOM_MESSAGE.code, new Preferences());
        handlers.put(ChatRequestType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageFromServerHandler());
        handlers.put(ChatRequestType.TRANSFER_CALL.code, new TransferCallHandler());
        handlers.put(ChatRequestType.CHANGE_ATTRIBUTE.code, new CallActions());
        handlers.put(ChatRequestType.SUBSCRIBE_FROM_SERVER.code, new SubscribeFromServerHandler());
        handlers.put(ChatRequestType.CALL_SDP_CANDIDATE.code, new CallSdpCandidateHandler());
        handlers.put(ChatRequestType.HOLD.code, new HoldHandler());
        handlers.put(ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM.code, new VideoJoinRoomHandler());
        handlers.put(ChatRequestType.VIDEO_PUBLISH_TRACK.code, new VideoPublishTrackHandler());
        handlers.put(ChatRequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER.code, new VideoEndpointSdpFromServerHandler());
        handlers.put(ChatRequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.code, new AppHolder());
        handlers.put(ChatRequestType.VIDEO_LEFT_ROOM.code, new VideoLeftRoomHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new CallState());
        handlers.put(ChatRequestType.VIDEO_SUBSCRIBE_TRACK.code, new SubscribeVideoTrackHandler());
        handlers.put(ChatRequestType.VIDEO_UNPUBLISH_TRACK.code, new VideoUnpublishTrackHandler());
        handlers.put(ChatRequestType.VIDEO_UNSUBSCRIBE_TRACK.code, new VideoUnsubscribeTrackHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_JOINED_FROM_SERVER.code, new SdpObserverImpl());
        handlers.put(ChatRequestType.VIDEO_TRACK_ADDED_FROM_SERVER.code, new VideoTrackAddedFromServerHandler());
        handlers.put(ChatRequestType.VIDEO_TRACK_REMOVED_FROM_SERVER.code, new VideoTrackRemovedFromServerHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new VideoRoomLeftHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_SEND_MSG.code, new VideoRoomSendMsgHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_MSG_FROM_SERVER.code, new VideoRoomMsgFromServerHandler());
        handlers.put(ChatRequestType.CHAT_CREATE_CONVERSATION.code, new ChatCreateConversationHandler());
        handlers.put(ChatRequestType.CHAT_DELETE_CONVERSATION.code, new ChatDeleteConversationHandler());
        handlers.put(ChatRequestType.CHAT_CONVERSATION_LOAD.code, new CallRecord());
        handlers.put(ChatRequestType.CHAT_MESSAGE.code, new ChatMessageHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_FROM_SERVER.code, new ChatMessageFromServerHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_LOAD.code, new ChatMessageLoadHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new ChatMessageReportFromServerHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_REPORT.code, new LabelHelper());
        handlers.put(ChatRequestType.GET_USER_INFO.code, new GetUserInfoHandler());
        handlers.put(ChatRequestType.GET_CONVERSATION.code, new GetConversationHandler());
        handlers.put(ChatRequestType.ADD_PARTICIPANTS.code, new AddParticipantsHandler());
        handlers.put(ChatRequestType.REMOVE_PARTICIPANTS.code, new RemoveParticipantsHandler());
        handlers.put(ChatRequestType.DELETE_MESSAGES.code, new DeleteMessagesHandler());
        handlers.put(ChatRequestType.UPDATE_CONVERSATION.code, new UpdateConversationHandler());
        handlers.put(ChatRequestType.CHAT_BLOCK_USER.code, new PeerObserver());
        handlers.put(ChatRequestType.CHAT_CONVERSATION_FOR_USERS.code, new ChatConversationForUsersHandler());
        handlers.put(ChatRequestType.CHAT_UNREAD_CONVERSATION_COUNT.code, new UnreadCountHandler());
        handlers.put(ChatRequestType.CHAT_PIN_MESSAGE.code, new ChatPinMessageHandler());
        handlers.put(ChatRequestType.CHAT_PIN_MESSAGE_FROM_SERVER.code, new ChatPinMessageFromServerHandler());
        handlers.put(ChatRequestType.CHAT_EDIT_MESSAGE.code, new ChatEditMessageHandler());
        handlers.put(ChatRequestType.CHAT_EDIT_MESSAGE_FROM_SERVER.code, new ChatEditMessageFromServerHandler());
        handlers.put(ChatRequestType.CHAT_REVOKE_MESSAGE.code, new RecentsAdapter());
        handlers.put(ChatRequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER.code, new RecentsTask());
        handlers.put(ChatRequestType.CHAT_SET_ROLE.code, new CallHistoryHelper());
        handlers.put(ChatRequestType.GET_MESSAGES_INFO.code, new GetMessagesInfoHandler());
        handlers.put(ChatRequestType.CHAT_ROUTE_TO_AGENT.code, new ChatRouteToAgentHandler());
        handlers.put(ChatRequestType.CHAT_AGENT_RESPONSE.code, new IceCandidateInfo());
        handlers.put(ChatRequestType.END_CHAT.code, new TicketFilterFragment());
        handlers.put(ChatRequestType.CHAT_USER_UPDATE_INFO.code, new ChatUserUpdateInfoHandler());
        handlers.put(ChatRequestType.TIMEOUT_ROUTE_TO_AGENT.code, new MessageEvent());
        handlers.put(ChatRequestType.CHAT_TRANSFER.code, new ChatTransferHandler());
        handlers.put(ChatRequestType.CHAT_TRANSFER_FROM_SERVER.code, new ChatTransferFromServerHandler());
        handlers.put(ChatRequestType.CHAT_TRANSFER_RESPONSE.code, new ChatTransferResponseHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_MAKE_CALL.code, new VideoRoomMakeCallHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_INVITE.code, new Session());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.code, new VideoRoomCallStateFromServerHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_END_CALL_FROM_SERVER.code, new VideoRoomEndCallFromServerHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_INVITE_CANCEL.code, new VideoRoomCallInviteCancelHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_STATE.code, new VideoRoomCallStateHandler());
    }

    /**
     * Handle the request by specific handler for each type of request.
     */
    public abstract void handle(ChatClient client, ChatRequest request);
}
