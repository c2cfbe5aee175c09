/*
 * Resolves the outcome of a call action. On the client's scheduler it parses the result code r and
 * requestId, then settles the ActionCallback registered under that id in RequestRegistry. An r of
 * 0 fires onSuccess; any other code fires onError with a ChatError carrying r and a fixed message.
 * Once told, the callback is removed from the registry.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.error.ChatError;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class CallErrorHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);

                    if (callback != null) {
                        if (r == 0) {  // SUCCESS
                            callback.onSuccess();
                        } else {
                            // Codes 1 to 6 map to fixed texts, and any other nonzero code keeps
                            // "Unknown error.". For example, r = 9 gives ChatError(9, "Unknown
                            // error.").
                            String errorMessage = "Unknown error.";
                            switch (r) {
                                case 1: errorMessage = "Call not found."; break;  // CALL_NOT_FOUND
                                case 3: errorMessage = "User not in call."; break;  // USER_NOT_IN_CALL
                                case 2: errorMessage = "User is null."; break;  // USER_NULL
                                case 4: errorMessage = "Json error"; break;  // JSON_ERROR
                                case 5: errorMessage = "User id is null"; break;  // USER_ID_NULL
                                case 6: errorMessage = "This is not a call."; break;  // NOT_A_CALL
                            }
                            callback.onError(new ChatError(r, errorMessage));
                        }                    

                        // Removal happens only when a callback was found, and only after it was
                        // told, so a repeated reply with the same requestId finds nothing and
                        // fires no second time.
                        RequestRegistry.callbacks.remove(requestId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
