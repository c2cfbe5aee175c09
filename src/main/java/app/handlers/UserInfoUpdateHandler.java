/*
 * Reports the result of a user info update on the calling thread. The ActionCallback under
 * requestId in RequestRegistry gets onSuccess for a zero "r" code, or a ChatError with that code
 * otherwise. The entry is left in the registry afterwards.
 */
package app.handlers;

import org.json.JSONException;

import app.client.ChatClient;
import app.sdk.request.RequestRegistry;
import app.error.ChatError;
import app.callback.ActionCallback;
import app.request.ChatRequest;

public class UserInfoUpdateHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        request.parse();
        try {
            int errorCode = request.getInt("r");
            int requestId = request.getInt("requestId");
            ActionCallback callback = RequestRegistry.callbacks.get(requestId);
            if(callback != null) {
                if(errorCode == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(new ChatError(errorCode, "Failed to update user info."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
