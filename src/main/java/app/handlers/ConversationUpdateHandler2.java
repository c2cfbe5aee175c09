/*
 * Turns a server reply about creating or syncing a conversation into a stored ChatMessage row and
 * notifications. On the client's scheduler it parses the reply and finds the ConversationCallback
 * under requestId. For r of 0 or 2 it gathers conversation fields, participants and users from the
 * JSON and writes them through ChatDatabase. It then either inserts the conversation or updates
 * the existing row, gives the callback onSuccess and posts an INSERT ConversationEvent to the
 * client's EventBus. Any other r, or a JSON failure, reports onError with the same fixed message.
 */
package app.handlers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.error.ChatError;
import app.client.ChatClient;
import app.event.ConversationCallback;
import app.callback.EventBus;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.message.Message;
import app.message.Participant;
import app.request.ChatRequest;
import storage.ChatDatabase;

public class ConversationUpdateHandler2 extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                // callback and r are declared outside the try so the catch block can still report
                // with whatever r was read; if reading r itself fails, r stays 0.
                ConversationCallback callback = null;
                int r = 0;
                try {
                    r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    
                    callback = client.getMessageCallbacks().get(requestId);
                    
                    // Codes 0 and 2 are two reply shapes: 0 carries the details at the top level
                    // and in lastMsg, 2 in an info object. Both end in the same save and notify
                    // path below.
                    if (r == 0 || r == 2) {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        
                        // Get conversation ID
                        String convId = (r == 0) ? request.getString("convId") : request.getString("group");
                        String localDbId = request.getString("localDbId", "");

                        // A ChatMessage already held in the client's room states under localDbId
                        // is reused and updated in place; otherwise a new one is made carrying
                        // localDbId as its message id.
                        ChatMessage conversation = client.getRoomStates().get(localDbId);
                        if (conversation == null) {
                            conversation = new ChatMessage();
                            conversation.setMessageId(localDbId);
                        }
                        
                        // Parse conversation data based on type
                        String conversationName = "";
                        // Defaults stand for fields a shape does not set. For r of 0, the type
                        // read here is replaced by lastMsg's own type, while r of 2 keeps it.
                        int conversationType = request.getInt("lastMsgType", 0);
                        String lastMessageSender = request.getString("lastMsgSender", null);
                        String lastMessage = "";
                        String lastMessageId = null;
                        String conversationKey = "";
                        long conversationTime = 0;
                        long startSequence = 0;
                        String owner = "";
                        long messageSequence = 0;
                        List<Participant> participants = new ArrayList<>();
                        // Status starts as SENT and is raised only in the r of 2 branch, so r of 0
                        // always saves SENT.
                        short conversationStatus = Message.MessageStatus.SENT.getValue();
                        JSONObject data = request.data;
                        // isGroup comes from the raw data here and is replaced by info.isGroup in
                        // the r of 2 branch.
                        boolean isGroup = data != null ? data.optBoolean("isGroup") : false;
                        boolean read = request.getBoolean("distinct");
                        
                        JSONObject lastMsg = (JSONObject) request.get("lastMsg");
                        
                        if (r == 0) {
                            // optString on an object value returns its JSON text, so for r of 0
                            // lastMessage and conversationKey hold the same text of the content
                            // object.
                            lastMessage = lastMsg.optString("content");
                            conversationKey = lastMsg.getJSONObject("content").toString();
                            startSequence = lastMsg.optLong("seq");
                            lastMessageId = lastMsg.optString("id");
                            
                            // For this shape, participants come from the top-level array. Each one
                            // is upserted as a user, and the whole array is then stored against
                            // convId.
                            JSONArray jArr = (JSONArray) request.get("participants");
                            messageSequence = request.getLong("lastUpdate");
                            conversationType = lastMsg.getInt("type");
                            JSONObject messageContent = lastMsg.getJSONObject("content");
                            owner = messageContent.getString("creator");
                            conversationName = messageContent.getString("groupName");
                            
                            // Parse participants
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject jObj = jArr.getJSONObject(i);
                                String userId = jObj.getString("user");
                                String pName = jObj.optString("displayName");
                                String pAvatar = jObj.optString("avatarUrl");
                                
                                // Create participant object
                                Participant participant = new Participant(userId);
                                participant.setDisplayName(pName);
                                participant.setAvatarUrl(pAvatar);
                                participants.add(participant);
                                
                                // Create/update the user in ChatDatabase
                                Participant user = db.getUser(userId);
                                // A duplicate id in the array updates the same user row again but
                                // still adds a second Participant to the list.
                                if (user == null) {
                                    db.insertUser(participant);
                                } else {
                                    db.updateUser(participant);
                                }
                            }
                            
                            // The raw array is written after the loop, so if an entry lacks user,
                            // the loop throws first and no participants are stored for convId,
                            // though earlier users were already saved.
                            db.insertParticipants(convId, jArr);
                            // For this shape, both the saved time and the sequence come from
                            // lastUpdate.
                            conversationTime = messageSequence;
                        } 
                        
                        if (r == 2) {
                            // Here the conversation key is the text of the whole lastMsg object,
                            // not just its content.
                            conversationKey = lastMsg.toString();
                            lastMessageId = request.getString("lastMsgId", null);
                            startSequence = request.getLong("seq");
                            JSONObject convInfo = (JSONObject) request.get("info");
                            conversationTime = convInfo.getLong("lastUpdate");
                            owner = convInfo.getString("creator");
                            // messageSequence takes the creation time from info.created, while
                            // conversationTime took info.lastUpdate.
                            messageSequence = convInfo.getLong("created");
                            conversationName = convInfo.getString("name");
                            
                            JSONArray jArr = convInfo.getJSONArray("participants");
                            isGroup = convInfo.optBoolean("isGroup");
                            
                            // These four maxima split participants into the current user (id equal
                            // to the client's project id) and everyone else, and they feed the
                            // status decision after the loop.
                            long lastSendSequence = 0;
                            long lastSendByOtherSequence = 0;
                            long lastReadSequence = 0;
                            long lastReadByOtherSequence = 0;
                            
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject jObj = jArr.getJSONObject(i);
                                String userId = jObj.getString("user");
                                String pName = jObj.optString("displayName");
                                String pAvatar = jObj.optString("avatarUrl");
                                long sendSequence = jObj.getLong("lastMsgSeqReceived");
                                long readSequence = jObj.getLong("lastMsgSeqSeen");
                                String role = jObj.optString("role");
                                
                                // Update participant in ChatDatabase
                                if (db.isParticipant(convId, userId)) {
                                    db.updateParticipantSeqs(convId, userId, sendSequence, readSequence);
                                } else {
                                    db.insertParticipant(convId, userId, sendSequence, readSequence, role);
                                }
                                
                                // Create participant object
                                Participant participant = new Participant(userId);
                                participant.setDisplayName(pName);
                                participant.setAvatarUrl(pAvatar);
                                participants.add(participant);
                                
                                // Update the user in ChatDatabase
                                Participant user = db.getUser(userId);
                                if (user == null) {
                                    db.insertUser(participant);
                                } else {
                                    db.updateUser(participant);
                                }
                                
                                // Track sequences for status calculation
                                if (!userId.equals(client.getProjectId())) {
                                    if (sendSequence > lastSendByOtherSequence) {
                                        lastSendByOtherSequence = sendSequence;
                                    }
                                    if (readSequence > lastReadByOtherSequence) {
                                        lastReadByOtherSequence = readSequence;
                                    }
                                } else {
                                    if (sendSequence > lastSendSequence) {
                                        lastSendSequence = sendSequence;
                                    }
                                    if (readSequence > lastReadSequence) {
                                        lastReadSequence = readSequence;
                                    }
                                }
                            }
                            
                            // Update message status based on sequences
                            if (conversationType == 1) {
                                conversationStatus = Message.MessageStatus.DELIVERED.getValue();
                                if (startSequence <= lastReadSequence) {
                                    conversationStatus = Message.MessageStatus.READ.getValue();
                                }
                            } else {
                                if (startSequence <= lastSendByOtherSequence) {
                                    conversationStatus = Message.MessageStatus.DELIVERED.getValue();
                                }
                                if (startSequence <= lastReadByOtherSequence) {
                                    conversationStatus = Message.MessageStatus.READ.getValue();
                                }
                            }
                        }
                        
                        // Save or update conversation in ChatDatabase using the ChatMessage class
                        conversation.setConversationId(convId);
                        // The row belongs to the current user: the project id is its user id and
                        // is also the second key of the existence check below.
                        conversation.setUserId(client.getProjectId());
                        conversation.setMessageType(conversationType);
                        conversation.setFilePath(owner);
                        conversation.setSequence(messageSequence);
                        conversation.setOwnerId(lastMessage);
                        conversation.setSentTime(conversationTime);
                        conversation.setContent(lastMessageSender);
                        conversation.setSenderId(conversationName);
                        conversation.setGroup(isGroup);
                        conversation.setRead(read);
                        conversation.setParticipants(participants);
                        conversation.setStartSequence(startSequence);
                        conversation.setLastMessage(lastMessageId);
                        conversation.setConversationName(conversationKey);
                        // startSequence is stored both as the start sequence and as the
                        // last-message time.
                        conversation.setLastMessageTime(startSequence);
                        conversation.setStatus(conversationStatus);
                        
                        // Check if conversation exists in ChatDatabase
                        ChatMessage existingConversation = db.getConversation(convId, client.getProjectId());
                        
                        // Lookup is by convId and project id. A new row takes its state from
                        // insertConversation's return value cast to int; an existing row keeps its
                        // stored state and is overwritten with the fresh fields.
                        if (existingConversation == null) {
                            // Insert new conversation into ChatDatabase
                            int state = (int) db.insertConversation(conversation);
                            conversation.setState(state);
                        } else {
                            // Take the state from the stored conversation
                            conversation.setState(existingConversation.getState());
                            // Update the existing conversation
                            db.updateConversationRow(conversation);
                        }

                        // Notify callback
                        if (callback != null) {
                            // The callback is told before the event bus, and both receive the same
                            // ChatMessage instance.
                            callback.onSuccess(conversation);
                        }
                        // Notify event bus
                        EventBus eventBus = client.getCallHandler(); 
                        // The bus comes from the client's call handler. The event type is INSERT
                        // even when an existing row was updated.
                        if (eventBus != null) {
                            eventBus.post(new ConversationEvent(ConversationEvent.EventType.INSERT, conversation));
                        }
                    } else {
                        // Handle error
                        if (callback != null) {
                            // Any r other than 0 or 2 reports this fixed message with the server's
                            // code, and nothing is written to the database.
                            ChatError error = new ChatError(r, "Failed to create a conversation");
                            callback.onError(error);
                        }
                    }
                    
                } catch (JSONException e) {
                    // JSON errors are logged and passed to the callback when one was found; the
                    // bus is not told.
                    e.printStackTrace();
                    // Users and participants written before a JSON failure stay in the database,
                    // since those calls ran before the throw.
                    if (callback != null) {
                        callback.onError(new ChatError(r, "Failed to create a conversation"));
                    }
                }
            }
        });
    }
}
