/*
 * Tears down a remote track that the server reports as removed from a room. On the scheduler it
 * finds the room session by roomId and scans its track list for the first track whose id equals
 * the server id. It removes that track from the session's track map under both its server id and
 * its local peer connection id, and from the owning user's registry. It then releases the track
 * and tells the room listener.
 */
package app.handlers;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.call2.MediaPeer;
import app.call2.MediaPeerRegistry;
import app.call2.RoomSession;
import app.callback.RoomListener;
import app.request.ChatRequest;
import app.client.ChatClient;

/**
 * Handles a track removed event from the server.
 *
 */
public class RemoveTrackHandler extends RequestHandler{

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String roomId = request.getString("roomId");
                    JSONObject trackMsg = (JSONObject) request.get("track");

                    String serverTrackId = trackMsg.getString("serverId");

                    final RoomSession session = client.getPendingCalls().get(roomId);
                    // An unknown room ends the handler without any effect.
                    if (session == null) return;
                    RoomSession roomSession = client.getPendingCalls().get(roomId);
                    if (roomSession != null) {
                        List<MediaPeer> list = session.getTrackList();
                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                MediaPeer track = list.get(i);
                                // Tracks with a null id are skipped. The return after the first
                                // match means at most one track is removed per message.
                                if (track.getTrackId() != null && track.getTrackId().equals(serverTrackId)) {

                                    // The track map is also read by local track id in
                                    // AddIceCandidateHandler. Removing both keys means later
                                    // candidates for this track find nothing and are dropped.
                                    session.getTracks().remove(serverTrackId);
                                    session.getTracks().remove(track.getLocalPcId());

                                    // The registry can be missing, for example when no join for
                                    // that user was recorded through UserJoinHandler.
                                    MediaPeerRegistry registry = roomSession.getRegistry(track.getUserId());

                                    if (registry != null) {
                                        registry.removePeer(track);
                                    }
                                    // The track is released before the listener is told, so
                                    // onTrackRemoved receives a track that has already been
                                    // released.
                                    track.release();

                                    RoomListener listener = roomSession.getListener();
                                    if (listener != null) {
                                        listener.onTrackRemoved(roomSession, track);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
