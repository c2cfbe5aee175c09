/*
 * Handles the server's reply to leaving a room. On the client's scheduler it reads requestId and
 * roomId and fires onSuccess on the ActionCallback from RequestRegistry. It then marks the
 * RoomSession kept in the client's pending calls as DISCONNECTED, tells its RoomListener through
 * onRoomClosed, and removes it. Every reply is treated as success, since r is not read.
 */
package app.handlers;

import org.json.JSONException;

import app.call2.RoomSession;
import app.callback.ActionCallback;
import app.callback.RoomListener;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;

public class RoomDisconnectHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int requestId = request.getInt("requestId");
                    String roomId = request.getString("roomId");
                    
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    
                    // Update the room call status to disconnected
                    RoomSession roomCall = client.getPendingCalls().get(roomId);
                    if (roomCall != null) {
                        roomCall.setState(RoomSession.RoomState.DISCONNECTED);
                        
                        // Trigger onDisconnected event
                        RoomListener listener = roomCall.getListener();
                        if (listener != null) {
                            listener.onRoomClosed(roomCall);
                        }
                    }
                    
                    // Removal runs even when no session was found, and only after the listener was
                    // told, so the listener runs while the session is still in the pending calls.
                    client.getPendingCalls().remove(roomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
