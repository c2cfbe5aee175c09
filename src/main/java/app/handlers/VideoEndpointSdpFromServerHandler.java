/*
 * On the scheduler, reads roomId, localTrackId and the JSON-encoded description. It finds the room
 * in client.getPendingCalls and the track in that room's track map, then sets the server's
 * description as the track's remote description. A reply whose room or track is unknown, or whose
 * track has no peer connection, is dropped with nothing logged. A malformed "data" string or
 * missing key is caught as a JSONException and printed.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import app.call2.MediaPeer;
import app.call2.RoomSession;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.rtc.SdpObserver;

/**
 * Sets the server's answer on the room track identified by localTrackId.
 */
public class VideoEndpointSdpFromServerHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String roomId = request.getString("roomId");
                    String localTrackId = request.getString("localTrackId");
                    // "data" is a JSON string holding type and sdp.
                    JSONObject sdp = new JSONObject(request.getString("data"));
                    RoomSession session = client.getPendingCalls().get(roomId);
                    if (session == null) {
                        return;
                    }
                    MediaPeer track = session.getTracks().get(localTrackId);
                    // A track without a peer connection has nothing to take the description, so
                    // the reply is dropped.
                    if (track == null || track.getPeerConnection() == null) {
                        return;
                    }
                    // fromCanonicalForm maps a lowercase type such as "answer" to
                    // SessionDescription.Type.ANSWER.
                    SessionDescription description = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(sdp.getString("type")), sdp.getString("sdp"));
                    track.setRemoteDescription(description, new SdpObserver(track, false));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
