package app.handlers;

import app.client.ChatClient;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;
import java.util.HashMap;
import java.util.Map;

/**
 * Processes a message received from the server, one handler per request type.
 */
public abstract class RequestHandler {
    public static final Map<Short, RequestHandler> handlers = new HashMap<Short, RequestHandler>();

    /**
     * Mapping between type of command and handler. Types that no handler file covers are left
     * out, so such packets are dropped.
     */
    static {
        handlers.put(ChatRequestType.PING.code, new PingHandler());
        handlers.put(ChatRequestType.AUTHEN.code, new ConnectCommand());
        handlers.put(ChatRequestType.CALL_START.code, new CallStartHandler());
        handlers.put(ChatRequestType.CALL_STATE_FROM_SERVER.code, new CallStatusCommand());
        handlers.put(ChatRequestType.CALL_STOP.code, new CallEventHandler());
        handlers.put(ChatRequestType.CALL_STOP_FROM_SERVER.code, new CallEndedHandler());
        handlers.put(ChatRequestType.CALL_START_FROM_SERVER.code, new IncomingCallHandler());
        handlers.put(ChatRequestType.CALL_DTMF.code, new DtmfResultHandler());
        handlers.put(ChatRequestType.CALL_INFO.code, new SendCallInfoHandler());
        handlers.put(ChatRequestType.CALL_INFO_FROM_SERVER.code, new CallInfoHandler());
        handlers.put(ChatRequestType.MSG_FROM_OTHER_DEVICE.code, new CallStateHandler());
        handlers.put(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushRegisterHandler());
        handlers.put(ChatRequestType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new UnregisterPushHandler());
        handlers.put(ChatRequestType.CALL_STATE.code, new CallStatusHandler());
        handlers.put(ChatRequestType.CUSTOM_MESSAGE.code, new CustomMessageHandler());
        handlers.put(ChatRequestType.CUSTOM_MESSAGE_FROM_SERVER.code, new IncomingMessageHandler());
        handlers.put(ChatRequestType.TRANSFER_CALL.code, new CallErrorHandler());
        handlers.put(ChatRequestType.CHANGE_ATTRIBUTE.code, new GenericResultHandler());
        handlers.put(ChatRequestType.CALL_SDP_CANDIDATE.code, new NoOpHandler());
        handlers.put(ChatRequestType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallSdpCandidateHandler());
        handlers.put(ChatRequestType.HOLD.code, new HoldCallHandler());
        handlers.put(ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM.code, new RoomJoinHandler());
        handlers.put(ChatRequestType.VIDEO_PUBLISH_TRACK.code, new PublishVideoHandler());
        handlers.put(ChatRequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER.code, new VideoEndpointSdpFromServerHandler());
        handlers.put(ChatRequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.code, new AddIceCandidateHandler());
        handlers.put(ChatRequestType.VIDEO_LEFT_ROOM.code, new RoomDisconnectHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new RoomUserHandler());
        handlers.put(ChatRequestType.VIDEO_SUBSCRIBE_TRACK.code, new SubscribeVideoTrackHandler());
        handlers.put(ChatRequestType.VIDEO_UNPUBLISH_TRACK.code, new UnpublishVideoHandler());
        handlers.put(ChatRequestType.VIDEO_UNSUBSCRIBE_TRACK.code, new SubscribeVideoHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_JOINED_FROM_SERVER.code, new UserJoinHandler());
        handlers.put(ChatRequestType.VIDEO_TRACK_ADDED_FROM_SERVER.code, new VideoTrackAddedFromServerHandler());
        handlers.put(ChatRequestType.VIDEO_TRACK_REMOVED_FROM_SERVER.code, new RemoveTrackHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_SEND_MSG.code, new SendMessageHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_MSG_FROM_SERVER.code, new RoomMessageHandler());
        handlers.put(ChatRequestType.CHAT_CREATE_CONVERSATION.code, new ConversationUpdateHandler2());
        handlers.put(ChatRequestType.CHAT_DELETE_CONVERSATION.code, new DeleteConversationHandler2());
        handlers.put(ChatRequestType.CHAT_CONVERSATION_LOAD.code, new ConversationListHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE.code, new MessageSendHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_FROM_SERVER.code, new ChatMessageFromServerHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_LOAD.code, new FetchMessagesHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new ConversationStatusHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_REPORT.code, new ReportMessageHandler());
        handlers.put(ChatRequestType.GET_USER_INFO.code, new UserListHandler());
        handlers.put(ChatRequestType.GET_CONVERSATION.code, new ConvListHandler());
        handlers.put(ChatRequestType.ADD_PARTICIPANTS.code, new AddMembersHandler());
        handlers.put(ChatRequestType.REMOVE_PARTICIPANTS.code, new RemoveParticipantsHandler());
        handlers.put(ChatRequestType.DELETE_MESSAGES.code, new GenericResultHandler());
        handlers.put(ChatRequestType.UPDATE_CONVERSATION.code, new ConvUpdateHandler());
        handlers.put(ChatRequestType.CHAT_BLOCK_USER.code, new BlockUserHandler());
        handlers.put(ChatRequestType.CHAT_CONVERSATION_FOR_USERS.code, new ConversationListHandler2());
        handlers.put(ChatRequestType.CHAT_UNREAD_CONVERSATION_COUNT.code, new UnreadCountHandler());
        handlers.put(ChatRequestType.CHAT_PIN_MESSAGE.code, new PinMessageHandler());
        handlers.put(ChatRequestType.CHAT_PIN_MESSAGE_FROM_SERVER.code, new PinMessageCommand());
        handlers.put(ChatRequestType.CHAT_EDIT_MESSAGE.code, new MessageTimestampHandler());
        handlers.put(ChatRequestType.CHAT_EDIT_MESSAGE_FROM_SERVER.code, new EditMessageHandler());
        handlers.put(ChatRequestType.CHAT_REVOKE_MESSAGE.code, new GenericResultHandler());
        handlers.put(ChatRequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER.code, new RevokeMessageHandler());
        handlers.put(ChatRequestType.CHAT_SET_ROLE.code, new ConvInfoHandler());
        handlers.put(ChatRequestType.GET_MESSAGES_INFO.code, new MessageListHandler());
        handlers.put(ChatRequestType.CHAT_ROUTE_TO_AGENT.code, new ConversationCreateHandler());
        handlers.put(ChatRequestType.CHAT_AGENT_RESPONSE.code, new DeleteConversationHandler());
        handlers.put(ChatRequestType.END_CHAT.code, new ConversationUpdateHandler());
        handlers.put(ChatRequestType.CHAT_USER_UPDATE_INFO.code, new UserInfoUpdateHandler());
        handlers.put(ChatRequestType.TIMEOUT_ROUTE_TO_AGENT.code, new TimeoutRouteToAgentHandler());
        handlers.put(ChatRequestType.CHAT_TRANSFER.code, new GenericResultHandler());
        handlers.put(ChatRequestType.CHAT_TRANSFER_FROM_SERVER.code, new ConversationCreateHandler());
        handlers.put(ChatRequestType.CHAT_TRANSFER_RESPONSE.code, new GenericResultHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_MAKE_CALL.code, new CallStartHandler2());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_INVITE.code, new IncomingCallHandler2());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.code, new VideoRoomCallStateFromServerHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_END_CALL_FROM_SERVER.code, new EndCallHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_INVITE_CANCEL.code, new CallEndHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_STATE.code, new CallAckHandler());
    }

    /**
     * Handle the request by specific handler for each type of request.
     */
    public abstract void handle(ChatClient client, ChatRequest request);
}
