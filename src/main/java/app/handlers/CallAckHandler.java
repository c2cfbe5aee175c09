/*
 * Handles an acknowledgement of a call request. On the client's scheduler it parses the message,
 * reads requestId and fires onSuccess on the ActionCallback registered under that id in
 * RequestRegistry. A missing callback is skipped, and a JSON failure such as an absent requestId
 * is printed and dropped.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class CallAckHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int requestId = request.getInt("requestId");
                    
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    
                    // Notify callback of success
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
