/*
 * Carries one room call from setup to teardown. An outgoing call registers itself in
 * client.getMediaStates under a fresh request id and posts VIDEO_ROOM_MAKE_CALL. An incoming call
 * already has its callId and reports 180, 200 or 486 through sendState. Other code fills in the
 * room, the local peer and the remote tracks through setRoom, setPeer and addTrack. The mute,
 * camera, renderer and stats methods act on those tracks and do nothing before they exist. hangUp
 * and rejectCall both finish in release, which drops the call from client.getUserStates, disposes
 * the room and tells the listener onCallEnded.
 */
package app.call3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SurfaceViewRenderer;

import app.call2.MediaPeer;
import app.call2.RoomManager;
import app.call2.RoomSession;
import app.callback.ActionCallback;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;
import app.sdk.request.RequestRegistry;
import app.sdk.request.RequestUtils;

/**
 * A video call made through a room: the caller asks the server for a room and a token, both sides
 * join that room, publish their local track and subscribe to the other's.
 */
public class Call {

    /**
     * Codes match CallSession.CallState, so broadcasts carrying either compare equal.
     */
    public enum CallPhase {
        CALLING(0), RINGING(1), ANSWERED(2), BUSY(3), ENDED(4);

        private final short code;

        CallPhase(int code) {
            this.code = (short) code;
        }

        public short getCode() {
            return code;
        }
    }

    /**
     * Codes match CallSession.ConnectionState.
     */
    public enum IceConnectionState {
        CONNECTED(0), DISCONNECTED(1);

        private final short code;

        IceConnectionState(int code) {
            this.code = (short) code;
        }

        public short getCode() {
            return code;
        }
    }

    /**
     * Byte counters of the call's media at one moment; timestamp in milliseconds.
     */
    public static class MediaStats {
        public double timestamp;
        public long audioBytes;
        public long videoBytes;
    }

    public interface StatsListener {
        void onStats(MediaStats stats);
    }

    public interface CallListener {
        void onCallStateChanged(Call call, CallPhase phase, String reason, int code, String codeReason);

        /**
         * The call was answered, rejected or ended on another device of this user.
         */
        void onCallPhaseChanged(Call call, CallPhase phase, String description);

        void onConnectionChanged(Call call, IceConnectionState state);

        void onStreamAdded(Call call);

        void onSignal(Call call, JSONObject data);

        void onError(Call call, int code, String message);

        default void onLocalStream(Call call) {
        }

        default void onCallEnded(Call call) {
        }
    }

    private final ChatClient client;
    /**
     * Null for an outgoing call until setCallId; an incoming call gets it at construction. hangUp
     * only sends an end request, and release only unregisters, when it is set.
     */
    private String callId;
    private final String from;
    private final String to;
    private String fromAlias;
    private String toAlias;
    private String roomId;
    private String roomToken;
    private String customData;
    private boolean videoCall;
    private boolean answeredElsewhere;
    /**
     * True only through the four-argument constructor. hangUp reads it together with phase to
     * choose between rejecting and ending.
     */
    private boolean incoming;
    private int statusCode;
    /**
     * Starts at CALLING. It changes through answer, hangUp and setPhase, which the server's state
     * handler calls.
     */
    private CallPhase phase = CallPhase.CALLING;
    private CallListener listener;
    private MediaPeer peer;
    private RoomSession room;
    /**
     * Kept in arrival order; the first entry is the one the remote renderer methods use.
     */
    private final List<MediaPeer> remoteTracks = new ArrayList<>();

    public Call(ChatClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
    }

    public Call(ChatClient client, String callId, String from, String to) {
        this(client, from, to);
        this.callId = callId;
        this.incoming = true;
    }

    /**
     * Asks the server for a room; CallStartHandler2 joins it when the reply comes.
     */
    public void makeCall() {
        int requestId;
        synchronized (RequestRegistry.lock) {
            // The shared counter is advanced under its lock, so concurrent requests never share an
            // id. The call is stored under that id so the reply can be matched back to it.
            requestId = ++RequestRegistry.requestCounter;
        }
        client.getMediaStates().put(requestId, this);
        ChatRequest request = new ChatRequest(ChatRequestType.VIDEO_ROOM_MAKE_CALL);
        request.put("requestId", requestId);
        request.put("from", from);
        request.put("to", to);
        request.put("video", videoCall);
        request.put("customData", customData);
        if (client.getEventBus() != null) {
            client.getEventBus().post(request);
        }
    }

    public void ringCall(ActionCallback callback) {
        sendState(180, callback);
    }

    /**
     * Tells the caller, then joins the room.
     */
    public void answer() {
        // ANSWERED is set before anything else, so a later hangUp ends the call with an end
        // request instead of rejecting it with 486.
        phase = CallPhase.ANSWERED;
        sendState(200, null);
        RoomManager.joinCall(client, this);
    }

    public void rejectCall() {
        sendState(486, null);
        // 486 goes out while the call is still registered; release then unregisters it and
        // disposes the room.
        release();
    }

    public void hangUp() {
        // An unanswered incoming call is rejected (486), as CallSession.hangUp does; any other is ended.
        if (incoming && phase != CallPhase.ANSWERED) {
            sendState(486, null);
        } else if (callId != null) {
            RequestUtils.sendVideoRoomEndCall(client, callId);
        }
        // ENDED is set before release, so onCallEnded sees the final phase.
        phase = CallPhase.ENDED;
        if (room != null) {
            // The room is left with a callback that ignores success; release then disposes it and
            // clears the reference.
            room.leaveRoom(false, new ActionCallback() {
                @Override
                public void onSuccess() {
                }
            });
        }
        release();
    }

