/*
 * Applies call status notices from the server to a call this client knows. Two message families
 * are handled on the client's scheduler. CALL_STATE and CALL_END update a CallSession found by
 * callId in the client's user handlers, and CALL2_STATE and CALL2_END update a Call found in the
 * client's user states. Each branch stores the status code, sets the state and gives the listener
 * a fixed text. Ending, busy and answered notices then release the object, while ringing and
 * unlisted codes leave it alive.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.call3.Call;
import app.call3.CallSession;
import app.request.ChatRequest;
import app.client.ChatClient;

/**
 * Handles call state message from the server.
 *
 */
public class CallStateHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String type = request.getString("type");
                    // Any other message type is ignored.
                    if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                        JSONObject data = (JSONObject) request.get("data");
                        String callId = data.getString("callId");
                        // A callId that was never registered, for example because CallStartHandler
                        // has not yet stored the session, makes the notice a no-op.
                        CallSession session = client.getUserHandlers().get(callId);
                        if (session == null) {
                            return;
                        }
                        CallSession.CallListener listener = session.getListener();
                        if (type.equals("CALL_END")) {
                            // CALL_END forces status 487 and marks the call as answered elsewhere.
                            // It then falls through to release(true) below.
                            final CallSession.CallState state = CallSession.CallState.ENDED;
                            session.setAnsweredElsewhere(true);
                            session.setCallState(state);
                            session.setStatusCode(487);
                            if (listener != null) {
                                listener.onCallStatus(session, state, "This call is ended from another device.");
                            }
                        } else if (type.equals("CALL_STATE")) {
                            int callStatus = data.getInt("code");
                            // The raw code is stored before branching. A code other than 486, 200,
                            // 183 or 180 is still stored, even though no listener call or release
                            // follows.
                            session.setStatusCode(callStatus);

                            if (callStatus == 486) {
                                final CallSession.CallState state = CallSession.CallState.BUSY;
                                session.setAnsweredElsewhere(true);
                                session.setCallState(state);
                                if (listener != null) {
                                    listener.onCallStatus(session, state, "This call is rejected from another device.");
                                }
                            } else if (callStatus == 200) {
                                final CallSession.CallState state = CallSession.CallState.ANSWERED;
                                session.setAnsweredElsewhere(true);
                                session.setCallState(state);
                                if (listener != null) {
                                    listener.onCallStatus(session, state, "This call is answered from another device.");
                                }
                                // An answer from another device releases with false and returns,
                                // skipping the release(true) that CALL_END and code 486 reach.
                                session.release(false);
                                return;
                            } else if (callStatus == 183) {
                                final CallSession.CallState state = CallSession.CallState.RINGING;
                                session.setCallState(state);
                                if (listener != null) {
                                    listener.onCallStatus(session, state, "This call is ringing from another device.");
                                }
                                return;
                            } else if (callStatus == 180) {
                                final CallSession.CallState state = CallSession.CallState.RINGING;
                                session.setCallState(state);
                                if (listener != null) {
                                    listener.onCallStatus(session, state, "This call is ringing from another device.");
                                }
                                return;
                            } else {
                                return;
                            }
                        }
                        // Only CALL_END and code 486 arrive here.
                        session.release(true);
                    } else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
                        JSONObject data = (JSONObject) request.get("data");
                        String callId = data.getString("callId");
                        // Call objects are kept in a map separate from CallSession objects, so a
                        // callId found in only one map is handled by only one branch.
                        Call call = client.getUserStates().get(callId);
                        if (call == null) {
                            return;
                        }
                        Call.CallListener listener = call.getListener();
                        if (type.equals("CALL2_END")) {
                            final Call.CallPhase state = Call.CallPhase.ENDED;
                            call.setAnsweredElsewhere(true);
                            call.setPhase(state);
                            call.setStatusCode(487);
                            if (listener != null) {
                                listener.onCallPhaseChanged(call, state, "This call is ended from another device.");
                            }
                        } else if (type.equals("CALL2_STATE")) {
                            int callStatus = data.getInt("code");
                            // As in the first family, an unlisted code is stored even though the
                            // method then returns without notifying anyone.
                            call.setStatusCode(callStatus);
                            if (callStatus == 486) {
                                final Call.CallPhase state = Call.CallPhase.BUSY;
                                call.setAnsweredElsewhere(true);
                                call.setPhase(state);
                                if (listener != null) {
                                    listener.onCallPhaseChanged(call, state, "This call is rejected from another device.");
                                }
                            } else if (callStatus == 200) {
                                // Unlike the CallSession branch, an answered Call does not return
                                // early. It falls through to the same release() as ended and busy
                                // calls.
                                final Call.CallPhase state = Call.CallPhase.ANSWERED;
                                call.setAnsweredElsewhere(true);
                                call.setPhase(state);
                                if (listener != null) {
                                    listener.onCallPhaseChanged(call, state, "This call is answered from another device.");
                                }
                            } else if (callStatus == 183) {
                                final Call.CallPhase state = Call.CallPhase.RINGING;
                                call.setPhase(state);
                                if (listener != null) {
                                    listener.onCallPhaseChanged(call, state, "This call is ringing from another device.");
                                }
                                return;
                            } else if (callStatus == 180) {
                                final Call.CallPhase state = Call.CallPhase.RINGING;
                                call.setPhase(state);
                                if (listener != null) {
                                    listener.onCallPhaseChanged(call, state, "This call is ringing from another device.");
                                }
                                return;
                            } else {
                                return;
                            }
                        }
                        // CALL2_END and codes 486 and 200 all arrive here.
                        call.release();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
