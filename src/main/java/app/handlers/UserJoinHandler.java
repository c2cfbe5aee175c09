/*
 * Records a user joining a room and tells the room listener, on the scheduler. A new
 * MediaPeerRegistry for the user id is stored in the session's registries. RemoveTrackHandler
 * later looks registries up there by user id to drop that user's tracks.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.call2.MediaPeerRegistry;
import app.call2.RoomSession;
import app.callback.RoomListener;
import app.request.ChatRequest;
import app.client.ChatClient;

/**
 * Handles user join event from the server.
 *
 */
public class UserJoinHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String roomId = request.getString("roomId");
                    JSONObject userMsg = (JSONObject) request.get("user");
                    String userId = userMsg.getString("userId");
                    MediaPeerRegistry registry = new MediaPeerRegistry(userId);
                    // A join for an unknown room is ignored, and the registry built above is
                    // discarded.
                    RoomSession session = client.getPendingCalls().get(roomId);

                    if (session != null) {
                        // A second join for the same user id replaces the earlier registry in the
                        // map.
                        session.getRegistries().put(userId, registry);

                        RoomListener listener1 = session.getListener();
                        if (listener1 != null) {
                            listener1.onRoomJoined(session, registry);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
