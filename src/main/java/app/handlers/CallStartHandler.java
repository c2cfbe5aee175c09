package app.handlers;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

import app.call.IceCandidateMessage;
import app.call.LabeledValue;
import app.call.SignalingMessage;
import app.call.WebRtcCall;
import app.call3.CallSession;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;
import app.client.ChatClient;
import app.sdk.request.RequestRegistry;
import app.sdk.request.RequestUtils;

/**
 * Handles the server response for call start.
 *
 */
public class CallStartHandler extends RequestHandler {

    /**
     * Handles the server reply to a call-start request. On success it sets up the session and
     * starts a WebRTC peer; otherwise it maps the status to an error text.
     */
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int status = request.getInt("r");
                    final int id = request.getInt("requestId");
                    final String dataChannelMessage = request.getString("customDataFromYourServer", "");
                    // session may be null. The reply is still parsed and the handler entry is
                    // removed at the end.
                    CallSession session = client.getCallHandlers().get(id);
                    if (status == 0) {
                        String callId = request.getString("callId");
                        if (session != null && session.getStatusCode() == 487) {
                            // The call is canceled before we receive callId. Stop the call
                            RequestUtils.sendCallStop(client, callId);
                            return;
                        }
                        JSONObject callData = request.data;
                        boolean peerToPeerCall = false;
                        if (callData != null) {
                            // peerToPeerCall stays false when data is absent or lacks the key. It
                            // becomes the session's skip-polling flag.
                            peerToPeerCall = request.data.optBoolean("peerToPeerCall");
                        }

                        // Local media counts as ready only when toType equals "external", ignoring
                        // case.
                        boolean localMediaReady = request.getString("toType").equalsIgnoreCase("external");
                        // Every ICE server entry must carry urls, username and credential. A
                        // missing key throws JSONException and abandons the whole reply.
                        JSONArray iceServers = (JSONArray) request.get("iceServers");
                        LinkedList<LabeledValue> servers = new LinkedList<>();
                        for (int i = 0; i < iceServers.length(); i++) {
                            JSONObject server = iceServers.getJSONObject(i);
                            String url = server.getString("urls");
                            String username = server.getString("username");
                            String password = server.getString("credential");
                            LabeledValue value = new LabeledValue(url, username, password);
                            servers.add(value);
                        }

                        if (session != null) {
                            session.setSkipPolling(peerToPeerCall);
                            final CallSession.CallState state = CallSession.CallState.CALLING;
                            session.setCallState(state);
                            session.setCallId(callId);
                            session.setLocalMediaReady(localMediaReady);
                            session.onDataChannelMessage(dataChannelMessage);
                            // The session is registered under callId so that CallStateHandler can
                            // find it when CALL_STATE or CALL_END arrives.
                            client.getUserHandlers().put(callId, session);

                            // The listener forwards local ICE candidates and SDP to the server and
                            // relays connection changes to the session listener.
                            final WebRtcCall peer = new WebRtcCall(session, servers, new WebRtcCall.SessionListener() {
                                @Override
                                public void onIceCandidate(IceCandidateMessage message) {
                                    try {
                                        JSONObject candidateMessage = new JSONObject();
                                        candidateMessage.put("sdpMid", message.sdpMid);
                                        candidateMessage.put("sdpMLineIndex", message.sdpMLineIndex);
                                        candidateMessage.put("candidate", message.sdp);

                                        final ChatRequest request = new ChatRequest(ChatRequestType.CALL_SDP_CANDIDATE);
                                        request.put("callId", callId);
                                        // The shared counter is incremented under the registry
                                        // lock so that concurrent senders never reuse a requestId.
                                        synchronized (RequestRegistry.lock) {
                                            request.put("requestId", ++RequestRegistry.requestCounter);
                                        }
                                        request.put("type", "candidate");
                                        request.put("data", candidateMessage);
                                        client.getEventBus().post(request);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onSessionDescription(SignalingMessage message) {
                                    // SDP uses the same request type as candidates; the "type"
                                    // field ("sdp" or "candidate") tells them apart. A session
                                    // type other than the three listed is sent without a type key
                                    // in data.
                                    try {
                                        JSONObject sdpMessage = new JSONObject();
                                        sdpMessage.put("sdp", message.description);
                                        if (message.type == SignalingMessage.SessionType.OFFER) {
                                            sdpMessage.put("type", "offer");
                                        } else if (message.type == SignalingMessage.SessionType.ANSWER) {
                                            sdpMessage.put("type", "answer");
                                        } else if (message.type == SignalingMessage.SessionType.PRANSWER) {
                                            sdpMessage.put("type", "pranswer");
                                        }

                                        final ChatRequest request = new ChatRequest(ChatRequestType.CALL_SDP_CANDIDATE);
                                        request.put("callId", callId);
                                        request.put("data", sdpMessage);
                                        synchronized (RequestRegistry.lock) {
                                            request.put("requestId", ++RequestRegistry.requestCounter);
                                        }
                                        request.put("type", "sdp");
                                        client.getEventBus().post(request);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onConnectionStateChange(final String peerConnectionId, WebRtcCall.SessionListener.ConnectionState connectionState) {
                                    if (connectionState == ConnectionState.CONNECTED) {
                                        // On connect, only status 200 is rewritten to 1000. Any
                                        // other code is left unchanged.
                                        if (session.getStatusCode() == 200) {
                                            session.setStatusCode(1000);
                                        }
                                        CallSession.CallListener listener = session.getListener();
                                        if (listener != null) {
                                            listener.onConnectionChanged(session, CallSession.ConnectionState.CONNECTED);
                                        }
                                    }
                                    if (connectionState == ConnectionState.DISCONNECTED) {
                                        CallSession.CallListener listener = session.getListener();
                                        if (listener != null) {
                                            listener.onConnectionChanged(session, CallSession.ConnectionState.DISCONNECTED);
                                        }
                                    }
                                }

                                @Override
                                public void onAddStream(MediaStream stream) {
                                    session.onStreamAdded(stream);
                                    CallSession.CallListener listener = session.getListener();
                                    if (listener != null) {
                                        listener.onStreamAdded(session);
                                    }
                                    session.getPeer().setAudioMuted(session.isMicMuted());

                                }
                            });

                            // The peer is attached before start so that onAddStream, which calls
                            // session.getPeer(), finds it once the peer runs.
                            session.setPeer(peer);
                            peer.start(true);

                            // This removes only the generic callback for this id. The call-handler
                            // entry is removed further down for both outcomes.
                            RequestRegistry.callbacks.remove(id);
                            CallSession.CallListener listener = session.getListener();
                            if (listener != null) {
                                String mediaInfo = "";
                                // By default there is no progress information (-1 and empty text).
                                // When the speaker is on, the listener gets 100 and "Trying".
                                int progressInfo = -1;
                                if (session.isSpeakerOn()) {
                                    mediaInfo = "Trying";
                                    progressInfo = 100;
                                }
                                listener.onCallStateChanged(session, state, "Calling", progressInfo, mediaInfo);
                            }
                        }
                    } else {
                        String errorMessage;
                        // Codes 1 to 11 map to fixed texts, and any other nonzero code gets the
                        // generic text. The raw status still goes to the listener.
                        switch (status) {
                            case 1:
                                errorMessage = "answer_url is empty.";
                                break;
                            case 2:
                                errorMessage = "answer_url SCCO format is incorrect.";
                                break;
                            case 3:
                                errorMessage = "To type is not internal or external.";
                                break;
                            case 4:
                                errorMessage = "From number not found.";
                                break;
                            case 5:
                                errorMessage = "From number is not your account's answer.";
                                break;
                            case 6:
                                errorMessage = "Sip trunk not found.";
                                break;
                            case 7:
                                errorMessage = "Sip trunk is not linked to your account.";
                                break;
                            case 8:
                                errorMessage = "Your balance is not enough to make a call.";
                                break;
                            case 9:
                                errorMessage = "Can not connect to charging server.";
                                break;
                            case 10:
                                errorMessage = "Pricing table is not configured.";
                                break;
                            case 11:
                                errorMessage = "This call is blocked.";
                                break;
                            default:
                                errorMessage = "Can not make a call.";
                        }
                        if (session != null) {
                            session.onDataChannelMessage(dataChannelMessage);
                            CallSession.CallListener listener = session.getListener();
                            if (listener != null) {
                                listener.onError(session, status, errorMessage);
                            }
                        }
                    }
                    // Runs after success and after failure, but not after the early return for a
                    // cancelled call.
                    client.getCallHandlers().remove(id);
                } catch (JSONException e) {
                    // A missing required field ends processing after logging, and the listener is
                    // not told.
                    e.printStackTrace();
                }
            }
        });
    }
}
