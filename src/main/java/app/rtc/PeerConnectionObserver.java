/*
 * Forwards one room track's WebRTC connection events. Each gathered local candidate is sent to the
 * server through SdpObserver.send. A remote stream is stored on the MediaPeer before its listener
 * hears onReady. ICE changes are folded into two states for that listener, and the other events
 * are ignored.
 */
package app.rtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import app.call2.MediaPeer;
import app.client.ChatClient;
import app.protocol.ChatRequestType;

/**
 * Connection events of one room track: local candidates go to the server, a remote stream and ICE
 * changes go to the track's listener.
 */
public class PeerConnectionObserver implements PeerConnection.Observer {

    /**
     * The track whose client, listener and stream these callbacks read and write; it is fixed at
     * construction.
     */
    private final MediaPeer peer;

    public PeerConnectionObserver(MediaPeer peer) {
        this.peer = peer;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    /**
     * CONNECTED is reported as connected; DISCONNECTED, FAILED and CLOSED as disconnected; the
     * states on the way are not reported.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        // The listener is fetched on every event, so a listener set on the peer after construction
        // still gets later changes; with none, the change is dropped.
        MediaPeer.MediaPeerListener listener = peer.getListener();
        if (listener == null) {
            return;
        }
        // Example: NEW, CHECKING and COMPLETED fall to the default and are not reported, while
        // FAILED gives DISCONNECTED just as CLOSED does.
        switch (state) {
            case CONNECTED:
                listener.onStateChanged(MediaPeer.IceState.CONNECTED);
                break;
            case DISCONNECTED:
            case FAILED:
            case CLOSED:
                listener.onStateChanged(MediaPeer.IceState.DISCONNECTED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Checked first because SdpObserver.send uses the client and its event bus without
        // checking them; without them, this candidate is dropped, not kept for later.
        ChatClient client = peer.getClient();
        if (client == null || client.getEventBus() == null) {
            return;
        }
        // These three keys form the body that reaches the server as the data string of a
        // VIDEO_ENDPOINT_CANDIDATE request, next to the room and connection ids.
        JSONObject data = new JSONObject();
        try {
            data.put("sdpMid", candidate.sdpMid);
            data.put("sdpMLineIndex", candidate.sdpMLineIndex);
            data.put("candidate", candidate.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdpObserver.send(peer, ChatRequestType.VIDEO_ENDPOINT_CANDIDATE, data);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
        // The stream is stored before onReady, so the listener can already read it from the peer.
        peer.setMediaStream(stream);
        MediaPeer.MediaPeerListener listener = peer.getListener();
        if (listener != null) {
            listener.onReady();
        }
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
    }
}
