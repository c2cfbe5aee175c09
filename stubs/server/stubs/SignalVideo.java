/*
 * Handlers that register() adds to SignalServer share three static maps: calls, rooms and media
 * endpoints, keyed by ids from one counter (room-n, vcall-n, pc-n, track-n). Calls and rooms are
 * built in order: makeCall creates a room with a random token, a client joins it by that token,
 * publishes a track to get a serverPcId, and then sends its offer to sdp. A subscriber's answer
 * copies the a=ssrc lines of the matching kind from the publisher's stored offer, so it gets none
 * until that offer has arrived. reset() clears the three maps but not the counter.
 */
package stubs;

import app.protocol.ChatRequestType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the video part of the signalling server: room calls (VIDEO_ROOM_MAKE_CALL gives the
 * caller a room and its token and invites the callee; call state, end and cancel are relayed),
 * rooms (join, leave, messages) and a small media-server stand-in for room tracks: it answers each
 * track's offer once, sending its one candidate just before the answer, keeps the client's
 * candidates, and gives a subscriber the publisher's tracks in its answer.
 * No media flows.
 */
public final class SignalVideo {

    /** A call between two users and the room it uses. */
    public static final class VideoCall {
        public final String id;
        public final SignalServer.Connection caller;
        public final String calleeId;
        public final Room room;
        public volatile boolean answered;
        public volatile boolean ended;

        VideoCall(String id, SignalServer.Connection caller, String calleeId, Room room) {
            this.id = id;
            this.caller = caller;
            this.calleeId = calleeId;
            this.room = room;
        }
    }

    public static final class Room {
        public final String id;
        public final String token;
        public final List<SignalServer.Connection> members = new CopyOnWriteArrayList<>();
        public final List<Endpoint> tracks = new CopyOnWriteArrayList<>();

