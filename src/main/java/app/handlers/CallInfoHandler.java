/*
 * Routes signalling info for a call to whichever call object owns it. On the client's scheduler it
 * parses callId and the info object, then passes that object to onSignal on the owner's listener.
 * A CallSession in the client's user handlers is looked up first, and only when none exists is a
 * Call in the user states tried. Without a match or a listener, the info is dropped.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.call3.Call;
import app.call3.CallSession;
import app.client.ChatClient;
import app.request.ChatRequest;

public class CallInfoHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String callId = request.getString("callId");
                    // The cast assumes "info" holds a JSON object; any other type throws
                    // ClassCastException, which the JSONException catch does not cover.
                    JSONObject callInfo = (JSONObject) request.get("info");
                    
                    // Look up the call session first, then the call
                    CallSession callSession = client.getUserHandlers().get(callId);
                    if (callSession != null) {
                        CallSession.CallListener listener = callSession.getListener();
                        if (listener != null) {
                            listener.onSignal(callSession, callInfo);
                        }
                    } else {
                        Call call = client.getUserStates().get(callId);
                        if (call != null) {
                            Call.CallListener listener = call.getListener();
                            if (listener != null) {
                                listener.onSignal(call, callInfo);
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