    private void sendState(int code, ActionCallback callback) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        // The request id advances whether or not a callback is given; only a given callback is
        // registered for the reply.
        if (callback != null) {
            RequestRegistry.callbacks.put(requestId, callback);
        }
        RequestUtils.sendVideoRoomCallState(client, requestId, callId, code);
    }

    /**
     * Releases the room's tracks and forgets the call.
     */
    public void release() {
        if (callId != null) {
            client.getUserStates().remove(callId);
        }
        RoomManager.disposeRoom(room);
        room = null;
        // The remote tracks are cleared and room nulled before the listener runs, so onCallEnded
        // finds no renderers to reattach.
        remoteTracks.clear();
        if (listener != null) {
            listener.onCallEnded(this);
        }
    }

    public void setMicMuted(boolean mute) {
        if (peer != null) {
            peer.setAudioMuted(mute);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        if (peer != null) {
            peer.setVideoTrackEnabled(enabled);
        }
    }

    public void switchCamera(ActionCallback callback) {
        if (peer != null) {
            peer.switchCamera2(callback);
        }
    }

    public SurfaceViewRenderer getLocalRenderer() {
        return peer == null ? null : peer.getRenderer(client.getContext());
    }

    /**
     * The first remote track's renderer, or null before one is added.
     */
    public SurfaceViewRenderer getRemoteRenderer() {
        return remoteTracks.isEmpty() ? null : remoteTracks.get(0).getRenderer(client.getContext());
    }

    /**
     * Shows the local video; overlay puts it above the remote view.
     */
    public void setLocalVisible(boolean overlay) {
        if (peer != null) {
            // The overlay flag is applied to the renderer before attachRenderer is called.
            peer.getRenderer(client.getContext()).setZOrderMediaOverlay(overlay);
            peer.attachRenderer(true);
        }
    }

    public void setRemoteVisible(boolean overlay) {
        if (!remoteTracks.isEmpty()) {
            MediaPeer track = remoteTracks.get(0);
            track.getRenderer(client.getContext()).setZOrderMediaOverlay(overlay);
            track.attachRenderer(false);
        }
    }

    /**
     * Counts bytes sent by the local track and received on the remote ones.
     */
    public void requestStats(final StatsListener statsListener) {
        // The list is a copy of the remote tracks plus the local one, so tracks added while
        // reports arrive don't shift the indices being walked.
        final List<MediaPeer> peers = new ArrayList<>(remoteTracks);
        if (peer != null) {
            peers.add(peer);
        }
        final MediaStats stats = new MediaStats();
        // Stamped when the request starts, not when the last report arrives.
        stats.timestamp = System.currentTimeMillis();
        collectStats(peers, 0, stats, statsListener);
    }

    /**
     * Visits the peers one at a time: each getStats callback recurses to the next index, so the
     * single MediaStats is never updated by two reports at once. onStats fires once, after the
     * last peer. Peers without a connection are skipped without a request.
     */
    private void collectStats(final List<MediaPeer> peers, final int index, final MediaStats stats,
                              final StatsListener statsListener) {
        if (index >= peers.size()) {
            statsListener.onStats(stats);
            return;
        }
        if (peers.get(index).getPeerConnection() == null) {
            collectStats(peers, index + 1, stats, statsListener);
            return;
        }
        peers.get(index).getPeerConnection().getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport report) {
                for (RTCStats s : report.getStatsMap().values()) {
                    // An outbound-rtp entry adds its bytesSent; an inbound-rtp entry adds its
                    // bytesReceived; entries of other types or with non-numeric values add
                    // nothing. Kind "video" counts toward videoBytes, and any other kind,
                    // including none, toward audioBytes. For example, outbound video with 1200
                    // bytes sent plus inbound audio with 300 received gives videoBytes 1200 and
                    // audioBytes 300.
                    Object bytes = s.getMembers().get("outbound-rtp".equals(s.getType()) ? "bytesSent" : "bytesReceived");
                    if (bytes instanceof Number && ("outbound-rtp".equals(s.getType()) || "inbound-rtp".equals(s.getType()))) {
                        if ("video".equals(s.getMembers().get("kind"))) {
                            stats.videoBytes += ((Number) bytes).longValue();
                        } else {
                            stats.audioBytes += ((Number) bytes).longValue();
                        }
                    }
                }
                // onStats therefore runs on whichever thread delivered the last report, or on the
                // caller's thread when no peer has a connection.
                collectStats(peers, index + 1, stats, statsListener);
            }
        });
    }

    public void addTrack(MediaPeer track) {
        remoteTracks.add(track);
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getFromNumber() {
        return from;
    }

    public String getCallerName() {
        return fromAlias;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomToken() {
        return roomToken;
    }

    public void setRoomToken(String roomToken) {
        this.roomToken = roomToken;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public CallPhase getPhase() {
        return phase;
    }

    public void setPhase(CallPhase phase) {
        this.phase = phase;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setAnsweredElsewhere(boolean answeredElsewhere) {
        this.answeredElsewhere = answeredElsewhere;
    }

    public CallListener getListener() {
        return listener;
    }

    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    public void setPeer(MediaPeer peer) {
        this.peer = peer;
    }

    public void setRoom(RoomSession room) {
        this.room = room;
    }

    public RoomSession getRoomSession() {
        return room;
    }
}
