package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the backend's call area: /v1/agent/listonline (agents with a connected signalling
 * client), /v1/call/transfer and /v1/call/addparticipant on a call in SignalCalls. A transfer
 * hands the call over: the transferring agent's leg is stopped. Requests are kept in TRANSFERS and
 * PARTICIPANTS. (Caller names come from ContactsApi's /v1/search_fieldvalue, agents and queues
 * from its /v1/pccconfig.)
 */
public final class CallsApi {

    /** Accepted transfers: {callId, by (account id), to {type, number, alias}}. */
    public static final List<JSONObject> TRANSFERS = new CopyOnWriteArrayList<>();
    /** Accepted additions: {callId, by, from, to}. */
    public static final List<JSONObject> PARTICIPANTS = new CopyOnWriteArrayList<>();

    private CallsApi() {
    }

    public static void reset() {
        TRANSFERS.clear();
        PARTICIPANTS.clear();
    }

    /** The requester's own connection in the call, or null when the call is unknown or not theirs. */
    private static SignalServer.Connection legOf(String callId, StubData.Account account) {
        SignalCalls.Call call = callId == null ? null : SignalCalls.CALLS.get(callId);
        if (call == null || account == null) {
            return null;
        }
        if (call.caller.account.id.equals(account.id)) {
            return call.caller;
        }
        SignalServer.Connection answered = call.answered;
        return answered != null && answered.account.id.equals(account.id) ? answered : null;
    }

    /** 0, or 1 when the target is not a known agent (by number), queue or a phone number. */
    private static int checkTarget(JSONObject to) {
        String type = to.optString("type");
        String number = to.optString("number");
        if (type.equals("internal")) {
            return SignalCalls.accountFor(number) != null ? 0 : 1;
        }
        if (type.equals("queue")) {
            for (JSONObject q : ContactsApi.QUEUES) {
                if (q.optString("id").equals(number)) {
                    return 0;
                }
            }
            return 1;
        }
        return number.matches("\\+?\\d{3,}") ? 0 : 1;
    }

    public static void register() {
        // GET /v1/agent/listonline
        RestServer.route("GET", "/v1/agent/listonline", request -> {
            JSONArray rows = new JSONArray();
            for (StubData.Account a : StubData.get().accounts.values()) {
                if (!SignalServer.connectionsOf(a.id).isEmpty()) {
                    rows.put(new JSONObject().put("id", a.id).put("name", a.name).put("email", a.email)
                            .put("sip_phone_extension", a.extension));
                }
            }
            return RestServer.reply(0, "OK", rows);
        });
        // POST /v1/call/transfer {callId, to: {type, number, alias}}
        RestServer.route("POST", "/v1/call/transfer", request -> {
            JSONObject body = request.json();
            String callId = body.optString("callId", null);
            SignalServer.Connection leg = legOf(callId, request.account());
            if (leg == null) {
                return new JSONObject().put("r", 1).put("message", "Call not found.");
            }
            JSONObject to = body.optJSONObject("to");
            if (to == null || checkTarget(to) != 0) {
                return new JSONObject().put("r", 2).put("message", "Unknown transfer target.");
            }
            TRANSFERS.add(new JSONObject().put("callId", callId).put("by", request.account().id).put("to", to));
            // The call goes on with the target; this agent's leg ends.
            SignalCalls.CALLS.remove(callId);
            leg.send(app.protocol.ChatRequestType.CALL_STOP_FROM_SERVER, new JSONObject().put("callId", callId));
            return new JSONObject().put("r", 0).put("message", "OK");
        });
        // POST /v1/call/addparticipant {callId, spyCall, from: {type, number, alias}, to: {...}}
        RestServer.route("POST", "/v1/call/addparticipant", request -> {
            JSONObject body = request.json();
            String callId = body.optString("callId", null);
            if (legOf(callId, request.account()) == null) {
                return new JSONObject().put("r", 1).put("message", "Call not found.");
            }
            JSONObject to = body.optJSONObject("to");
            if (to == null || checkTarget(to) != 0) {
                return new JSONObject().put("r", 2).put("message", "Unknown participant.");
            }
            PARTICIPANTS.add(new JSONObject().put("callId", callId).put("by", request.account().id)
                    .put("from", body.opt("from")).put("to", to));
            return new JSONObject().put("r", 0).put("message", "OK");
        });
    }
}
