/*
 * Completes the action callback for a send-message reply on the scheduler. It calls onSuccess on
 * result code 0, otherwise onError with the code and the server's message, or a fixed text when no
 * message is given.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class SendMessageHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int code = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    // Looked up without removal. A reply with no registered callback is ignored,
                    // and a missing r or requestId field means no callback runs.
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            String message = request.getString("message", "Failed to send message");
                            callback.onError(new ChatError(code, message));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }
}
