/*
 * Reports the outcome of a request that returns no data. On the scheduler it reads "r" and calls
 * onSuccess for 0. Any other value calls onError with that code and the server's message, on the
 * callback registered under the request id.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class GenericResultHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int result = request.getInt("r");
                    int requestId = request.getInt("requestId");
    
                    // With no registered callback the reply is dropped, and JSON errors are only
                    // printed.
                    ActionCallback actionCallback = RequestRegistry.callbacks.get(requestId);
                    if (result == 0) {
                        if (actionCallback != null) {
                            actionCallback.onSuccess();
                        }
                    } else {
                        if (actionCallback != null) {
                            actionCallback.onError(new ChatError(result, request.getString("message", "Error")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
