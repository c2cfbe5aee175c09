/*
 * Applies a delivered or read receipt for a conversation to the local database and the UI. On the
 * scheduler it reads the conversation id, the status and the last message sequence. It updates
 * stored message states up to that sequence and, when the sender is a participant, records the
 * sender's last received or last seen sequence. When the last message's status moves forward, it
 * posts an UPDATE event.
 */
package app.handlers;

import org.json.JSONException;

import app.request.ChatRequest;
import app.client.ChatClient;
import app.callback.EventBus;
import app.message.ConversationEvent;
import app.message.Message;
import storage.ChatDatabase;

/**
 * Handles conversation status updates (delivered and read receipts).
 *
 */
public class ConversationStatusHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                String conversationId;
                try {
                    conversationId = request.getString("convId");
                    int status = request.getInt("status");
                    long lastMessageSequence = request.getLong("lastMsgSeq");
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    // The last message is loaded before updateMessageStates runs. The comparison
                    // below therefore uses the status as it was before this receipt.
                    Message lastMessage = db.getMessageBySequence(conversationId, client.getProjectId(), lastMessageSequence);

                    db.updateMessageStates(status, lastMessageSequence, conversationId, client.getProjectId(), 0);
                    String userId = request.getString("from");
                    if (db.isParticipant(conversationId, userId)) {

                        // Status 1 updates the last received sequence through a database helper.
                        // Status 2 writes last_msg_seen_seq directly with bound arguments. Any
                        // other status leaves participant rows unchanged.
                        if (status == 1) {

                            db.updateLastReceivedSeq(conversationId, userId, lastMessageSequence);
                        } else if (status == 2) {
                            String[] bindArgs = {String.valueOf(lastMessageSequence), conversationId, userId};
                            db.writableDb.execSQL("UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ",
                                    bindArgs);
                        }
                    }
                    if (lastMessage != null) {
                        // A status other than 1 or 2 keeps INITIALIZE as the candidate status.
                        Message.MessageStatus messageStatus = Message.MessageStatus.INITIALIZE;
                        switch (status) {
                            case 1:
                                messageStatus = Message.MessageStatus.DELIVERED;
                                break;
                            case 2:
                                messageStatus = Message.MessageStatus.READ;
                                break;
                        }

                        // An event is posted only when the new status value is strictly greater
                        // than the stored one. A receipt that equals or trails the current status
                        // posts nothing.
                        if (messageStatus.getValue() > lastMessage.getStatus().getValue()) {
                            final EventBus conversationEvents = client.getCallHandler();
                            if (conversationEvents != null) {
                                // The in-memory status changes only when an event bus exists, so
                                // without one the loaded object keeps its old status.
                                lastMessage.setStatus(messageStatus);
                                conversationEvents.post(new ConversationEvent(ConversationEvent.EventType.UPDATE, lastMessage));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
