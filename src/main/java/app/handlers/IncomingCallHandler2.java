/*
 * Builds a Call from an incoming-call notification on the client's scheduler, registers it in the
 * client's user-state map under its callId, then tells the client's CallListener. A callId already
 * in that map is dropped, so repeated notifications for one call create one Call and one
 * onIncomingCall. A missing required field throws JSONException, which is printed and leaves
 * nothing registered.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.call3.Call;
import app.client.ChatClient;
import app.listener.CallListener;
import app.request.ChatRequest;

public class IncomingCallHandler2 extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String callId = request.getString("callId");
                    Call preCall = client.getUserStates().get(callId);
                    if (preCall != null) {
                        return;
                    }
                    String fromNumber = request.getString("fromNumber");
                    String toNumber = request.getString("toNumber");
                    JSONObject data = request.data;
                    // Video comes from the request's data object, defaulting to false when data is
                    // absent or lacks the key.
                    boolean isVideo = data != null ? data.optBoolean("video") : false;
                    String fromAlias = request.getString("fromAlias", "");
                    String toAlias = request.getString("toAlias", "");
                    String customData = request.getString("customDataFromYourServer", "");
                    String roomId = request.getString("roomId");
                    String roomToken = request.getString("roomToken");

                    Call call = new Call(client, callId, fromNumber, toNumber);
                    call.setVideoCall(isVideo);
                    call.setFromAlias(fromAlias);
                    call.setToAlias(toAlias);
                    call.setRoomId(roomId);
                    call.setRoomToken(roomToken);
                    call.setCustomData(customData);
                    // Registering before the listener runs lets code inside onIncomingCall find
                    // the call by its id.
                    client.getUserStates().put(callId, call);

                    CallListener callStatusListener = client.getListener();
                    if (callStatusListener != null) {
                        callStatusListener.onIncomingCall(call);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
