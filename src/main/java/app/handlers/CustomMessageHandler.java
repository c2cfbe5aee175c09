/*
 * Completes the action callback registered for a custom-message request on the scheduler. It
 * succeeds on result code 0, fails with that code otherwise, and then drops the callback from the
 * registry.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class CustomMessageHandler extends RequestHandler{
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try{
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");

                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    if(callback!=null){
                        if(r ==0){
                            callback.onSuccess();
                        }else {
                            callback.onError(new ChatError(r, "Failed to send a custom message."));
                        }
                        // Integer.valueOf selects the remove(Object) overload, so requestId is
                        // matched as a value rather than used as a position. The entry goes after
                        // either outcome, so a later reply with the same id finds no callback.
                        RequestRegistry.callbacks.remove(Integer.valueOf(requestId));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

    }
}
