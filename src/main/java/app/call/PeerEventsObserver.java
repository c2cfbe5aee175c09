/*
 * Receives PeerConnection callbacks for one call session and relays the ones it handles to the
 * call's listener. Each relayed event is posted to the client scheduler, and the task looks up the
 * current WebRtcCall when it runs, dropping the event if the call or its listener is gone. ICE
 * connection states are translated to the listener's own enum, new local candidates are wrapped in
 * IceCandidateMessage, and added streams are passed through. Reaching CONNECTED also discards the
 * pending remote-candidate queue that LocalDescriptionObserver drains. The remaining callbacks do
 * nothing or fall back to the interface defaults.
 */
package app.call;

import java.util.concurrent.LinkedBlockingQueue;

import app.call3.CallSession;
import app.client.ChatClient;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

// central point for WebRTC callback
public class PeerEventsObserver implements PeerConnection.Observer {

    /**
     * Session supplying the client scheduler, the current peer and the ids that key the
     * pending-candidate queue.
     */
    public CallSession owner;

    public PeerEventsObserver(CallSession owner) {
        this.owner = owner;
    }
    @Override
    public void onSignalingChange(final PeerConnection.SignalingState signalingState) {


    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        new StringBuilder("+++++++++++++++++++++++ onIceConnectionChange ").append(iceConnectionState.toString());
        final ChatClient client = owner.getClient();
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                final WebRtcCall mPeer = owner.getPeer();
                if (mPeer == null||mPeer.listener == null)
                    return;
                // Each ICE state maps to the listener state of the same name; NEW is the starting
                // value and is kept when the state is NEW.
                WebRtcCall.SessionListener.ConnectionState state = WebRtcCall.SessionListener.ConnectionState.NEW;
                if (iceConnectionState != PeerConnection.IceConnectionState.NEW) {
                    if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING)
                        state = WebRtcCall.SessionListener.ConnectionState.CHECKING;
                    else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED)
                        state = WebRtcCall.SessionListener.ConnectionState.CONNECTED;
                    else if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED)
                        state = WebRtcCall.SessionListener.ConnectionState.COMPLETED;
                    else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED)
                        state = WebRtcCall.SessionListener.ConnectionState.FAILED;
                    else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED)
                        state = WebRtcCall.SessionListener.ConnectionState.DISCONNECTED;
                    else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED)
                        state = WebRtcCall.SessionListener.ConnectionState.CLOSED;
                }


                // Once connected, stopping is set and this call's pending candidate queue is
                // cleared before the listener is notified.
                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    mPeer.stopping = true;
                    // This is the same key LocalDescriptionObserver drains: the call id
                    // concatenated with the server call id.
                    String destkey = owner.getCallId() + owner.getServerCallId();
                    LinkedBlockingQueue<StringPair> list = client.getPendingMessages().get(destkey);
                    if (list != null) list.clear();
                }
                // The listener receives the call id together with the mapped state.
                mPeer.listener.onConnectionStateChange(owner.getCallId(), state);
            }
        });
    }

    @Override
    public void onStandardizedIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        // Left to the PeerConnection.Observer default implementation, as are onConnectionChange,
        // onTrack and onSelectedCandidatePairChanged.
        PeerConnection.Observer.super.onStandardizedIceConnectionChange(iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(final boolean b) {

    }

    @Override
    public void onConnectionChange(final PeerConnection.PeerConnectionState peerConnectionState) {
        PeerConnection.Observer.super.onConnectionChange(peerConnectionState);

    }

    @Override
    public void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
        new StringBuilder("+++++++++++++++++++++++ onIceGatheringChange ").append(iceGatheringState.toString());

    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        new StringBuilder("+++++++++++++++++++++++ onIceCandidate: ").append(iceCandidate.sdp);

        final ChatClient client = owner.getClient();
        // Candidate fields are copied into an IceCandidateMessage inside the scheduled task, and
        // the candidate is dropped if the call or listener is missing by then.
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                final WebRtcCall mPeer = owner.getPeer();
                if (mPeer == null||mPeer.listener == null)
                    return;

                final IceCandidateMessage msg = new IceCandidateMessage(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp);
                mPeer.listener.onIceCandidate(msg);
            }
        });

    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        owner.getClient().getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                final WebRtcCall mPeer = owner.getPeer();
                // A stream that arrives when there is no call or listener is dropped without
                // notice.
                if (mPeer != null && mPeer.listener != null)
                    mPeer.listener.onAddStream(mediaStream);
            }
        });
    }

    @Override
    public void onRemoveStream(final MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(final DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(final RtpReceiver receiver, final MediaStream[] streams) {

    }

    @Override
    public void onTrack(final RtpTransceiver transceiver) {
        PeerConnection.Observer.super.onTrack(transceiver);
    }

    @Override
    public void onSelectedCandidatePairChanged(final CandidatePairChangeEvent event) {
        PeerConnection.Observer.super.onSelectedCandidatePairChanged(event);
    }
}
