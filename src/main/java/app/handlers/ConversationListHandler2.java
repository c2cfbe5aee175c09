/*
 * Turns a server reply listing conversations into one stored conversation record and hands it to
 * the callback registered under the reply's requestId. A zero "r" code means success. The handler
 * then walks the conversations array and saves each participant's user row and delivered/seen
 * sequences to ChatDatabase. It derives the last message status from those sequences, inserts or
 * merges the conversation row, and calls onSuccess. An empty array or a non-zero code is reported
 * through onError instead. All parsing sits in one try block, so a missing required key stops the
 * work part way and leaves earlier database writes in place.
 */
package app.handlers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.ChatClient;
import app.message.ChatMessage;
import app.message.Message;
import app.message.Participant;
import app.event.ConversationCallback;
import app.error.ChatError;
import app.request.ChatRequest;
import storage.ChatDatabase;

public class ConversationListHandler2 extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        request.parse();
        try {
            int requestId = request.getInt("requestId");
            int errorCode = request.getInt("r");
            // May be null; every branch below checks before calling it.
            ConversationCallback callback = client.getMessageCallbacks().get(requestId);
            if(errorCode == 0) {
                ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                JSONArray conversations = (JSONArray) request.get("conversations");
                // A null or empty array goes to the error branch with code -3. If the array holds
                // only group conversations, the loop finishes without writing to the database or
                // calling the callback.
                if(conversations != null && conversations.length() > 0) {
                    // only the first conversation that is not a group is handled
                    for(int i = 0; i < conversations.length(); i++) {
                        JSONObject conversation = conversations.getJSONObject(i);
                        boolean isGroup = conversation.getBoolean("isGroup");
                        if(isGroup) {
                            continue;
                        }

                        String convId = conversation.getString("convId");
                        // The opt getters return an empty string or zero for an absent key, while
                        // the plain get calls throw JSONException and abort the whole handler.
                        String msgId = conversation.optString("localDbId");
                        long sentTime = conversation.getLong("lastTimeNewMsg");
                        int msgType = conversation.getInt("lastMsgType");
                        int index = conversation.getInt("unread");
                        long timestamp = conversation.getLong("lastUpdate");
                        JSONObject lastMsgContent = conversation.getJSONObject("lastMsg");
                        String content = lastMsgContent.optString("content", "");
                        String ownerId = conversation.getString("creator");
                        long sequence = conversation.getLong("created");
                        String senderId = conversation.optString("lastMsgSender");
                        String conversationName = conversation.getString("convName");
                        JSONArray participants = conversation.getJSONArray("participants");
                        long startSequence = conversation.getLong("convLastSeq");
                        String lastMessage = conversation.optString("lastMsgId");
                        long lastMessageTime = conversation.optLong("lastMsgSeqReceived");

                        // Starts as SENT; the status block after the participant loop may raise it
                        // to DELIVERED or READ.
                        short status = Message.MessageStatus.SENT.getValue();

                        ChatMessage cmessage = new ChatMessage();
                        cmessage.setConversationId(convId);
                        cmessage.setMessageId(msgId);
                        cmessage.setUpdatedAt(sentTime);
                        cmessage.setMessageType(msgType);
                        cmessage.setUnreadCount(index);
                        cmessage.setLastUpdateTime(timestamp);
                        cmessage.setContent(content);
                        cmessage.setGroup(isGroup);
                        cmessage.setRead(true);
                        cmessage.setLastSenderId(senderId);
                        cmessage.setConversationName(conversationName);
                        cmessage.setLastSequence(startSequence);
                        cmessage.setLastMessageId(lastMessage);
                        cmessage.setLastMsgSeqReceived(lastMessageTime);
                        List<Participant> messageParticipants = new ArrayList<>();
                        // Two pairs of running maxima: the self pair collects sequences from the
                        // entry whose user equals the client's project id, the other pair keeps
                        // the highest values across all other participants. Starting at zero means
                        // a conversation with no other participants leaves deliveredSequence and
                        // readSequence at 0.
                        long selfDeliveredSequence = 0;
                        long selfReadSequence = 0;
                        long deliveredSequence = 0;
                        long readSequence = 0;
                        for(int j = 0; j < participants.length(); j++) {
                            JSONObject participant = participants.getJSONObject(j);
                            String participantId = participant.getString("user");
                            long deliverSequence = participant.getLong("lastMsgSeqReceived");
                            long readSeq = participant.getLong("lastMsgSeqSeen");
                            // Example: others reporting received 7 and 9 and seen 4 and 6 leave
                            // deliveredSequence 9 and readSequence 6.
                            if(!participantId.equals(client.getProjectId())) {
                                if(deliverSequence > deliveredSequence) {
                                    deliveredSequence = deliverSequence;
                                }
                                if(readSeq > readSequence) {
                                    readSequence = readSeq;
                                }
                            } else {
                                if(deliverSequence > selfDeliveredSequence) {
                                    selfDeliveredSequence = deliverSequence;
                                }
                                if(readSeq > selfReadSequence) {
                                    selfReadSequence = readSeq;
                                }
                            }

                            String displayName = participant.optString("displayName", "");
                            String avatarUrl = participant.optString("avatarUrl", "");
                            String role = participant.optString("role");
                            boolean updated = false;
                            // Upserts the user: an existing row is updated with the received
                            // display name and avatar URL, otherwise a new Participant is
                            // inserted; a missing name or avatar is set as an empty string before
                            // the write.
                            Participant info = chatDatabase.getUser(participantId);
                            if(info == null) {
                                info = new Participant(participantId);
                                updated = false;
                            } else {
                                updated = true;
                            }
                            info.setDisplayName(displayName);
                            info.setAvatarUrl(avatarUrl);
                            if(updated) {
                                chatDatabase.updateUser(info);
                            } else {
                                chatDatabase.insertUser(info);
                            }

                            // Same upsert for the membership row: existing members only get their
                            // sequences refreshed, new members are inserted together with their
                            // role.
                            if(chatDatabase.isParticipant(convId, participantId)) {
                                chatDatabase.updateParticipantSeqs(convId, participantId, deliverSequence, readSeq);
                            } else {
                                chatDatabase.insertParticipant(convId, participantId, deliverSequence, readSeq, role);
                            }
                            messageParticipants.add(info);
                        }

                        // Type 1 starts at DELIVERED and becomes READ once the own seen sequence
                        // reaches the conversation's last sequence; every other type compares
                        // against the other participants' maxima. Example: convLastSeq 5 with
                        // deliveredSequence 9 and readSequence 4 gives DELIVERED, readSequence 6
                        // gives READ, and both below 5 leaves SENT.
                        if(msgType == 1) {
                            status = Message.MessageStatus.DELIVERED.getValue();
                            if(startSequence <= selfReadSequence) {
                                status = Message.MessageStatus.READ.getValue();
                            }
                        } else {
                            if(startSequence <= deliveredSequence) {
                                status = Message.MessageStatus.DELIVERED.getValue();
                            }
                            if(startSequence <= readSequence) {
                                status = Message.MessageStatus.READ.getValue();
                            }
                        }

                        // update the incoming and outgoing messages status to delivered/read state
                        chatDatabase.updateMessageStates(1, deliveredSequence, convId, client.getProjectId(), 0);
                        // Both calls pass the other participants' maxima, not the self values
                        // collected in the loop.
                        chatDatabase.updateMessageStates(2, readSequence, convId, client.getProjectId(), 0);

                        cmessage.setParticipants(messageParticipants);
                        cmessage.setCreator(ownerId);
                        cmessage.setCreatedAt(sequence);
                        cmessage.setUserId(client.getProjectId());
                        cmessage.setLastMessageData(lastMsgContent.toString());
                        cmessage.setStatus(status);
                        // Looked up by conversation id together with the client's project id; no
                        // row means insert, otherwise merge into the existing one.
                        ChatMessage oldConversation = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getProjectId());
                        if(oldConversation == null) {
                            // The value returned by insertConversation is narrowed to int and
                            // stored as the record's state.
                            int state = (int) ChatDatabase.getInstance(client.getContext()).insertConversation(cmessage);
                            cmessage.setState(state);
                        } else {
                            // Carrying the stored local id over ties the update below to the
                            // existing row.
                            cmessage.setLocalId(oldConversation.getLocalId());
                            // keep the stored last message when it is newer than the received one
                            if(oldConversation.getLastUpdateTime() > cmessage.getLastUpdateTime()) {
                                // Example: a stored lastUpdate of 2000 against a received 1500
                                // keeps the stored time, type and updatedAt, while content, sender
                                // and counts still come from the reply.
                                cmessage.setLastUpdateTime(oldConversation.getLastUpdateTime());
                                cmessage.setMessageType(oldConversation.getMessageType());
                                cmessage.setUpdatedAt(oldConversation.getUpdatedAt());
                            }
                            ChatDatabase.getInstance(client.getContext()).updateConversationRow(cmessage);
                            String oldMsgLocalDBId = oldConversation.getMessageId();
                            // When the stored last-message local id differs from the received one,
                            // updateConvLocalId is called with the old id first and the new id
                            // second; equal ids skip the call.
                            if(msgId != null && oldMsgLocalDBId != null && !msgId.equals(oldMsgLocalDBId)) {
                                ChatDatabase.getInstance(client.getContext()).updateConvLocalId(oldMsgLocalDBId, msgId);
                            }
                        }

                        if(callback != null) {
                            callback.onSuccess(cmessage);
                        }
                        break;
                    }
                } else {
                    if(callback == null) {
                        return;
                    }
                    callback.onError(new ChatError(-3, "No conversation found."));
                }
            } else {
                if(callback == null) {
                    return;
                }
                // Passes the server's own "r" code through, unlike the fixed -3 used for an empty
                // list.
                callback.onError(new ChatError(errorCode, "Failed to get conversations."));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
