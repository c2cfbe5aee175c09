/*
 * Runs after an outgoing call is answered and replays signaling that arrived for it earlier. It
 * applies a stored remote SDP, drains queued remote candidates while the session is renegotiating,
 * then starts polling and stats reporting on the session.
 */
package app.handlers;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.StringPair;
import app.call.WebRtcCall;
import app.call3.CallSession;

public class PendingCallTask implements Runnable {

    public final CallStatusTask task;
    public final String callId;
    public final String deviceId;
    public final WebRtcCall webRtcCall;
    public final CallSession callSession;

    public PendingCallTask(CallStatusTask task, String callId, String deviceId, WebRtcCall webRtcCall, CallSession callSession) {
        this.task = task;
        this.callId = callId;
        this.deviceId = deviceId;
        this.webRtcCall = webRtcCall;
        this.callSession = callSession;
    }

    @Override
    public void run() {
        // Stored entries are keyed by call id followed by device id; for example, "c1" and "d7"
        // give "c1d7".
        String key = callId + deviceId;

        // Handle pending SDP
        StringPair pendingSdp = task.client.getSdpCallbacks().get(key);
        if (pendingSdp != null) {
            try {
                JSONObject sdp = new JSONObject(pendingSdp.value);
                webRtcCall.applyRemoteDescription(callSession, sdp);
                // The SDP entry is removed only after it has been applied, so a parse failure
                // leaves it stored.
                task.client.getSdpCallbacks().remove(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Handle pending renegotiation candidates
        if (callSession.isRenegotiating()) {
            LinkedBlockingQueue<StringPair> queue = (LinkedBlockingQueue) task.client.getPendingMessages().get(key);

            if (queue != null) {
                // Each candidate is taken off the queue before parsing, so one that fails to parse
                // is logged and dropped.
                while (!queue.isEmpty()) {
                    StringPair candidate = queue.poll();
                    try {
                        JSONObject json = new JSONObject(candidate.value);
                        webRtcCall.addRemoteCandidate(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Start polling unless skipped, then stats reporting
        if (!callSession.isSkipPolling()) {
            callSession.startPolling();
        }
        // Stats reporting starts whether or not polling was skipped.
        callSession.startStatsReporting();
    }
}
