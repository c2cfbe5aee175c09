/*
 * Settles the ActionCallback registered in RequestRegistry under requestId once the server answers
 * a send of call info. On the client's scheduler it parses r and calls onSuccess for 0, or onError
 * with a ChatError carrying r and a fixed message for any other code. Without a callback the reply
 * is dropped, and JSON failures are printed.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.error.ChatError;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class SendCallInfoHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    
                    // The callback is looked up but not removed here.
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    
                    if (r == 0) {  // SUCCESS
                        // Notify callback of success
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        // Handle error
                        if (callback != null) {
                            ChatError error = new ChatError(r, "Failed to send call info.");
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
