/*
 * Turns a conversation-list reply into a local conversation on the client's scheduler. The first
 * entry of "listConvs" is copied into a ChatMessage. Each participant's user record and read
 * sequences are then upserted, and those sequences decide the last message's status. Finally the
 * conversation row is inserted or merged with the stored one. The callback registered under the
 * request id hears the result only after all database writes.
 */
package app.handlers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.ChatClient;
import app.error.ChatError;
import app.event.ConversationCallback;
import app.message.ChatMessage;
import app.message.Message;
import app.message.Participant;
import app.request.ChatRequest;
import storage.ChatDatabase;

public class ConvListHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                // The callback is declared outside the try so that the catch block can report
                // parse failures to it.
                ConversationCallback callback = null;
                try {
                    int result = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    
                    callback = client.getMessageCallbacks().get(requestId);
                    
                    // A non-zero code is passed on with the server's value. An empty or missing
                    // list is reported as -3. Both paths return before any database write.
                    if(result != 0){
                        if(callback != null) {
                            callback.onError(new ChatError(result, "Fail to get the conversation info."));
                        }
                        return;
                    }
                    
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    JSONArray convJsArray = (JSONArray) request.get("listConvs");
                    
                    if (convJsArray == null || convJsArray.length() <= 0) {
                        if(callback != null) callback.onError(new ChatError(-3, "No conversation found."));
                        return;
                    }
                    
                    // Only the first conversation is read; any further entries are ignored.
                    JSONObject convJsObject = convJsArray.getJSONObject(0);
                    String serverConvId = convJsObject.getString("convId");
                    // optString yields an empty string when "localDbId" is absent.
                    String clientConvId = convJsObject.optString("localDbId");
                    long updatedAt = convJsObject.getLong("lastTimeNewMsg");
                    int type = convJsObject.getInt("lastMsgType");
                    int unreadCount = convJsObject.getInt("unread");
                    long sentTime = convJsObject.getLong("lastUpdate");
                    
                    JSONObject lastMsg = convJsObject.getJSONObject("lastMsg");
                    String content = lastMsg.optString("content", "");
                    
                    String creator = convJsObject.getString("creator");
                    long createdTime = convJsObject.getLong("created");
                    boolean isGroup = convJsObject.getBoolean("isGroup");
                    // A non-group conversation always counts as read. A group follows
                    // "isDistinct", which defaults to true.
                    boolean isRead = !isGroup || convJsObject.optBoolean("isDistinct", true);
                    String sender = convJsObject.optString("lastMsgSender");
                    
                    String convName = convJsObject.getString("convName");
                    JSONArray participantJsonArray = convJsObject.getJSONArray("participants");
                    long startSeq = convJsObject.getLong("convLastSeq");
                    
                    String pending = convJsObject.optString("lastMsgId");
                    long highest = convJsObject.optLong("lastMsgSeqReceived");
                    // The status starts at SENT and can only be raised to DELIVERED or READ
                    // further down.
                    short status = Message.MessageStatus.SENT.getValue();
                    
                    String pinMsgId = convJsObject.optString("pinMsgId", "");
                    int channelType = convJsObject.optInt("channelType");
                    boolean deleted = convJsObject.optBoolean("ended");
                    
                    // Several values go into setters whose names differ from their JSON keys. The
                    // last message content goes to setOwnerId, the pinned message id to
                    // setAvatarUrl and the channel type to setUnreadCount. Code that reads this
                    // row must use the same mapping.
                    ChatMessage conv = new ChatMessage();
                    conv.setConversationId(serverConvId);
                    conv.setMessageId(clientConvId);
                    conv.setUpdatedAt(updatedAt);
                    conv.setMessageType(type);
                    conv.setIndex(unreadCount);
                    conv.setSentTime(sentTime);
                    conv.setOwnerId(content);
                    conv.setGroup(isGroup);
                    conv.setRead(isRead);
                    conv.setContent(sender);
                    conv.setSenderId(convName);
                    conv.setStartSequence(startSeq);
                    conv.setLastMessage(pending);
                    conv.setLastMessageTime(highest);
                    conv.setAvatarUrl(pinMsgId);
                    conv.setUnreadCount(channelType);
                    conv.setDeleted(deleted);
    
                    List<Participant> participants = new ArrayList<>();
                    // All four maxima start at 0, so with no participants every comparison below
                    // uses 0.
                    long othersReceivedMax = 0;
                    long othersSeenMax = 0;
                    long selfReceivedMax = 0;
                    long selfSeenMax = 0;
                    
                    for (int i = 0; i < participantJsonArray.length(); i++) {
                        JSONObject obj = participantJsonArray.getJSONObject(i);
                        String uid = obj.getString("user");
                        long recvSeq = obj.getLong("lastMsgSeqReceived");
                        long seenSeq = obj.getLong("lastMsgSeqSeen");
                        
                        // Entries for the client's project id feed the self maxima; everyone else
                        // feeds the others maxima.
                        if (!uid.equals(client.getProjectId())) {
                            if (recvSeq > othersReceivedMax) othersReceivedMax = recvSeq;
                            if (seenSeq > othersSeenMax) othersSeenMax = seenSeq;
                        } else {
                            if (recvSeq > selfReceivedMax) selfReceivedMax = recvSeq;
                            if (seenSeq > selfSeenMax) selfSeenMax = seenSeq;
                        }
                        
                        String name = obj.optString("displayName", "");
                        String ava = obj.optString("avatarUrl", "");
                        String role = obj.optString("role");
                        
                        // A known user is updated and an unknown one is created. An omitted
                        // display name or avatar overwrites the stored one with an empty string.
                        Participant p = db.getUser(uid);
                        boolean isNew = false;
                        if (p == null) {
                            p = new Participant(uid);
                            isNew = true;
                        }
                        p.setDisplayName(name);
                        p.setAvatarUrl(ava);
                        if (isNew) db.insertUser(p); else db.updateUser(p);
                        
                        // The role is written only on insert, so an existing participant row keeps
                        // its old role while its sequences are refreshed.
                        if (db.isParticipant(serverConvId, uid)) {
                            db.updateParticipantSeqs(serverConvId, uid, recvSeq, seenSeq);
                        } else {
                            db.insertParticipant(serverConvId, uid, recvSeq, seenSeq, role);
                        }
                        participants.add(p);
                    }
                    
                    // We can only know the message is sent, seen or delivered from here.
                    // It is impossible to know the message is failed and sending from here
                    if (type == 1) {
                        // Example for type 1: with startSeq 10, the status is DELIVERED, and it
                        // becomes READ once selfSeenMax reaches 10.
                        status = Message.MessageStatus.DELIVERED.getValue();
                        if (startSeq <= selfSeenMax){
                            status = Message.MessageStatus.READ.getValue();
                        }
                    } else {
                        // Example: with startSeq 10, othersReceivedMax 12 and othersSeenMax 9, the
                        // status is DELIVERED. If othersSeenMax is 10 or more, it becomes READ,
                        // because the later check overrides the earlier one.
                        if (startSeq <= othersReceivedMax){
                            status = Message.MessageStatus.DELIVERED.getValue();
                        }
                        
                        if (startSeq <= othersSeenMax){
                            status = Message.MessageStatus.READ.getValue();
                        }
                    }
                    
                    // Stored message states are advanced with the others' received maximum (state
                    // 1) and then their seen maximum (state 2).
                    db.updateMessageStates(1, othersReceivedMax, serverConvId, client.getProjectId(), 0);
                    db.updateMessageStates(2, othersSeenMax, serverConvId, client.getProjectId(), 0);
                    
                    conv.setParticipants(participants);
                    conv.setFilePath(creator);
                    conv.setSequence(createdTime);
                    conv.setUserId(client.getProjectId());
                    // The full JSON text of the last message is kept through setConversationName.
                    conv.setConversationName(lastMsg.toString());
                    conv.setStatus(status);
                    
                    // The stored row is matched by server conversation id together with the
                    // client's project id.
                    ChatMessage existing = ChatDatabase.getInstance(client.getContext()).getConversation(serverConvId, client.getProjectId());
                    long newLocalId = 0;
                    if (existing == null) {
                        // The id returned by the insert is kept via setState, narrowed to int.
                        newLocalId = ChatDatabase.getInstance(client.getContext()).insertConversation(conv);
                        conv.setState((int) newLocalId);
                    } else {
                        conv.setState(existing.getState());
                        // Older server data must not roll back newer local data. For example, if
                        // the stored sentTime is 2000 and the reply has 1500, the stored time,
                        // type and updatedAt are kept.
                        if (existing.getSentTime() > conv.getSentTime()) {
                            conv.setSentTime(existing.getSentTime());
                            conv.setMessageType(existing.getMessageType());
                            conv.setUpdatedAt(existing.getUpdatedAt());
                        }
                        ChatDatabase.getInstance(client.getContext()).updateConversationRow(conv);
                        
                        String oldId = existing.getMessageId();
                        // When the server reports a different local id than the stored one,
                        // references to the old id are rewritten.
                        if (clientConvId != null && oldId != null && !clientConvId.equals(oldId)) {
                            ChatDatabase.getInstance(client.getContext()).updateConvLocalId(oldId, clientConvId);
                        }
                    }
                    
                    if(callback != null){
                        callback.onSuccess(conv);
                    }
                    
                } catch (JSONException e) {
                    // Parse errors are logged and reported to the callback when it is known.
                    e.printStackTrace();
                    // A parse failure partway through the participant loop leaves the rows already
                    // written in place.
                    if(callback != null) callback.onError(new ChatError(-3, "Fail to get the conversation info."));
                }
            }
        });
    }
}
