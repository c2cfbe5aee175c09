package app.handlers;

import app.call2.MediaPeer;
import app.call2.RoomSession;
import app.client.ChatClient;
import app.sdk.request.RequestRegistry;
import app.request.ChatRequest;
import org.json.JSONException;
import app.error.ChatError;
import app.callback.ActionCallback;

public class SubscribeVideoTrackHandler extends RequestHandler {

    @Override public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override public void run() {
                request.parse();
                final int code;
                try {
                    code = request.getInt("r");

                    int requestId = request.getInt("requestId");

                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    if(code == 0)  {
                        String trackId = request.getString("serverTrackId");
                        String pcId = request.getString("serverPcId");
                        String roomId = request.getString("roomId");

                        RoomSession roomSession = client.getPendingCalls().get(roomId);
                        if(roomSession == null) {
                            if (callback != null) {
                                callback.onError(new ChatError(code, "Room session not found for the subscribed video track"));
                            }
                            return;
                        }
                        MediaPeer sub = roomSession.getTracks().get(trackId);
                        if(sub != null) {
                            roomSession.getTracks().remove(trackId);
                            sub.setOwnerId(pcId);
                            roomSession.getTracks().put(sub.getLocalPcId(), sub);
                            sub.connect(client.getContext());
                        }

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new ChatError(code, request.getString("message", "Failed to subscribe the video track")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
