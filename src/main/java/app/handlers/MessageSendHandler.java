/*
 * Handles the server's acknowledgment of a sent message on the scheduler. On success the client's
 * participant sequences are set to the new message's sequence. The stored local message is then
 * rewritten with the server id, sequence, time and SENT status and posted as an update. Finally
 * the conversation is refetched and posted as a second update. On failure only the registered
 * callback hears of it.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.event.ConversationCallback;
import app.callback.EventBus;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.message.Message;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;
import storage.ChatDatabase;

public class MessageSendHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int result = request.getInt("r");
                    int requestId = request.getInt("requestId");
    
                    ActionCallback actionCallback = RequestRegistry.callbacks.get(requestId);
                    if (result == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        if (actionCallback != null) {
                            // onSuccess fires before any local work, so the caller sees success
                            // even when the local message is not found below.
                            actionCallback.onSuccess();
                        }
                    
                        String serverConvId = request.getString("convId");
                        String localDbId = request.getString("localDbId");
                        String serverMessageId = request.getString("msgId");
                        // The sequence is read as an int and stored both in the participant row
                        // and on the message.
                        int sequence = request.getInt("seq");
                        long sentTime = request.getLong("created");
                    
                        if (db.isParticipant(serverConvId, client.getProjectId())) {
                            // The received/seen sequences are both set to the sequence.
                            db.updateParticipantSeqs(serverConvId, client.getProjectId(), sequence, sequence);
                        } else {
                            // The received/seen sequences are both set to the sequence.
                            // Set the role of this user as "member".
                            db.insertParticipant(serverConvId, client.getProjectId(), sequence, sequence, "member");
                        }
                    
                        // The message is looked up by server conversation id, local id and this
                        // client's project id. If nothing matches, no event is posted and no
                        // refetch happens.
                        Message message = db.getMessage(serverConvId, localDbId, client.getProjectId(), true);
                        if(message == null) {
                            return;
                        }
                        message.setConversationId(serverConvId);
                        message.setLocalId(localDbId);
                        message.setMessageId(serverMessageId);
                        message.setServerCreatedAt(sentTime);
                        // Both timestamps take the server's "created" time, so local ordering
                        // follows the server clock.
                        message.setCreatedAt(sentTime);
                        message.setSequence(sequence);
                        // The message is marked SENT here; any later DELIVERED or READ state comes
                        // from the conversation refresh.
                        message.setStatus(Message.MessageStatus.SENT);
                        db.updateMessage(message);
                    
                        // The bus is read once and captured by the refresh callback, so both
                        // events go to the same bus.
                        EventBus eventBus = client.getCallHandler();
                        if (eventBus != null) {
                            ConversationEvent event = new ConversationEvent(ConversationEvent.EventType.UPDATE, message);
                            eventBus.post(event);
                        }
                    
                        // The refetch is asynchronous, so its update event arrives after the
                        // message's own event.
                        client.requestRoomData(serverConvId, new ConversationCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                ChatMessage callbackConv = (ChatMessage) data;
                                if (eventBus != null) {
                                    ConversationEvent event = new ConversationEvent(ConversationEvent.EventType.UPDATE, callbackConv);
                                    eventBus.post(event);
                                }
                            }
                        });
                    } else {
                        if (actionCallback != null) {
                            // A fixed text is used instead of any server message.
                            actionCallback.onError(new ChatError(result, "Failed to send a message"));
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }
}
