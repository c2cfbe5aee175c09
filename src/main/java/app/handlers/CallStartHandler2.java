/*
 * Completes a pending outgoing call once the server answers its start request. The Call waiting in
 * the client's media states under requestId gets its callId, room id and room token, joins the
 * room through RoomManager, is registered in the user states under callId, and its listener is
 * told CALLING. A non-zero r instead reports onError with the server's message. Either way, the
 * pending entry is then removed.
 */
package app.handlers;

import org.json.JSONException;

import app.call2.RoomManager;
import app.call3.Call;
import app.client.ChatClient;
import app.request.ChatRequest;

public class CallStartHandler2 extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    
                    Call call = client.getMediaStates().get(requestId);
                    // With no pending call, the reply is ignored and nothing is removed.
                    if (call == null) return;
                    
                    Call.CallListener listener = call.getListener();
                    
                    if (r == 0) {  // Success response
                        String callId = request.getString("callId");
                        String mediaId = request.getString("roomId");
                        String mediaToken = request.getString("roomToken");
                        
                        call.setCallId(callId);
                        call.setRoomId(mediaId);
                        call.setRoomToken(mediaToken);

                        // joinCall runs after callId and the room credentials are set, and before
                        // the call is put into the user states.
                        RoomManager.joinCall(client, call);
                        
                        // Register the call
                        client.getUserStates().put(callId, call);
                        
                        if (listener != null) {
                            Call.CallPhase state = Call.CallPhase.CALLING;
                            listener.onCallStateChanged(call, state, "Calling", -1, "");
                        }
                    } else {
                        // Error response
                        if (listener != null) {
                            String errorMessage = request.getString("message", "");
                            
                            listener.onError(call, r, errorMessage);
                        }
                    }
                    
                    // A JSONException, for example from a success reply lacking roomToken, skips
                    // this removal, so the call stays in the media states.
                    client.getMediaStates().remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
