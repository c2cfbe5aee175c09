/*
 * Records the result of registering a push token. On the client's scheduler it parses r and
 * requestId and settles the ActionCallback from RequestRegistry. It then rewrites the locally
 * stored push entry with a status of registered or fail. The entry lives in LocalStore under a key
 * built from the app's package name, and its stored token is kept.
 */
package app.handlers;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ActionCallback;
import app.error.ChatError;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.sdk.request.LocalStore;
import app.sdk.request.RequestRegistry;

public class PushRegisterHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    
                    boolean isSuccess = false;
                    Context context = client.getContext();
                    String packageName = context.getPackageName();
                    // For example, a package named app.demo gives the key push_register_app.demo.
                    String serverPush = "push_register_" + packageName;
                    String msg = "Push token is registered successfully.";
                    String status = "registered";

                    // Codes 0 and 2 both count as registered; any other code becomes fail with the
                    // package-not-configured message.
                    if (r == 0 || r == 2) {
                        isSuccess = true;
                        msg = "Push token is registered successfully.";
                        status = "registered";
                    } else {
                        msg = "Fail to register push token. Package name is not configured.";
                        status = "fail";
                    }
                    
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    
                    if (callback != null) {
                        if (isSuccess) {
                            callback.onSuccess();
                        } else {
                            ChatError error = new ChatError(r, msg);
                            callback.onError(error);
                        }
                    }

                    // The store is updated only when an entry already exists. Its JSON must hold a
                    // token, or the JSONException skips the save after the callback was already
                    // told.
                    String pushResponseJson = LocalStore.getInstance(context).getString(serverPush);
                    if(pushResponseJson != null)
                    {
                        JSONObject jObj = new JSONObject(pushResponseJson);
                        String token = jObj.getString("token");
                        LocalStore.getInstance(context).savePushToken(serverPush, token, status);
                    }
                                 
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
