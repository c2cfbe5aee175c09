/*
 * Reacts to a local session description being applied to the peer connection. On success it hops
 * to the client scheduler. On the offer side it forwards the description stored on the WebRtcCall
 * to the listener and flags ICE as queued; on the other side it flags restart as paused. Either
 * side may then feed queued remote candidates, stored under call id plus server call id, into the
 * call. A non-offer observer that should receive media then starts answer creation on
 * WebRtcCall.executor. The create and failure callbacks do nothing.
 */
package app.call;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import app.call3.CallSession;
import app.client.ChatClient;

public class LocalDescriptionObserver implements SdpObserver {

    /**
     * When true, the stored description is sent whatever its type. BandwidthSdpObserver always
     * passes true, so the answers it creates are sent as well.
     */
    public boolean isOffer;
    /**
     * Only read when isOffer is false; together they decide whether an answer is created after the
     * description is set.
     */
    public boolean receiveMedia;
    public CallSession peer;

    public LocalDescriptionObserver(boolean isOffer, boolean receiveMedia, CallSession peer) {
        this.isOffer = isOffer;
        this.receiveMedia = receiveMedia;
        this.peer = peer;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
        final ChatClient client = peer.getClient();
        // The success callback comes from WebRTC, so the work is posted to the client scheduler.
        // The call is looked up again when the task runs, and the task returns if the call has
        // ended.
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                final WebRtcCall mPeer = peer.getPeer();
                if (mPeer == null)
                    return;
                if (isOffer) {
                    // Send offer.
                    final SessionDescription mSDP = mPeer.sessionDescription;
                    if (mPeer.listener != null) {
                        SignalingMessage.SessionType type = SignalingMessage.SessionType.OFFER;
                        // The type stays OFFER unless the description is PRANSWER or ANSWER; for
                        // example, an ANSWER description goes out as ANSWER.
                        if (mSDP.type != SessionDescription.Type.OFFER) {
                            if (mSDP.type == SessionDescription.Type.PRANSWER) {
                                type = SignalingMessage.SessionType.PRANSWER;
                            } else if (mSDP.type == SessionDescription.Type.ANSWER) {
                                type = SignalingMessage.SessionType.ANSWER;
                            }
                        }
                        SignalingMessage message = new SignalingMessage(type, mSDP.description);
                        mPeer.listener.onSessionDescription(message);
                    }
                    peer.setIceQueued(true);
                    // Draining here runs only while renegotiating and with status code 200 or
                    // 1000; otherwise the candidates stay in the queue.
                    if (peer.isRenegotiating() && (peer.getStatusCode() == 200 || peer.getStatusCode() == 1000)) {
                        // Apply the remote candidates queued for this call
                        String destkey = peer.getCallId() + peer.getServerCallId();
                        LinkedBlockingQueue<StringPair> list = client.getPendingMessages().get(destkey);
                        if (list != null) {
                            // Polls until the queue is empty. A value that fails to parse as JSON
                            // is printed and skipped, and the remaining candidates are still
                            // applied.
                            while (!list.isEmpty()) {
                                StringPair sp = list.poll();
                                try {
                                    JSONObject candidate = new JSONObject(sp.value);
                                    mPeer.addRemoteCandidate(candidate);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    peer.setRestartPaused(true);

                    // Candidates drain here only after setIceQueued(true) has been called, as the
                    // offer branch does, and only with status code 200 or 1000.
                    if (peer.isIceQueued() && (peer.getStatusCode() == 200 || peer.getStatusCode() == 1000)) {
                        // Apply the remote candidates queued for this call
                        String destkey = peer.getCallId() + peer.getServerCallId();
                        LinkedBlockingQueue<StringPair> list = client.getPendingMessages().get(destkey);
                        if (list != null) {
                            while (!list.isEmpty()) {
                                StringPair sp = list.poll();
                                try {
                                    JSONObject candidate = new JSONObject(sp.value);
                                    mPeer.addRemoteCandidate(candidate);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Audio receive is always requested; video receive follows isVideoEnabled.
                if (!isOffer && receiveMedia) {
                    MediaConstraints constraints = new MediaConstraints();

                    constraints.mandatory.add( new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    if (peer.isVideoEnabled()) {
                        constraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                    }
                    else {
                        constraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
                    }

                    // With isInitiator false, the created answer is rewritten for bitrate, stored
                    // on the call and set locally through a new observer of this class.
                    BandwidthSdpObserver bobs = new BandwidthSdpObserver(false, peer);
                    WebRtcCall.executor.execute(new CreateAnswerTask(mPeer, bobs, constraints));
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }
}
