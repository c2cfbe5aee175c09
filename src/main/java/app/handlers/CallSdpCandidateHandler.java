package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.StringPair;
import app.call.WebRtcCall;
import app.call3.CallSession;
import app.client.ChatClient;
import app.request.ChatRequest;

/**
 * Takes the other party's SDP or ICE candidate (CALL_SDP_CANDIDATE_FROM_SERVER, "type" sdp or
 * candidate, "data" the description or candidate). Once the call is answered (status 200 or
 * 1000) it goes straight to the peer; before that it is kept under callId + serverCallId, where
 * answerCall (callee) and PendingCallTask (caller, on the 200 state) pick it up.
 */
public class CallSdpCandidateHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String callId = request.getString("callId");
                    String type = request.getString("type");
                    JSONObject data = (JSONObject) request.get("data");
                    CallSession session = client.getUserHandlers().get(callId);
                    if (session == null) {
                        return;
                    }
                    WebRtcCall peer = session.getPeer();
                    int status = session.getStatusCode();
                    if (peer != null && (status == 200 || status == 1000)) {
                        if (type.equals("sdp")) {
                            peer.applyRemoteDescription(session, data);
                        } else {
                            peer.addRemoteCandidate(data);
                        }
                    } else {
                        client.addPendingMessage(callId + session.getServerCallId(), new StringPair(type, data.toString()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
