/*
 * Maps a call status code from the server onto a CallSession state and tells the session's
 * listener. The code picks a state, a reason phrase and a previous-state label. The session found
 * by callId then records the code. On 200 the session stores the device id and, for outgoing
 * calls, a PendingCallTask is scheduled to replay signaling that arrived earlier. Sessions with
 * codes of 400 or more are released after the listener has been told.
 */
package app.handlers;

import org.json.JSONException;

import app.call.WebRtcCall;
import app.call3.CallSession;
import app.call3.CallSession.CallState;
import app.call3.CallSession.CallListener;
import app.client.ChatClient;
import app.request.ChatRequest;

public class CallStatusTask implements Runnable {

    public final ChatRequest request;
    /**
     * PendingCallTask reads this to reach the client's stored SDP and candidate maps.
     */
    public final ChatClient client;

    public CallStatusTask(CallStatusCommand callStatusCommand, ChatRequest request, ChatClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public void run() {
        request.parse();
        try {
            String callId = request.getString("callId");
            int code = request.getInt("code");
            String deviceID = request.getString("deviceId", "");
            // These defaults (CALLING, "Ringing", empty previous state) hold unless a branch below
            // overrides them. For example, 180 keeps "Ringing" as both the reason and the previous
            // state. An unlisted code below 400, such as 181, stays CALLING with an empty reason.
            CallState state = CallState.CALLING;
            String reason = "Ringing";
            String prevState = "";

            if (code != 100) {
                if (code != 180) {
                    if (code != 183) {
                        if (code != 200) {
                            // 486 and 603 are tested before the general 400 check, so they map to
                            // BUSY with "Busy Here" instead of ENDED.
                            if (code == 486 || code == 603) {
                                state = CallState.BUSY;
                                reason = "Busy Here";
                                prevState = "Busy Here";
                            } else if (code >= 400) {
                                state = CallState.ENDED;
                                reason = "";
                                prevState = "Ended";
                            } else {
                                reason = "";
                            }
                        } else {
                            state = CallState.ANSWERED;
                            reason = "OK";
                            prevState = "Starting";
                        }
                    } else {
                        state = CallState.RINGING;
                        reason = "Session Progress";
                        prevState = "Ringing";
                    }
                } else {
                    state = CallState.RINGING;
                    prevState = reason;
                }
            } else {
                reason = "Trying";
                prevState = "Calling";
            }

            // If no session is stored under callId, the status is dropped without any notice.
            CallSession callSession = client.getUserHandlers().get(callId);
            if (callSession != null) {
                // The listener gets the real code and reason only once local media is ready;
                // before that it gets -1 and an empty reason, while the session still records the
                // real code.
                int statusCode = callSession.isLocalMediaReady() ? code : -1;
                callSession.setStatusCode(code);

                if (code == 200) {
                    callSession.setServerCallId(deviceID);
                    WebRtcCall peer = callSession.getPeer();
                    // If the peer is already stopping, 1000 overwrites the 200 that was just
                    // stored.
                    if (peer.stopping) {
                        callSession.setStatusCode(1000);
                    }
                    if (callSession.isOutgoing()) {
                        // Only outgoing calls apply the callee's queued SDP and candidates once answered.
                        client.getScheduler().execute(new PendingCallTask(this, callId, deviceID, peer, callSession));
                    }
                }

                callSession.setCallState(state);
                CallListener callListener = callSession.getListener();
                if (callListener != null) {
                    callListener.onCallStateChanged(callSession, state, prevState, statusCode, !callSession.isLocalMediaReady() ? "" : reason);
                }

                // Release comes after setCallState and the listener call, so the listener sees
                // BUSY or ENDED on a session that has not yet been released.
                if (code == 486 || code == 603) {
                    callSession.release(true);
                } else if (code >= 400) {
                    callSession.release(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
