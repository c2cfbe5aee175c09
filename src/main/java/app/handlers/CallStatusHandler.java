/*
 * Handles a call-status reply on the scheduler. Result code 0 completes the action callback
 * registered under the request id. Codes 1 and 2 go to the listener of the matching call session
 * as errors with the negated code, so 1 becomes -1 and 2 becomes -2. Their messages say the call
 * does not exist on the server or was answered on another device. Any other code is ignored.
 */
package app.handlers;

import org.json.JSONException;

import app.call3.CallSession;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class CallStatusHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    final int r = request.getInt("r");
                    // callId is read before the code is checked, so a reply without it fails even
                    // when it reports success.
                    String callId = request.getString("callId");
                    if (r == 0) {
                        int requestId = request.getInt("requestId");
                        RequestRegistry.callbacks.get(requestId).onSuccess();
                    } else if (r == 2 || r == 1) {
                        // An unknown call id or a session without a listener makes the error
                        // silent.
                        CallSession call = client.getUserHandlers().get(callId);
                        if (call != null) {
                            String message = "";
                            if (r == 1) {
                                message = "This call does not exist on Milatro server.";
                            } else if (r == 2) {
                                message = "This call is answered from another device.";
                            }
                            CallSession.CallListener listener = call.getListener();
                            if (listener != null) {
                                listener.onError(call, -r, message);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }
}
