package app.rtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import app.call.IceCandidateMessage;
import app.call2.MediaPeer;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;

/**
 * Description events of one room track. A local observer sets the offer it created and then sends
 * it to the server; a remote one marks the server's answer as set. Once both are set, the
 * candidates the peer held back are applied.
 */
public class SdpObserver implements org.webrtc.SdpObserver {

    private final MediaPeer peer;
    private final boolean local;
    private SessionDescription description;

    public SdpObserver(MediaPeer peer, boolean local) {
        this.peer = peer;
        this.local = local;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        description = sessionDescription;
        peer.setLocalDescription(sessionDescription, this);
    }

    @Override
    public void onSetSuccess() {
        // Under the peer's lock, so that queueIceCandidate either queues before this drain or
        // sees both descriptions set after it.
        synchronized (peer) {
            if (local) {
                peer.setLocalDescriptionSet(true);
            } else {
                peer.setRemoteDescriptionSet(true);
            }
            // Candidates that came before both descriptions were set are applied now, oldest first.
            if (peer.localDescriptionSet && peer.remoteDescriptionSet) {
                while (!peer.getPendingCandidates().isEmpty()) {
                    peer.addIceCandidate((IceCandidateMessage) peer.getPendingCandidates().poll());
                }
            }
        }
        if (!local) {
            return;
        }
        ChatClient client = peer.getClient();
        if (description == null || client == null || client.getEventBus() == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("type", description.type.canonicalForm());
            data.put("sdp", description.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(peer, ChatRequestType.VIDEO_ENDPOINT_SDP, data);
    }

    /** Sends data (an SDP or a candidate) for the peer's track to the server as a request of type. */
    static void send(MediaPeer peer, ChatRequestType type, JSONObject data) {
        ChatRequest request = new ChatRequest(type);
        request.put("roomId", peer.getMediaId());
        request.put("localPcId", peer.getLocalPcId());
        request.put("serverPcId", peer.getOwnerId());
        request.put("data", data.toString());
        peer.getClient().getEventBus().post(request);
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
