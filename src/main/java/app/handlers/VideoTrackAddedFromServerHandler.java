/*
 * Handles the server's notice that a track was published in a room. On the client's scheduler it
 * parses the request and looks up the room in the client's pending calls. It builds a MediaPeer
 * from the "track" object and stores it in the session's track map under its server id. It then
 * hands the peer to the publisher's registry, if there is one, and only after that tells the room
 * listener. A notice for a room that is not pending is dropped without any other effect.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.call2.MediaPeer;
import app.call2.MediaPeerRegistry;
import app.call2.RoomSession;
import app.callback.RoomListener;
import app.client.ChatClient;
import app.request.ChatRequest;

/**
 * Adds a track another user published to the room and tells the room listener, which decides
 * whether to subscribe.
 */
public class VideoTrackAddedFromServerHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        // The work, parsing included, runs as a task on the client's scheduler rather than on the
        // thread that called handle.
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String roomId = request.getString("roomId");
                    JSONObject trackMsg = (JSONObject) request.get("track");
                    // Only rooms still in getPendingCalls are handled, and an unknown roomId
                    // returns before any field of trackMsg is read.
                    RoomSession session = client.getPendingCalls().get(roomId);
                    if (session == null) {
                        return;
                    }
                    // Same fields as the tracks of a join reply.
                    MediaPeer track = new MediaPeer();
                    track.setClient(client);
                    track.setTrackId(trackMsg.getString("serverId"));
                    track.setAudioEnabled(trackMsg.getBoolean("audio"));
                    track.setVideoEnabled(trackMsg.getBoolean("video"));
                    track.setSpeakerphone(trackMsg.getBoolean("screen"));
                    // isPlayer is optional and defaults to false; a missing field in any of the
                    // other getters throws JSONException, so the track is neither stored nor
                    // announced.
                    track.setPlayer(trackMsg.optBoolean("isPlayer", false));
                    track.setUserId(trackMsg.getString("userPublish"));
                    track.setMediaId(roomId);
                    // The track is stored before the listener runs, so the listener finds it in
                    // getTracks; a second track with the same serverId replaces the first.
                    session.getTracks().put(track.getTrackId(), track);
                    MediaPeerRegistry registry = session.getRegistry(track.getUserId());
                    if (registry != null) {
                        registry.addPeer(track);
                    }
                    RoomListener listener = session.getListener();
                    if (listener != null) {
                        listener.onTrackAdded(session, track);
                    }
                } catch (JSONException e) {
                    // A JSON error is only printed, and the listener hears nothing.
                    e.printStackTrace();
                }
            }
        });
    }
}
