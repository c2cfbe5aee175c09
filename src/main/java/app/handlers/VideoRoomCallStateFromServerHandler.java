/*
 * On the scheduler, finds the Call registered under callId in client.getUserStates and maps the
 * status code to a phase and a reason word. It stores both phase and code on the call, tells the
 * call's listener, and releases the call when the code means busy. A callId with no registered
 * call is ignored.
 */
package app.handlers;

import org.json.JSONException;

import app.call3.Call;
import app.client.ChatClient;
import app.request.ChatRequest;

/**
 * A room call's state from the server: 180 ringing and 486 busy reach the caller, 200 answered
 * reaches both sides. Other codes are ignored.
 */
public class VideoRoomCallStateFromServerHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String callId = request.getString("callId");
                    int code = request.getInt("code");
                    Call call = client.getUserStates().get(callId);
                    if (call == null) {
                        return;
                    }
                    Call.CallPhase phase;
                    String reason;
                    if (code == 180) {
                        phase = Call.CallPhase.RINGING;
                        reason = "Ringing";
                    } else if (code == 200) {
                        phase = Call.CallPhase.ANSWERED;
                        reason = "Answered";
                    } else if (code == 486) {
                        phase = Call.CallPhase.BUSY;
                        reason = "Busy";
                    } else {
                        // Any other code, such as 183, leaves the call's phase, code and listener
                        // untouched.
                        return;
                    }
                    // The phase is set before the listener runs, so track events that follow see
                    // it.
                    call.setPhase(phase);
                    call.setStatusCode(code);
                    Call.CallListener listener = call.getListener();
                    if (listener != null) {
                        // The same word goes in as both reason and codeReason, for example "Busy"
                        // for 486.
                        listener.onCallStateChanged(call, phase, reason, code, reason);
                    }
                    if (phase == Call.CallPhase.BUSY) {
                        // Busy ends the call here: release unregisters it, disposes its room and
                        // calls onCallEnded, after the listener has already seen BUSY.
                        call.release();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
