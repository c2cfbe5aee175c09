/*
 * Completes the action callback for a video-track subscription reply on the scheduler. It succeeds
 * on result code 0, otherwise fails with the code and the server's message, defaulting to a fixed
 * text.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class SubscribeVideoHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    // Stays registered after this reply; with no callback registered, the outcome
                    // is silently dropped.
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);

                    if (r == 0) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            String message = request.getString("message", "Failed to subscribe the video track");
                            callback.onError(new ChatError(r, message));
                        }
                    }

                } catch (JSONException e) {
                    // A missing r or requestId field ends the handler here with the callback
                    // untouched.
                    e.printStackTrace();
                }

            }
        });
    }
}