        Room(String id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    /** One client connection to the media server: a published track or a subscription to one. */
    public static final class Endpoint {
        public final String serverPcId;
        public final String localPcId;
        public final Room room;
        public final SignalServer.Connection conn;
        /** For a subscription, the published track it receives. */
        public final Endpoint source;
        public final String trackId;
        public final boolean audio;
        public final boolean video;
        public final boolean screen;
        public volatile String offer;
        public final List<String> candidates = new CopyOnWriteArrayList<>();

        Endpoint(String serverPcId, String localPcId, Room room, SignalServer.Connection conn, Endpoint source,
                 String trackId, boolean audio, boolean video, boolean screen) {
            this.serverPcId = serverPcId;
            this.localPcId = localPcId;
            this.room = room;
            this.conn = conn;
            this.source = source;
            this.trackId = trackId;
            this.audio = audio;
            this.video = video;
            this.screen = screen;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("serverId", trackId).put("audio", audio).put("video", video)
                    .put("screen", screen).put("isPlayer", false).put("userPublish", conn.account.id);
        }
    }

    public static final Map<String, VideoCall> CALLS = new ConcurrentHashMap<>();
    public static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();
    public static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();

    private SignalVideo() {
    }

    /** Forgets every call, room and endpoint (between tests). */
    public static void reset() {
        CALLS.clear();
        ROOMS.clear();
        ENDPOINTS.clear();
    }

    /** The account a call is addressed to: by user id, extension or phone. */
    static StubData.Account callee(String to) {
        for (StubData.Account account : StubData.get().accounts.values()) {
            if (account.id.equals(to) || to.equals(account.extension) || to.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    public static void register() {
        SignalServer.on(ChatRequestType.VIDEO_ROOM_MAKE_CALL, SignalVideo::makeCall);
        SignalServer.on(ChatRequestType.VIDEO_ROOM_CALL_STATE, SignalVideo::callState);
        SignalServer.on(ChatRequestType.VIDEO_ROOM_END_CALL, SignalVideo::endCall);
        SignalServer.on(ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM, SignalVideo::joinRoom);
        SignalServer.on(ChatRequestType.VIDEO_LEFT_ROOM, SignalVideo::leaveRoom);
        SignalServer.on(ChatRequestType.VIDEO_PUBLISH_TRACK, SignalVideo::publish);
        SignalServer.on(ChatRequestType.VIDEO_UNPUBLISH_TRACK, SignalVideo::unpublish);
        SignalServer.on(ChatRequestType.VIDEO_SUBSCRIBE_TRACK, SignalVideo::subscribe);
        SignalServer.on(ChatRequestType.VIDEO_ENDPOINT_SDP, SignalVideo::sdp);
        SignalServer.on(ChatRequestType.VIDEO_ENDPOINT_CANDIDATE, (conn, request) -> {
            Endpoint endpoint = ENDPOINTS.get(request.optString("serverPcId"));
            if (endpoint != null) {
                endpoint.candidates.add(request.optString("data"));
            }
        });
        SignalServer.on(ChatRequestType.VIDEO_ROOM_SEND_MSG, (conn, request) -> {
            Room room = ROOMS.get(request.optString("roomId"));
            if (room == null || !room.members.contains(conn)) {
                conn.reply(ChatRequestType.VIDEO_ROOM_SEND_MSG, request, 2, new JSONObject().put("message", "Not in the room"));
                return;
            }
            for (SignalServer.Connection member : room.members) {
                if (member != conn) {
                    member.send(ChatRequestType.VIDEO_ROOM_MSG_FROM_SERVER, new JSONObject().put("roomId", room.id)
                            .put("msg", request.optJSONObject("msg"))
                            .put("fromUser", new JSONObject().put("userId", conn.account.id)));
                }
            }
            conn.reply(ChatRequestType.VIDEO_ROOM_SEND_MSG, request, 0, null);
        });
    }

    private static void makeCall(SignalServer.Connection conn, JSONObject request) throws Exception {
        StubData.Account callee = callee(request.optString("to"));
        if (callee == null) {
            conn.reply(ChatRequestType.VIDEO_ROOM_MAKE_CALL, request, 3, new JSONObject().put("message", "The callee does not exist"));
            return;
        }
        int n = ids.incrementAndGet();
        Room room = new Room("room-" + n, UUID.randomUUID().toString());
        ROOMS.put(room.id, room);
        VideoCall call = new VideoCall("vcall-" + n, conn, callee.id, room);
        CALLS.put(call.id, call);
        conn.reply(ChatRequestType.VIDEO_ROOM_MAKE_CALL, request, 0, new JSONObject()
                .put("callId", call.id).put("roomId", room.id).put("roomToken", room.token));
        JSONObject invite = new JSONObject().put("callId", call.id)
                .put("fromNumber", request.optString("from")).put("toNumber", request.optString("to"))
                .put("fromAlias", conn.account.name).put("toAlias", callee.name)
                .put("video", request.optBoolean("video"))
                .put("customDataFromYourServer", request.optString("customData"))
                .put("roomId", room.id).put("roomToken", room.token);
        for (SignalServer.Connection target : SignalServer.connectionsOf(callee.id)) {
            target.send(ChatRequestType.VIDEO_ROOM_CALL_INVITE, invite);
        }
    }

    /** From the callee: 180 ringing, 200 answered, 486 busy; relayed to the caller. */
    private static void callState(SignalServer.Connection conn, JSONObject request) throws Exception {
        VideoCall call = CALLS.get(request.optString("callId"));
        if (call == null || call.ended) {
            conn.reply(ChatRequestType.VIDEO_ROOM_CALL_STATE, request, 2, new JSONObject().put("message", "No such call"));
            return;
        }
        int code = request.optInt("code");
        if (code == 200) {
            call.answered = true;
        } else if (code == 486) {
            call.ended = true;
            ROOMS.remove(call.room.id);
        }
        conn.reply(ChatRequestType.VIDEO_ROOM_CALL_STATE, request, 0, null);
        JSONObject state = new JSONObject().put("callId", call.id).put("code", code);
        call.caller.send(ChatRequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER, state);
        // An answer is confirmed to the callee's clients too, so they see the call answered.
        if (code == 200) {
            for (SignalServer.Connection target : SignalServer.connectionsOf(call.calleeId)) {
                target.send(ChatRequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER, state);
            }
        }
    }

    /** Before an answer the caller's end cancels the invite; otherwise the other side is told. */
    private static void endCall(SignalServer.Connection conn, JSONObject request) throws Exception {
        VideoCall call = CALLS.get(request.optString("callId"));
        if (call == null || call.ended) {
            return;
        }
        call.ended = true;
        boolean fromCaller = conn == call.caller;
        if (fromCaller && !call.answered) {
            for (SignalServer.Connection target : SignalServer.connectionsOf(call.calleeId)) {
                target.send(ChatRequestType.VIDEO_ROOM_CALL_INVITE_CANCEL, new JSONObject()
                        .put("callId", call.id).put("roomId", call.room.id));
            }
            return;
        }
        List<SignalServer.Connection> others = new ArrayList<>();
        if (fromCaller) {
            others.addAll(SignalServer.connectionsOf(call.calleeId));
        } else {
            others.add(call.caller);
        }
        for (SignalServer.Connection target : others) {
            target.send(ChatRequestType.VIDEO_ROOM_END_CALL_FROM_SERVER, new JSONObject().put("callId", call.id));
        }
    }

    private static void joinRoom(SignalServer.Connection conn, JSONObject request) throws Exception {
        Room room = null;
        for (Room r : ROOMS.values()) {
            if (r.token.equals(request.optString("roomToken"))) {
                room = r;
            }
        }
        if (room == null) {
            conn.reply(ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM, request, 2, new JSONObject().put("message", "Invalid room token"));
            return;
        }
        if (!room.members.contains(conn)) {
            room.members.add(conn);
        }
        JSONArray users = new JSONArray();
        for (SignalServer.Connection member : room.members) {
            users.put(new JSONObject().put("userId", member.account.id));
        }
        JSONArray tracks = new JSONArray();
        for (Endpoint track : room.tracks) {
            if (track.offer != null) {
                tracks.put(track.json());
            }
        }
        conn.reply(ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM, request, 0, new JSONObject().put("roomId", room.id)
                .put("permissionControlRoom", true).put("permissionPublish", true).put("permissionSubscribe", true)
                .put("record", false).put("users", users).put("tracks", tracks));
        for (SignalServer.Connection member : room.members) {
            if (member != conn) {
                member.send(ChatRequestType.VIDEO_ROOM_JOINED_FROM_SERVER, new JSONObject().put("roomId", room.id)
                        .put("user", new JSONObject().put("userId", conn.account.id)));
            }
        }
    }

    /** The member's tracks go with it; the others hear of both. */
    private static void leaveRoom(SignalServer.Connection conn, JSONObject request) throws Exception {
        Room room = ROOMS.get(request.optString("roomId"));
        if (room != null && room.members.remove(conn)) {
            for (Endpoint track : room.tracks) {
                if (track.conn == conn) {
                    removeTrack(room, track);
                }
            }
            for (SignalServer.Connection member : room.members) {
                member.send(ChatRequestType.VIDEO_ROOM_LEFT_FROM_SERVER, new JSONObject().put("roomId", room.id)
                        .put("user", new JSONObject().put("userId", conn.account.id)));
            }
        }
        conn.reply(ChatRequestType.VIDEO_LEFT_ROOM, request, room != null ? 0 : 2,
                new JSONObject().put("roomId", request.optString("roomId")));
    }

    private static void removeTrack(Room room, Endpoint track) throws Exception {
        room.tracks.remove(track);
        ENDPOINTS.remove(track.serverPcId);
        for (SignalServer.Connection member : room.members) {
            if (member != track.conn) {
                member.send(ChatRequestType.VIDEO_TRACK_REMOVED_FROM_SERVER, new JSONObject().put("roomId", room.id)
                        .put("track", new JSONObject().put("serverId", track.trackId)));
            }
        }
    }

    private static void publish(SignalServer.Connection conn, JSONObject request) throws Exception {
        Room room = ROOMS.get(request.optString("roomId"));
        if (room == null || !room.members.contains(conn)) {
            conn.reply(ChatRequestType.VIDEO_PUBLISH_TRACK, request, 2, new JSONObject().put("message", "Not in the room"));
            return;
        }
        int n = ids.incrementAndGet();
        Endpoint track = new Endpoint("pc-" + n, request.optString("localPcId"), room, conn, null, "track-" + n,
                request.optBoolean("audio"), request.optBoolean("video"), request.optBoolean("screen"));
        ENDPOINTS.put(track.serverPcId, track);
        room.tracks.add(track);
        conn.reply(ChatRequestType.VIDEO_PUBLISH_TRACK, request, 0, new JSONObject()
                .put("serverTrackId", track.trackId).put("roomId", room.id).put("serverPcId", track.serverPcId));
    }

    private static void unpublish(SignalServer.Connection conn, JSONObject request) throws Exception {
        Room room = ROOMS.get(request.optString("roomId"));
        Endpoint found = null;
        if (room != null) {
            for (Endpoint track : room.tracks) {
                if (track.conn == conn && track.trackId.equals(request.optString("serverTrackId"))) {
                    found = track;
                }
            }
        }
        if (found == null) {
            conn.reply(ChatRequestType.VIDEO_UNPUBLISH_TRACK, request, 2, new JSONObject().put("message", "No such track"));
            return;
        }
        removeTrack(room, found);
        conn.reply(ChatRequestType.VIDEO_UNPUBLISH_TRACK, request, 0, null);
    }

    private static void subscribe(SignalServer.Connection conn, JSONObject request) throws Exception {
        Room room = ROOMS.get(request.optString("roomId"));
        Endpoint source = null;
        if (room != null && room.members.contains(conn)) {
            for (Endpoint track : room.tracks) {
                if (track.trackId.equals(request.optString("subscribeTrackId"))) {
                    source = track;
                }
            }
        }
        if (source == null) {
            conn.reply(ChatRequestType.VIDEO_SUBSCRIBE_TRACK, request, 2, new JSONObject().put("message", "No such track"));
            return;
        }
        Endpoint sub = new Endpoint("pc-" + ids.incrementAndGet(), request.optString("localPcId"), room, conn, source,
                source.trackId, source.audio, source.video, source.screen);
        ENDPOINTS.put(sub.serverPcId, sub);
        conn.reply(ChatRequestType.VIDEO_SUBSCRIBE_TRACK, request, 0, new JSONObject()
                .put("serverTrackId", source.trackId).put("serverPcId", sub.serverPcId).put("roomId", room.id));
    }

    /**
     * A client's offer: a publisher's is answered receive-only and its track announced to the
     * room; a subscriber's is answered with the publisher's tracks, send-only.
     */
    private static void sdp(SignalServer.Connection conn, JSONObject request) throws Exception {
        Endpoint endpoint = ENDPOINTS.get(request.optString("serverPcId"));
        if (endpoint == null || endpoint.conn != conn) {
            return;
        }
        JSONObject offer = new JSONObject(request.getString("data"));
        endpoint.offer = offer.getString("sdp");
        List<String[]> sections = sections(endpoint.offer);
        StringBuilder answer = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String[] section : sections) {
            answer.append("m=").append(section[0]).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("a=ice-ufrag:stubsfu\r\n")
                    .append("a=mid:").append(section[1]).append("\r\n")
                    .append(endpoint.source == null ? "a=recvonly\r\n" : "a=sendonly\r\n");
            if (endpoint.source != null) {
                for (String[] published : sections(endpoint.source.offer)) {
                    if (published[0].equals(section[0]) && published[2] != null) {
                        answer.append(published[2]);
                    }
                }
            }
        }
        // The server's one candidate goes first, so it reaches the client before the answer is set.
        endpoint.conn.send(ChatRequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, new JSONObject()
                .put("roomId", endpoint.room.id).put("localTrackId", endpoint.localPcId)
                .put("data", new JSONObject().put("sdpMid", sections.isEmpty() ? "audio" : sections.get(0)[1])
                        .put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0").toString()));
        endpoint.conn.send(ChatRequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER, new JSONObject()
                .put("roomId", endpoint.room.id).put("localTrackId", endpoint.localPcId)
                .put("data", new JSONObject().put("type", "answer").put("sdp", answer.toString()).toString()));
        if (endpoint.source == null) {
            for (SignalServer.Connection member : endpoint.room.members) {
                if (member != conn) {
                    member.send(ChatRequestType.VIDEO_TRACK_ADDED_FROM_SERVER, new JSONObject()
                            .put("roomId", endpoint.room.id).put("track", endpoint.json()));
                }
            }
        }
    }

    /** Each m= section of an SDP: kind, mid, and its a=ssrc lines (null when it has none). */
    static List<String[]> sections(String sdp) {
        List<String[]> sections = new ArrayList<>();
        if (sdp == null) {
            return sections;
        }
        String[] current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2, line.indexOf(' '));
                current = new String[]{kind, kind, null};
                sections.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current[1] = line.substring(6);
            } else if (current != null && line.startsWith("a=ssrc:")) {
                current[2] = (current[2] == null ? "" : current[2]) + line + "\r\n";
            }
        }
        return sections;
    }
}
