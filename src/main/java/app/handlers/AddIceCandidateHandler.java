/*
 * Queues an ICE candidate received for one track of a room session. The work runs on the client's
 * scheduler. The room is found by "roomId" in the client's pending calls and the track by
 * "localTrackId" in that session's tracks. The candidate fields are read from a JSON string
 * carried in "data".
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.IceCandidateMessage;
import app.call2.MediaPeer;
import app.call2.RoomSession;
import app.request.ChatRequest;
import app.client.ChatClient;

/**
 * Handles an ICE candidate received for a room track.
 */
public class AddIceCandidateHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String id = request.getString("localTrackId");
                    JSONObject candidateMessage;
                    String message = request.getString("data");
                    candidateMessage = new JSONObject(message);

                    String roomId = request.getString("roomId");

                    RoomSession session = client.getPendingCalls().get(roomId);
                    // An unknown room or track drops the candidate silently, and nothing is
                    // reported back.
                    if (session == null) return;

                    MediaPeer track = session.getTracks().get(id);
                    if (track == null) return;
                    track.queueIceCandidate(new IceCandidateMessage(candidateMessage.getString("sdpMid"),
                            candidateMessage.getInt("sdpMLineIndex"), candidateMessage.getString("candidate")));

                } catch (JSONException e) {
                    // A missing "sdpMid", "sdpMLineIndex" or "candidate", or a "data" string that
                    // is not valid JSON, ends here with only a printed trace.
                    e.printStackTrace();
                }
            }
        });
    }
}
