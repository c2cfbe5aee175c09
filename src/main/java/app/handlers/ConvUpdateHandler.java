/*
 * Handles the reply to a conversation update on the client's scheduler. On success it writes the
 * conversation stashed under the request id in RequestRegistry.pendingMessages to the database,
 * then posts it as an update event. On failure only the registered callback receives the server
 * code.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.callback.EventBus;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;
import storage.ChatDatabase;

public class ConvUpdateHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int result = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    
                    // The callback and the pending conversation share the request id as key, so
                    // the caller must register both before the reply arrives.
                    ActionCallback actionCallback = RequestRegistry.callbacks.get(requestId);
                    if (result == 0) {
                        if (actionCallback != null) {
                            // onSuccess runs before the database write, so a caller cannot assume
                            // the row is saved at that moment.
                            actionCallback.onSuccess();
                        }
        
                        ChatMessage conv = (ChatMessage) RequestRegistry.pendingMessages.get(requestId);
        
                        ChatDatabase.getInstance(client.getContext()).updateConversationRow(conv);
        
                        EventBus eventBus = client.getCallHandler();
                        if (eventBus != null) {
                            ConversationEvent event = new ConversationEvent(ConversationEvent.EventType.UPDATE, conv);
                            eventBus.post(event);
                        }
                    } else {
                        if (actionCallback != null) {
                            // A fixed text is used; no message from the reply is read.
                            actionCallback.onError(new ChatError(result, "Failed to update the conversation."));
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        
    }
}
