/*
 * Turns the server's conversation-list reply into ChatMessage objects on the client's scheduler,
 * syncing the local database along the way. A nonzero result code goes to the callback's error
 * path, and so does an empty list, with code -3. For each entry it upserts every participant's
 * user record and participant row, derives the last message's status from their sequence numbers,
 * and inserts or merges the conversation row. The results are sorted newest first by sentTime and
 * handed to the callback.
 */
package app.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class ConversationListHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    // Looked up but not removed; null is allowed, and every branch checks it
                    // before use.
                    ConversationCallback callback = client.getMessageCallbacks().get(requestId);
                    List<ChatMessage> conversations = new ArrayList<>();
                    if (r != 0){
                        if (callback == null){
                            return;
                        }
                        ChatError error = new ChatError(r,"Failed to load conversations");
                        callback.onError(error);
                        return;
                    }
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    JSONArray listConvs = (JSONArray)request.get("listConvs");
                    // A null or empty array counts as an error, not as a successful empty list.
                    if (listConvs == null || listConvs.length() <=0){
                        if (callback == null){
                            return;
                        }
                        ChatError error = new ChatError(-3,"No conversation found.");
                        callback.onError(error);
                        return;
                    }
                    for (int i = 0; i<listConvs.length(); i++){
                        JSONObject conv = listConvs.getJSONObject(i);

                        String convId = conv.getString("convId");
                        String localId = conv.optString("localDbId");
                        // Every getX field here is required. One missing field in any entry throws
                        // and abandons the whole list, leaving earlier entries already written to
                        // the database and the callback uncalled.
                        long updatedAt = conv.getLong("lastTimeNewMsg");
                        int messageType = conv.getInt("lastMsgType");
                        int index = conv.getInt("unread");
                        long sentTime = conv.getLong("lastUpdate");
                        long createdAt = conv.getLong("created");

                        JSONObject messageObj = conv.getJSONObject("lastMsg");
                        String creator = conv.getString("creator");

                        String message = messageObj.optString("content","");
                        // For this type, the whole lastMsg object is serialized instead of only
                        // its content field.
                        if(messageType == 100){
                            message = messageObj.toString();
                        }
                        boolean isGroup = conv.getBoolean("isGroup");
                        boolean isRead = true;
                        if (!isGroup){
                            isRead = true;
                        }else {
                            isRead = conv.optBoolean("isDistinct", true);
                        }

                        String senderId = conv.optString("lastMsgSender");

                        String name = conv.getString("convName");
                        JSONArray participants = conv.getJSONArray("participants");
                        long convLastSeq = conv.getLong("convLastSeq");
                        String lastMessage = conv.optString("lastMsgId");
                        long lastMessageTime = conv.optLong("lastMsgSeqReceived");
                        // Starts as SENT and is raised below once the sequence numbers show
                        // delivery or reading.
                        short status = Message.MessageStatus.SENT.getValue();
                        String avatarUrl = conv.optString("pinMsgId", "");
                        int unreadCount = conv.optInt("channelType");
                        boolean isDeleted = conv.optBoolean("ended");

                        ChatMessage conversation = new ChatMessage();
                        conversation.setConversationId(convId);
                        conversation.setMessageId(localId);
                        conversation.setAvatarUrl(avatarUrl);
                        conversation.setUpdatedAt(updatedAt);
                        conversation.setMessageType(messageType);
                        conversation.setIndex(index);
                        conversation.setSentTime(sentTime);
                        conversation.setOwnerId(message);
                        conversation.setGroup(isGroup);
                        conversation.setRead(isRead);
                        conversation.setContent(senderId);
                        conversation.setSenderId(name);
                        conversation.setStartSequence(convLastSeq);
                        conversation.setLastMessage(lastMessage);
                        conversation.setLastMessageTime(lastMessageTime);
                        conversation.setUnreadCount(unreadCount);
                        conversation.setDeleted(isDeleted);

                        List<Participant> conversationParticipants = new ArrayList<>();

                        long lastMsgSeqReceived = 0;
                        long myLastMsgSeqReceived = 0;
                        long lastMsgSeqSeen = 0;
                        long myLastMsgSeqSeen = 0;

                        // Ends false only if the local project user appears among the
                        // participants; it is stored through setVersion as 1 when that user is
                        // absent and 0 when present.
                        boolean otherParticipant = true;

                        // Two pairs of maxima are kept: one over every other participant and one
                        // over the local user's own entries. For example, others with received 12
                        // and 9 and seen 7 and 10 leave lastMsgSeqReceived at 12 and
                        // lastMsgSeqSeen at 10.
                        for (int j = 0; j < participants.length(); j++){
                            JSONObject pJson = participants.getJSONObject(j);
                            String userId = pJson.getString("user");
                            if (userId.equals(client.getProjectId())){
                                otherParticipant = false;
                            }
                            long lastMsgSeqReceivedOfUser =  pJson.getLong("lastMsgSeqReceived");
                            long lastMsgSeqSeenOfUser =  pJson.getLong("lastMsgSeqSeen");
                            String role = pJson.optString("role");
                            if (!userId.equals(client.getProjectId())){
                                if (lastMsgSeqReceivedOfUser > lastMsgSeqReceived){
                                    lastMsgSeqReceived = lastMsgSeqReceivedOfUser;
                                }
                                if (lastMsgSeqSeenOfUser > lastMsgSeqSeen){
                                    lastMsgSeqSeen = lastMsgSeqSeenOfUser;
                                }
                            }else {
                                if (lastMsgSeqReceivedOfUser > myLastMsgSeqReceived){
                                    myLastMsgSeqReceived = lastMsgSeqReceivedOfUser;
                                }
                                if (lastMsgSeqSeenOfUser > myLastMsgSeqSeen){
                                    myLastMsgSeqSeen = lastMsgSeqSeenOfUser;
                                }
                            }
                            String displayName = pJson.optString("displayName","");
                            String avatar = pJson.optString("avatarUrl", "");
                            boolean isUpdate = false;
                            // Stored users are updated and new ones inserted. Name, avatar and
                            // role are overwritten from the reply, defaulting to empty strings
                            // when absent.
                            Participant participant = db.getUser(userId);
                            if (participant == null){
                                participant = new Participant(userId);
                            }else {
                                isUpdate = true;
                            }
                            participant.setDisplayName(displayName);
                            participant.setAvatarUrl(avatar);
                            participant.setRole(role);
                            if (isUpdate){
                                db.updateUser(participant);
                            }else{
                                db.insertUser(participant);
                            }
                            // An existing participant row only gets its sequence numbers
                            // refreshed; the role is written only when the row is first inserted.
                            if (db.isParticipant(convId, userId)){
                                db.updateParticipantSeqs(convId, userId, lastMsgSeqReceivedOfUser, lastMsgSeqSeenOfUser);
                            }else {
                                db.insertParticipant(convId, userId, lastMsgSeqReceivedOfUser, lastMsgSeqSeenOfUser, role);
                            }
                            conversationParticipants.add(participant);
                        }

                        // For type 1 only the local user's seen sequence counts: the status is
                        // DELIVERED, or READ once convLastSeq is at or below it. For other types
                        // the other participants' maxima decide. With convLastSeq 12, received 12
                        // and seen 10 the status is DELIVERED; with seen 12 it becomes READ,
                        // because the later check overrides the earlier one.
                        if (messageType == 1){
                            status = Message.MessageStatus.DELIVERED.getValue();
                            if(convLastSeq <= myLastMsgSeqSeen){
                                status = Message.MessageStatus.READ.getValue();
                            }
                        }else {
                            if (convLastSeq <= lastMsgSeqReceived){
                                status = Message.MessageStatus.DELIVERED.getValue();
                            }
                            if (convLastSeq <= lastMsgSeqSeen){
                                status = Message.MessageStatus.READ.getValue();
                            }
                        }
                        // Both calls run even when no other participant is listed, in which case
                        // the sequence passed to each is 0.
                        db.updateMessageStates(1, lastMsgSeqReceived, convId, client.getProjectId(), 0);
                        db.updateMessageStates(2, lastMsgSeqSeen, convId, client.getProjectId(), 0);

                        conversation.setParticipants(conversationParticipants);
                        conversation.setCreator(creator);
                        conversation.setCreatedAt(createdAt);
                        conversation.setUserId(client.getProjectId());
                        conversation.setConversationName(messageObj.toString());
                        conversation.setStatus(status);
                        conversation.setVersion(otherParticipant ? 1 : 0);

                        // A conversation not yet stored is inserted, and the long returned by
                        // insertConversation, cast to int, becomes its state.
                        ChatMessage tempConv = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getProjectId());
                        if (tempConv == null){
                            long state = ChatDatabase.getInstance(client.getContext()).insertConversation(conversation);
                            conversation.setState((int)state);
                            conversations.add(conversation);
                        }else {
                            conversation.setState(tempConv.getState());
                            // For a stored conversation, the server copy wins only if its sentTime
                            // is equal or newer, and it keeps the stored state. Otherwise the
                            // stored copy is returned and its row is left alone.
                            if (tempConv.getSentTime() <= conversation.getSentTime()){
                                ChatDatabase.getInstance(client.getContext()).updateConversationRow(conversation);
                                conversations.add(conversation);
                            }else{
                                conversations.add(tempConv);
                            }
                            String localMessageId = tempConv.getMessageId();
                            // optString returns an empty string rather than null for a missing
                            // localDbId, so a missing value also counts as different whenever a
                            // stored id exists.
                            if (localId!= null && localMessageId != null && !localId.equals(localMessageId)){
                                ChatDatabase.getInstance(client.getContext()).updateConvLocalId(localMessageId, localId);
                            }
                        }

                    }

                    // Sorts in descending sentTime order, so a conversation at 2000 comes before
                    // one at 1500. Equal times keep their list order because Collections.sort is
                    // stable.
                    Collections.sort(conversations, new Comparator() {
                        @Override
                        public int compare(Object message, Object t1) {
                            ChatMessage m1 = (ChatMessage)message;
                            ChatMessage m2 = (ChatMessage)t1;
                            long s1 = m1.getSentTime();
                            long s2 = m2.getSentTime();
                            return s1 > s2 ? -1 : (s1 == s2 ? 0 : 1);
                        }
                    });
                    if (callback !=null){
                        callback.onSuccess(conversations);
                    }
                }catch (JSONException e){
                    e.getMessage();
                    e.printStackTrace();
                }

            }
        });
    }
}
