package app.rtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import app.call2.MediaPeer;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;

/**
 * Description events of one room track. A local observer sets the offer it created and then sends
 * it to the server; a remote one marks the server's answer as set.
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
        if (!local) {
            peer.setRemoteDescriptionSet(true);
            return;
        }
        peer.setLocalDescriptionSet(true);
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
