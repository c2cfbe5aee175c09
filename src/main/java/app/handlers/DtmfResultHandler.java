/*
 * Completes a pending DTMF send on the client's scheduler. It parses the reply and finds the
 * ActionCallback stored under requestId in RequestRegistry. It reports success when "r" is zero,
 * or a ChatError carrying that code otherwise. It then removes the entry, so a repeated reply
 * finds no callback.
 */
package app.handlers;

import org.json.JSONException;

import app.client.ChatClient;
import app.sdk.request.RequestRegistry;
import app.error.ChatError;
import app.callback.ActionCallback;
import app.request.ChatRequest;

public class DtmfResultHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int requestId = request.getInt("requestId");
                    int errorCode = request.getInt("r");

                    // An unknown requestId is ignored and nothing is removed.
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    if (callback != null) {
                        if (errorCode == 0) {
                            callback.onSuccess();
                        } else {
                            ChatError error = new ChatError(errorCode, "Failed to send a DTMF");
                            callback.onError(error);
                        }
                        RequestRegistry.callbacks.remove(Integer.valueOf(requestId));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
