/*
 * Handles the server's reply to a conversation delete on the client's scheduler thread. It takes
 * the pending callback for the reply's requestId out of the shared RequestRegistry map. On a zero
 * result code it deletes the local conversation row if one exists, posts a DELETE event and
 * reports success; on any other code it reports the code and message as a ChatError.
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

public class DeleteConversationHandler2 extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {

        // The work runs on the client's scheduler rather than the calling thread, so both the
        // database calls and the callbacks happen there.
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {

                // The request must be parsed before any of the getInt/getString lookups below can
                // read fields from it.
                request.parse();

                try {
                    int r = request.getInt("r");

                    int requestId = request.getInt("requestId");

                    ActionCallback callback =
                            RequestRegistry.callbacks.get(requestId);
                    // The entry is removed before the result code is checked, so it is cleared on
                    // both success and error replies.
                    RequestRegistry.callbacks.remove(requestId);

                    if (r == 0) {

                        String conversationId = request.getString("convId");

                        ChatDatabase db =
                                ChatDatabase.getInstance(client.getContext());

                        ChatMessage conversation = db.getConversation(conversationId,
                                client.getProjectId());

                        // The DELETE event is posted only when a local row was found, because the
                        // event carries that row; the success callback still fires when nothing
                        // was stored locally.
                        if (conversation != null) {

                            db.deleteConversation(conversationId,
                                    client.getProjectId());

                            EventBus eventBus = client.getCallHandler();

                            if (eventBus != null) {
                                eventBus.post(new ConversationEvent(ConversationEvent.EventType.DELETE,
                                        conversation));
                            }
                        }

                        // The caller is notified after the local row is removed.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {

                        if (callback != null) {
                            // If the reply has no "message" field, the error text defaults to
                            // "Error".
                            callback.onError(new ChatError(r, request.getString("message", "Error")));
                        }
                    }
                } catch (JSONException e) {
                    // On a malformed reply the exception is only printed, and neither callback
                    // method is called.
                    e.printStackTrace();
                }
            }
        });
    }
}
