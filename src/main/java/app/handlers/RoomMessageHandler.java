/*
 * Forwards a custom message sent within a room to that room's listener, on the scheduler. It reads
 * the room id, the message object and the sender, wraps the sender's user id in a new
 * MediaPeerRegistry and calls onRoomMessage. An unknown room or a missing listener drops the
 * message.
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
 * Handles messages sent onto a room session.
 *
 */

public class RoomMessageHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String roomId = request.getString("roomId");
                    JSONObject msg = (JSONObject) request.get("msg");
                    // A missing "fromUser" or "userId" throws, and the message is dropped after a
                    // printed trace.
                    JSONObject fromUser = (JSONObject) request.get("fromUser");
                    String fromUserId = fromUser.getString("userId");
                    // The registry is created fresh for every message and is never stored in the
                    // session. UserJoinHandler, by contrast, keeps its registry in the session's
                    // registries.
                    MediaPeerRegistry registry = new MediaPeerRegistry(fromUserId);
                    RoomSession session = client.getPendingCalls().get(roomId);

                    if (session != null) {
                        RoomListener roomListener = session.getListener();
                        if (roomListener != null) {
                            roomListener.onRoomMessage(session, msg, registry);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
