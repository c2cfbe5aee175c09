/*
 * Handles the server's reply to a block-user request directly on the calling thread, not the
 * scheduler. It completes the callback registered under the request id: onSuccess for result code
 * 0, otherwise onError with that code and a fixed message.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class BlockUserHandler extends RequestHandler {
    @Override
    public void handle(ChatClient client, ChatRequest request) {
        request.parse();
        try {
            int code = request.getInt("r");
            int requestId = request.getInt("requestId");
            ActionCallback callback = RequestRegistry.callbacks.get(requestId);
            if (code == 0) {
                callback.onSuccess();
            } else {
                callback.onError(new ChatError(code, "Fail to block"));
            }
        } catch (JSONException e) {
            // A missing r or requestId field skips the callback entirely.
            e.printStackTrace();
        }
    }
}
