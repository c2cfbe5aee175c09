/*
 * Handles a remote end-of-call notice. On the client's scheduler it parses the message, finds the
 * CallSession kept in the client's user handlers under callId, marks it ENDED with status 487,
 * tells its listener and then releases it. An unknown callId does nothing, and JSON failures are
 * printed and dropped.
 */
package app.handlers;

import org.json.JSONException;

import app.call3.CallSession;
import app.client.ChatClient;
import app.request.ChatRequest;

public class CallEndedHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String callId = request.getString("callId");
                    
                    CallSession callSession = client.getUserHandlers().get(callId);
                    if (callSession != null) {
                        callSession.setCallState(CallSession.CallState.ENDED);
                        callSession.setStatusCode(487);
                        
                        CallSession.CallListener listener = callSession.getListener();
                        if (listener != null) {
                            // The reason passed is "Bye" only when local media was ready,
                            // otherwise it is empty. The listener is called before release(true),
                            // so it runs while the session is not yet released.
                            listener.onCallStateChanged(callSession, CallSession.CallState.ENDED, "Ended", -1, callSession.isLocalMediaReady() ? "Bye" : "");
                        }
                        
                        callSession.release(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
