/*
 * Reacts to a server notice that a call ended, on the scheduler. It looks up the call by id, marks
 * it ENDED with status code 487, tells its listener, leaves any attached room and then releases
 * the call. An unknown call id is ignored.
 */
package app.handlers;

import org.json.JSONException;

import app.call2.RoomSession;
import app.call3.Call;
import app.callback.ActionCallback;
import app.client.ChatClient;
import app.request.ChatRequest;

public class EndCallHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String callId = request.getString("callId");
                    Call call = client.getUserStates().get(callId);

                    if (call != null) {
                        Call.CallPhase phase = Call.CallPhase.ENDED;
                        // Phase and status code are set before the listener runs, so the listener
                        // sees the ended state when it queries the call.
                        call.setPhase(phase);
                        call.setStatusCode(487);
                        Call.CallListener listener = call.getListener();
                        if (listener != null) {
                            listener.onCallStateChanged(call, phase, "Ended", -1, "");
                        }
                        RoomSession roomSession = call.getRoomSession();
                        if (roomSession != null) {
                            // The leave callback is empty, and release is called as soon as
                            // leaveRoom returns, whatever that callback later reports.
                            roomSession.leaveRoom(true, new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                        call.release();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
