/*
 * Handles a notice that a user left a room, on the scheduler. It finds the room by id in the
 * client's pending-call map, then the peer registry for the userId inside the user object. It
 * reports onRoomLeft to the room's listener. An unknown room, an unknown user or a missing
 * listener makes it a no-op.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.call2.MediaPeerRegistry;
import app.call2.RoomSession;
import app.callback.RoomListener;
import app.client.ChatClient;
import app.request.ChatRequest;

public class RoomUserHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String roomId = request.getString("roomId");
                    RoomSession room = client.getPendingCalls().get(roomId);
                    if (room != null) {
                        JSONObject userObj = (JSONObject) request.get("user");
                        String userId = userObj.getString("userId");
                        // Nothing here removes the registry from the room; only the listener is
                        // told.
                        MediaPeerRegistry leftRegistry = (MediaPeerRegistry) room.getRegistries().get(userId);
                        if (leftRegistry != null) {
                            RoomListener listener = room.getListener();
                            if (listener != null) {
                                listener.onRoomLeft(room, leftRegistry);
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
