/*
 * Client-side state of one room: peers keyed by local connection id, registries keyed by track id,
 * and the methods that build leave, publish and subscribe requests. Each request takes a fresh id
 * from RequestRegistry's shared counter, registers the caller's callback under it, and is posted
 * on the client's event bus if one exists. publishTrack also records the local peer in the track
 * map, and getRemoteTracks later filters that map by the screen-sharing flag.
 */
package app.call2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.client.ChatClient;
import app.sdk.request.RequestRegistry;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;
import app.callback.ActionCallback;
import app.callback.RoomListener;

public class RoomSession {

    /**
     * Shared by all sessions in the process.
     */
    private static final AtomicInteger localPcCounter = new AtomicInteger();

    public ConcurrentHashMap<String, MediaPeerRegistry> registries;
    /**
     * Keyed by each peer's local connection id; disposeRoom releases and clears these peers.
     */
    public ConcurrentHashMap<String, MediaPeer> tracks;
    public ChatClient client;
    public String roomId;
    public RoomListener listener;

    public RoomSession(ChatClient client) {
        this.registries = new ConcurrentHashMap<>();
        this.tracks = new ConcurrentHashMap<>();
        this.client = client;
        RoomState initialState = RoomState.DISCONNECTED;
    }

    public void setAutoReconnect(boolean autoReconnect) {

    }

    public void setScaleMode(RoomOptions options) {

    }

    public void setState(RoomState roomState) {

    }

    public MediaPeerRegistry getRegistry(String localTrackId) {
        return registries.get(localTrackId);
    }

    //ChatRequestType.VIDEO_LEFT_ROOM
    public void leaveRoom(boolean feedLeaveRoom, final ActionCallback actionCallback) {
        int requestId = -1;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.callbacks.put(requestId, actionCallback);

        ChatClient chatClient = client;
        String roomId = this.roomId;

        ChatRequest request = new ChatRequest(ChatRequestType.VIDEO_LEFT_ROOM);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("allMilatroClient", feedLeaveRoom);
        // Without an event bus nothing is sent, and the callback registered above is removed from
        // the map.
        if (chatClient.getEventBus() != null) {
            chatClient.getEventBus().post(request);
        } else {
            RequestRegistry.callbacks.remove(requestId);
        }
    }

    //ChatRequestType.VIDEO_PUBLISH_TRACK
    public void publishTrack(MediaPeer localTrack, final ActionCallback actionCallback) {
        localTrack.setClient(client);
        // Device id plus current milliseconds plus a counter, e.g. device "d1" at 1234 ms gives
        // "d1-1234-1". The counter keeps publishes in the same millisecond apart in tracks.
        String localPcId = client.getDeviceId() + "-" + System.currentTimeMillis() + "-" + localPcCounter.incrementAndGet();
        localTrack.setLocalPcId(localPcId);

        int requestId = -1;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.callbacks.put(requestId, actionCallback);
        // The track is also filed under the request id in the client's media peers.
        client.getMediaPeers().put(requestId, localTrack);
        tracks.put(localPcId, localTrack);

        ChatClient chatClient = client;
        String roomId = this.roomId;

        ChatRequest request = new ChatRequest(ChatRequestType.VIDEO_PUBLISH_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("localPcId", localTrack.getLocalPcId());
        // The payload flags audio, video and screen come from the peer's audioEnabled,
        // videoEnabled and speakerphone fields respectively.
        request.put("audio", localTrack.isAudioEnabled());
        request.put("video", localTrack.isVideoEnabled());
        request.put("screen", localTrack.isSpeakerphone());
        if (chatClient.getEventBus() != null) {
            chatClient.getEventBus().post(request);
        }

    }

    public void setListener(RoomListener listener) {
        this.listener = listener;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * With null options, audio defaults to on and both screen and video to off. The options are
     * stored on the peer, screen as videoEnabled and video as speakerphone, and createConnection
     * later reads them for its receive constraints. The request itself carries only the track id
     * and the local connection id.
     */
    public void subscribeTrack(MediaPeer mediaPeer, MediaPeer.TrackOptions options, final ActionCallback actionCallback) {
        boolean audio = true;
        boolean screen = false;
        boolean video = false;
        if (options != null) {
            audio = options.isAudio();
            screen = options.isScreen();
            video = options.isVideo();
        }
        mediaPeer.setAudioEnabled(audio);
        mediaPeer.setVideoEnabled(screen);
        mediaPeer.setSpeakerphone(video);
        // The id is device id, track id and current milliseconds, for example d1-t7-1234; unlike
        // publishTrack, no counter is appended.
        mediaPeer.setLocalPcId(client.getDeviceId() + "-" + mediaPeer.getTrackId() + "-" + System.currentTimeMillis());

        int requestId = -1;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.callbacks.put(requestId, actionCallback);

        ChatClient chatClient = client;
        String roomId = this.roomId;
        ChatRequest request = new ChatRequest(ChatRequestType.VIDEO_SUBSCRIBE_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("subscribeTrackId", mediaPeer.getTrackId());
        request.put("localPcId", mediaPeer.getLocalPcId());
        if (chatClient.getEventBus() != null) {
            chatClient.getEventBus().post(request);
        }
    }

    public ConcurrentHashMap<String, MediaPeer> getTracks() {
        return this.tracks;
    }

    public ChatClient getClient() {
        return this.client;
    }

    /**
     * A snapshot copy, so callers may change the list without touching the map.
     */
    public List<MediaPeer> getTrackList() {
        return new ArrayList<>(tracks.values());
    }

    /**
     * Walks backwards so removing index i never shifts entries not yet checked. For example, [A
     * screen, B, C screen] drops C, keeps B, drops A and returns [B].
     */
    public List<MediaPeer> getRemoteTracks() {
        List<MediaPeer> list = getTrackList();
        if (list.size() > 0) {
            for (int i = list.size() - 1; i >= 0; i--) {
                MediaPeer peer = list.get(i);
                if (peer.isScreenSharing()) {
                    list.remove(i);
                }
            }
        }
        return list;
    }

    public RoomListener getListener() {
        return listener;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, MediaPeerRegistry> getRegistries() {
        return registries;
    }

    public enum RoomState {CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED}

}
