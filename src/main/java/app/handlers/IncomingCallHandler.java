/*
 * Builds a CallSession for an incoming-call notice on the scheduler and hands it to the client's
 * listener. A call id already present in the client's user-handler map ends handling at once. The
 * session's settings come from the top-level fields and from the optional data object: the video
 * flag and a skip-polling flag for peer-to-peer calls. The raw request is kept in the client's
 * media-handler map under the call id.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.call3.CallSession;
import app.listener.CallListener;
import app.client.ChatClient;
import app.request.ChatRequest;

public class IncomingCallHandler extends RequestHandler{
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try{
                    String callId = request.getString("callId");
                    CallSession existingCall = client.getUserHandlers().get(callId);
                    if (existingCall != null){
//                      if the call already exists, don't handle it again
                        return;
                    }
                    JSONObject data = request.data;
                    // The data object is optional; without it, both peerToPeerCall and video
                    // default to false.
                    boolean isPeerToPeerCall = data!=null?data.optBoolean("peerToPeerCall"):false;
                    String from = request.getString("fromNumber");
                    String to = request.getString("toNumber");

                    // fromInternal is required, unlike the alias and custom-data fields below,
                    // which default to empty strings.
                    boolean isCallOut = request.getBoolean("fromInternal");
                    JSONObject videoData = request.data;
                    boolean videoCall = videoData!=null?videoData.optBoolean("video"):false ;

                    String callerName = request.getString("fromAlias","");
                    String ncccKey = request.getString("toAlias", "");
                    String customData = request.getString("customDataFromYourServer","");

                    CallSession call = new CallSession(client, callId, from, to);
                    // The speaker is turned on only when fromInternal is false.
                    call.setSpeakerOn(!isCallOut);
                    call.setVideoEnabled(videoCall);
                    call.setCallerName(callerName);
                    call.onCustomMessage(ncccKey);
                    call.setOutgoing(false);
                    call.onDataChannelMessage(customData);
                    call.setSkipPolling(isPeerToPeerCall);
                    // Stored before the listener runs, so the request can be found by call id
                    // while the listener handles the session.
                    client.getMediaHandlers().put(callId, request);

                    CallListener listener = client.getListener();
                    if (listener != null){
                        listener.onIncomingCallSession(call);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });

    }
}
