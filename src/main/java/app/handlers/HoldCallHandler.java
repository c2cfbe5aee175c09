/*
 * Settles the ActionCallback waiting in RequestRegistry under requestId after a hold or unhold
 * request. On the client's scheduler it parses r, then calls onSuccess for an r of 0, or onError
 * with a ChatError holding r and a fixed message otherwise. With no callback the reply is dropped,
 * and JSON failures are printed.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.error.ChatError;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class HoldCallHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    
                    // The entry is only read here, so it stays in RequestRegistry after this
                    // reply.
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    
                    if (r == 0) {  // Success response
                        // Notify callback of success
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        // Handle error response
                        if (callback != null) {
                            ChatError error = new ChatError(r, "Failed to hold/unhold the call.");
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
