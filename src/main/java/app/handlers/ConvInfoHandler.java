/*
 * Handles the reply to a conversation-info request on the calling thread rather than on the
 * scheduler. The "r" code picks success or failure for the callback registered under the request
 * id. On success the conversation is fetched again and posted to the client's event bus as an
 * update.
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
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class ConvInfoHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        request.parse();
        try {
            int result = request.getInt("r");
            int requestId = request.getInt("requestId");

            // The callback may be absent. Every use checks for null, so a reply with no registered
            // caller still triggers the refetch.
            ActionCallback actionCallback = RequestRegistry.callbacks.get(requestId);
            if (result == 0) {
                if (actionCallback != null) {
                    actionCallback.onSuccess();
                }
                String convId = request.getString("convId");
                // The event is posted only if the fetch succeeds and the client has an event bus
                // at that moment.
                client.requestCallData(convId, new ConversationCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        ChatMessage callbackConv = (ChatMessage) data;
                        EventBus eventBus = client.getCallHandler();
                        if (eventBus != null) {
                            ConversationEvent event = new ConversationEvent(ConversationEvent.EventType.UPDATE, callbackConv);
                            eventBus.post(event);
                        }
                    }
                });
            } else {
                if(actionCallback != null) {
                    // When the reply has no message text, "Error" is used.
                    ChatError chatError = new ChatError(result, request.getString("message", "Error"));
                    actionCallback.onError(chatError);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
