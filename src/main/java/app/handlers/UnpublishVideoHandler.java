/*
 * Reports the result of an unpublish-video request to the ActionCallback registered under its
 * request id, on the scheduler. A zero "r" means success. Any other value becomes a ChatError
 * carrying the server's message or a default text.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.request.ChatRequest;
import app.client.ChatClient;
import app.error.ChatError;
import app.sdk.request.RequestRegistry;

/**
 * Handles a video track unpublishing response.
 *
 */

public class UnpublishVideoHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();

                int errorCode;
                try {
                    errorCode = request.getInt("r");
                    final int id = request.getInt("requestId");
                    // The callback is looked up but not removed. When none is registered, the
                    // reply has no effect.
                    final ActionCallback callback = RequestRegistry.callbacks.get(id);

                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            // The default text is used only when the reply carries no "message".
                            String message = request.getString("message", "Failed to unpublish the video track");
                            ChatError error = new ChatError(errorCode, message);
                            callback.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
