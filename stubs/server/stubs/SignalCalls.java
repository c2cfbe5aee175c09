package stubs;

import app.protocol.ChatRequestType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the voice-call part of the signalling server. CALL_START rings every connected
 * client of the account whose user id, extension or phone is the dialled number (an unknown or
 * offline callee gets 480); CALL_STATE (ringing, answer, reject), CALL_SDP_CANDIDATE and
 * CALL_STOP are relayed between caller and callee; CALL_DTMF and HOLD are acknowledged and kept.
 * Calls live in CALLS until stopped or rejected.
 */
public final class SignalCalls {

    /** One call: the caller's connection, the callee's ringing connections and the one that answered. */
    public static final class Call {
        public final String id;
        public final SignalServer.Connection caller;
        public final StubData.Account callee;
        public final List<SignalServer.Connection> ringing = new CopyOnWriteArrayList<>();
        public volatile SignalServer.Connection answered;
        public final List<String> dtmf = new CopyOnWriteArrayList<>();
        public volatile boolean held;
        public final List<Integer> states = new CopyOnWriteArrayList<>();

        Call(String id, SignalServer.Connection caller, StubData.Account callee) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
        }

        /** The connections on the other side of conn. */
        List<SignalServer.Connection> others(SignalServer.Connection conn) {
            List<SignalServer.Connection> list = new ArrayList<>();
            if (conn == caller) {
                if (answered != null) {
                    list.add(answered);
                } else {
                    list.addAll(ringing);
                }
            } else {
                list.add(caller);
            }
            return list;
        }
    }

    /** Calls in progress, by call id. */
    public static final Map<String, Call> CALLS = new ConcurrentHashMap<>();
    /** Every call ever started, by call id (kept after the call ends). */
    public static final Map<String, Call> HISTORY = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private SignalCalls() {
    }

    static String deviceId(SignalServer.Connection conn) {
        return "dev" + System.identityHashCode(conn);
    }

    /** The account whose user id, extension or phone is number, or null. */
    public static StubData.Account accountFor(String number) {
        if (number == null) {
            return null;
        }
        for (StubData.Account a : StubData.get().accounts.values()) {
            if (number.equals(a.id) || number.equals(a.extension) || number.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    /** The call of callId that conn takes part in, or null. */
    public static Call callOf(String callId, SignalServer.Connection conn) {
        Call call = callId == null ? null : CALLS.get(callId);
        if (call == null || (call.caller != conn && !call.ringing.contains(conn))) {
            return null;
        }
        return call;
    }

    /** Forgets every call (between tests). */
    public static void reset() {
        CALLS.clear();
        HISTORY.clear();
    }

    public static void register() {
        SignalServer.on(ChatRequestType.CALL_START, (conn, req) -> {
            String callId = "call" + IDS.incrementAndGet();
            StubData.Account callee = accountFor(req.optString("toNumber"));
            Call call = new Call(callId, conn, callee);
            if (callee != null) {
                for (SignalServer.Connection c : SignalServer.connectionsOf(callee.id)) {
                    if (c != conn) {
                        call.ringing.add(c);
                    }
                }
            }
            CALLS.put(callId, call);
            HISTORY.put(callId, call);
            // The callee rings before the caller hears back, so its session exists when the offer comes.
            for (SignalServer.Connection c : call.ringing) {
                c.send(ChatRequestType.CALL_START_FROM_SERVER, new JSONObject()
                        .put("callId", callId)
                        .put("fromNumber", req.optString("fromNumber"))
                        .put("toNumber", req.optString("toNumber"))
                        .put("fromAlias", conn.account.name)
                        .put("toAlias", callee.name)
                        .put("fromInternal", true)
                        .put("video", req.optBoolean("video"))
                        .put("customDataFromYourServer", req.optString("custom"))
                        .put("iceServers", new JSONArray()));
            }
            conn.reply(ChatRequestType.CALL_START, req, 0, new JSONObject()
                    .put("callId", callId)
                    .put("toType", callee != null ? "internal" : "external")
                    .put("iceServers", new JSONArray()));
            if (call.ringing.isEmpty()) {
                // Nobody to ring: temporarily unavailable.
                CALLS.remove(callId);
                conn.send(ChatRequestType.CALL_STATE_FROM_SERVER, new JSONObject()
                        .put("callId", callId).put("code", 480).put("deviceId", ""));
            }
        });

        SignalServer.on(ChatRequestType.CALL_STATE, (conn, req) -> {
            Call call = callOf(req.optString("callId"), conn);
            conn.reply(ChatRequestType.CALL_STATE, req, call != null ? 0 : 1, new JSONObject().put("callId", req.optString("callId")));
            if (call == null || conn == call.caller) {
                return;
            }
            int code = req.getInt("code");
            call.states.add(code);
            if (code == 200) {
                call.answered = conn;
                // The callee's other devices stop ringing.
                for (SignalServer.Connection c : call.ringing) {
                    if (c != conn) {
                        c.send(ChatRequestType.MSG_FROM_OTHER_DEVICE, new JSONObject().put("type", "CALL_STATE")
                                .put("data", new JSONObject().put("callId", call.id).put("code", 200)));
                    }
                }
            }
            call.caller.send(ChatRequestType.CALL_STATE_FROM_SERVER, new JSONObject()
                    .put("callId", call.id).put("code", code).put("deviceId", deviceId(conn)));
            if (code == 486 || code == 603) {
                CALLS.remove(call.id);
            }
        });

        SignalServer.on(ChatRequestType.CALL_SDP_CANDIDATE, (conn, req) -> {
            Call call = callOf(req.optString("callId"), conn);
            if (call == null) {
                return;
            }
            for (SignalServer.Connection c : call.others(conn)) {
                c.send(ChatRequestType.CALL_SDP_CANDIDATE_FROM_SERVER, new JSONObject()
                        .put("callId", call.id)
                        .put("type", req.optString("type"))
                        .put("data", req.getJSONObject("data"))
                        .put("deviceId", deviceId(conn)));
            }
        });

        SignalServer.on(ChatRequestType.CALL_STOP, (conn, req) -> {
            Call call = callOf(req.optString("callId"), conn);
            conn.reply(ChatRequestType.CALL_STOP, req, call != null ? 0 : 1, new JSONObject().put("callId", req.optString("callId")));
            if (call == null) {
                return;
            }
            CALLS.remove(call.id);
            for (SignalServer.Connection c : call.others(conn)) {
                c.send(ChatRequestType.CALL_STOP_FROM_SERVER, new JSONObject().put("callId", call.id));
            }
        });

        SignalServer.on(ChatRequestType.CALL_DTMF, (conn, req) -> {
            Call call = callOf(req.optString("callId"), conn);
            if (call != null) {
                call.dtmf.add(req.optString("digits"));
            }
            conn.reply(ChatRequestType.CALL_DTMF, req, call != null ? 0 : 1, null);
        });

        SignalServer.on(ChatRequestType.HOLD, (conn, req) -> {
            Call call = callOf(req.optString("callId"), conn);
            if (call != null) {
                call.held = req.optBoolean("hold", !call.held);
            }
            conn.reply(ChatRequestType.HOLD, req, call != null ? 0 : 1, null);
        });
    }
}
