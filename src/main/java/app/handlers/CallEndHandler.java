/*
 * Ends a call when the server asks: on the client's scheduler it finds the call named by "callId",
 * marks it ended with status 487, notifies its listener and releases it.
 */
package app.handlers;

import org.json.JSONException;

import app.call3.Call;
import app.client.ChatClient;
import app.request.ChatRequest;

public class CallEndHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
    
                    request.getString("roomId");
                    String callId = request.getString("callId");
    
                    // An unknown call id, such as one already released, makes the handler return
                    // without touching anything.
                    Call call = client.getUserStates().get(callId);
                    if(call == null){
                        return;
                    }
    
                    call.setStatusCode(487);
                    call.setPhase(Call.CallPhase.ENDED);
                    // The listener is told before release() so it still sees the call's final
                    // state.
                    Call.CallListener callListener = call.getListener();
                    if(callListener != null){
                        callListener.onCallStateChanged(call, Call.CallPhase.ENDED, "Ended", -1, "");
                    }
    
                    call.release();
    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
