/*
 * Static helpers that create the local media peer, join a room over the client's event bus and
 * tear a room down. joinCall ties them together: it builds a peer whose flags follow the call
 * type, gives it to the call, and joins with a JoinCallback. When the room reports ready, that
 * callback publishes the local peer and subscribes to the room's remote peers. Tracks added later
 * are subscribed only once the call is answered. Each peer's listener events are moved onto the
 * client scheduler before the call and its listener are updated.
 */
package app.call2;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.call.LabeledValue;
import app.call3.Call;
import app.client.ChatClient;
import app.sdk.request.RequestRegistry;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;
import app.rtc.PeerFactory;
import app.error.ChatError;
import app.callback.ActionCallback;
import app.callback.RoomListener;

public class RoomManager {

    /**
     * Read by MediaPeer when it builds the ICE server list for a new connection.
     */
    public static LinkedList<LabeledValue> pendingJoins = new LinkedList<>();

    /**
     * Works on a copy of the track values, releases each peer, empties the map and then releases
     * the shared PeerFactory for the client's context. A null room is ignored, and registries are
     * left untouched.
     */
    public static void disposeRoom(RoomSession room) {
        if (room != null) {
            ConcurrentHashMap<String, MediaPeer> tracks = room.getTracks();
            List<MediaPeer> list = new ArrayList(tracks.values());
            for (int i = 0; i < list.size(); i++) {
                MediaPeer t = list.get(i);
                t.release();
            }
            tracks.clear();

            ChatClient client = room.getClient();
            PeerFactory.getInstance(client.getContext()).release();
        }
    }

    /**
     * Request ids come from the shared counter, incremented under its lock, so a counter at 4
     * yields 5. The room is filed in ChatClient.clientsById under that id. It is returned in
     * CONNECTING state even when no event bus exists and nothing is posted.
     */
    public static RoomSession joinRoom(ChatClient client, String roomToken, RoomListener roomListener) {
        RoomSession room = new RoomSession(client);
        room.setListener(roomListener);
        room.setState(RoomSession.RoomState.CONNECTING);
        int requestId = -1;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        ChatClient.clientsById.put(requestId, room);

        ChatRequest request = new ChatRequest(ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM);
        request.put("requestId", requestId);
        request.put("roomToken", roomToken);
        if (client.getEventBus() != null) {
            client.getEventBus().post(request);
        }
        return room;
    }

    /**
     * Flags are copied as audio to audioEnabled, screen to videoEnabled and video to speakerphone.
     * With null options the constructor defaults stay, and init still receives null. Each peer
     * made here is marked screen sharing, which keeps it out of RoomSession.getRemoteTracks.
     */
    public static MediaPeer createPeer(Context context, MediaPeer.TrackOptions trackOptions) {
        MediaPeer peer = new MediaPeer();
        peer.setScreenSharing(true);
        if (trackOptions != null) {
            peer.setAudioEnabled(trackOptions.isAudio());
            peer.setVideoEnabled(trackOptions.isScreen());
            peer.setSpeakerphone(trackOptions.isVideo());
        }
        peer.init(context, trackOptions);
        return peer;
    }

    /**
     * Room listener for one call. It holds the client, the local peer, the call and the call's
     * listener (which may be null) for the runnables nested below.
     */
    static final class JoinCallback implements RoomListener {

        final ChatClient client;

        final MediaPeer peer;

        final Call.CallListener listener;

        final Call call;

        JoinCallback(ChatClient client, MediaPeer peer, Call.CallListener listener, Call call) {
            this.client = client;
            this.peer = peer;
            this.listener = listener;
            this.call = call;
        }

        @Override
        public void onRoomJoined(RoomSession roomSession, MediaPeerRegistry registry) {
        }

        @Override
        public void onRoomLeft(RoomSession roomSession, MediaPeerRegistry registry) {
        }

        @Override
        public void onRoomReady(RoomSession room) {
            // Publishing and subscribing run on the client scheduler rather than on the thread
            // that reported readiness.
            client.getScheduler().execute(new SubscribeRunnable(this, room));
        }

        static class SubscribeRunnable implements Runnable {
            final JoinCallback joinCallback;

            final RoomSession room;

            SubscribeRunnable(JoinCallback joinCallback, RoomSession room) {
                this.joinCallback = joinCallback;
                this.room = room;
            }

            @Override
            public void run() {
                // The local peer is published first; a publish error reaches the call listener
                // through PublishCallback.
                room.publishTrack(joinCallback.peer, new PublishCallback(this));

                // Each remaining peer is subscribed with audio and screen taken from its own
                // audioEnabled and videoEnabled, and with video left false. subscribeTrack
                // therefore keeps those two flags and sets speakerphone false. The listener is
                // attached before subscribing so the peer already has it when events arrive.
                List<MediaPeer> remoteTracks = room.getRemoteTracks();
                for (int i = 0; i < remoteTracks.size(); i++) {
                    MediaPeer peer = remoteTracks.get(i);
                    peer.setListener(new SubscribeListener(this, peer));

                    MediaPeer.TrackOptions options = new MediaPeer.TrackOptions();
                    options.setAudio(peer.isAudioEnabled());
                    options.setScreen(peer.isVideoEnabled());
                    room.subscribeTrack(peer, options, new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }
                    });
                }
            }

            static class PublishCallback implements ActionCallback {
                final SubscribeRunnable subscribeRunnable;

                PublishCallback(SubscribeRunnable subscribeRunnable) {
                    this.subscribeRunnable = subscribeRunnable;
                }

                @Override
                public void onSuccess() {

                }

                /**
                 * Reports the failure to the call listener with code -1 and a fixed message;
                 * success needs no action.
                 */
                @Override
                public void onError(ChatError chatError) {
                    JoinCallback joinCallback = subscribeRunnable.joinCallback;
                    if (joinCallback.listener != null) {
                        joinCallback.listener.onError(joinCallback.call, -1, "Can not publish the local video track");
                    }
                }
            }

            /**
             * Forwards one subscribed peer's events onto the client scheduler.
             */
            static class SubscribeListener implements MediaPeer.MediaPeerListener {
                final SubscribeRunnable subscribeRunnable;

                final MediaPeer peer;

                SubscribeListener(SubscribeRunnable subscribeRunnable, MediaPeer peer) {
                    this.subscribeRunnable = subscribeRunnable;
                    this.peer = peer;
                }

                @Override
                public void onReady() {
                    JoinCallback joinCallback = subscribeRunnable.joinCallback;
                    joinCallback.client.getScheduler().execute(new TrackAddedRunnable(this));
                }

                @Override
                public void onStateChanged(MediaPeer.IceState iceState) {
                    JoinCallback joinCallback = subscribeRunnable.joinCallback;
                    joinCallback.client.getScheduler().execute(new TrackStateRunnable(this, iceState));
                }

                static class TrackAddedRunnable implements Runnable {
                    final SubscribeListener subscribeListener;

                    TrackAddedRunnable(SubscribeListener subscribeListener) {
                        this.subscribeListener = subscribeListener;
                    }

                    /**
                     * The track is added to the call first, then onStreamAdded fires if a listener
                     * exists.
                     */
                    @Override
                    public void run() {
                        JoinCallback joinCallback = subscribeListener.subscribeRunnable.joinCallback;
                        joinCallback.call.addTrack(subscribeListener.peer);
                        if (joinCallback.listener != null) {
                            joinCallback.listener.onStreamAdded(joinCallback.call);
                        }
                    }
                }

                static class TrackStateRunnable implements Runnable {
                    final SubscribeListener subscribeListener;

                    final MediaPeer.IceState state;

                    TrackStateRunnable(SubscribeListener subscribeListener, MediaPeer.IceState state) {
                        this.subscribeListener = subscribeListener;
                        this.state = state;
                    }

                    @Override
                    public void run() {
                        JoinCallback joinCallback = subscribeListener.subscribeRunnable.joinCallback;
                        if (joinCallback.listener != null) {
                            // Any state other than CONNECTED maps to the call's disconnected
                            // state.
                            Call.IceConnectionState iceState = state == MediaPeer.IceState.CONNECTED
                                    ? Call.IceConnectionState.CONNECTED : Call.IceConnectionState.DISCONNECTED;
                            joinCallback.listener.onConnectionChanged(joinCallback.call, iceState);
                        }
                    }
                }
            }
        }

        /**
         * Tracks announced after joining are handled on the client scheduler.
         */
        @Override
        public void onTrackAdded(RoomSession room, MediaPeer peer) {
            client.getScheduler().execute(new AnswerRunnable(this, peer, room));
        }

        static class AnswerRunnable implements Runnable {
            final JoinCallback joinCallback;

            final MediaPeer peer;

            final RoomSession room;

            AnswerRunnable(JoinCallback joinCallback, MediaPeer peer, RoomSession room) {
                this.joinCallback = joinCallback;
                this.peer = peer;
                this.room = room;
            }

            @Override
            public void run() {
                // Only an answered call subscribes. A track added in any other phase is neither
                // subscribed nor given a listener.
                if (joinCallback.call.getPhase() == Call.CallPhase.ANSWERED) {
                    peer.setListener(new PeerListener(this));
                    MediaPeer.TrackOptions options = new MediaPeer.TrackOptions();
                    options.setAudio(peer.isAudioEnabled());
                    options.setScreen(peer.isVideoEnabled());

                    room.subscribeTrack(peer, options, new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }
                    });
                }
            }

            /**
             * Same forwarding as SubscribeListener, except that the peer comes from the
             * AnswerRunnable.
             */
            static class PeerListener implements MediaPeer.MediaPeerListener {
                final AnswerRunnable answerRunnable;

                PeerListener(AnswerRunnable answerRunnable) {
                    this.answerRunnable = answerRunnable;
                }

                @Override
                public void onReady() {
                    JoinCallback joinCallback = answerRunnable.joinCallback;
                    joinCallback.client.getScheduler().execute(new PeerAddedRunnable(this));
                }

                @Override
                public void onStateChanged(MediaPeer.IceState iceState) {
                    JoinCallback joinCallback = answerRunnable.joinCallback;
                    joinCallback.client.getScheduler().execute(new PeerStateRunnable(this, iceState));
                }

                static class PeerAddedRunnable implements Runnable {
                    final PeerListener peerListener;
                    PeerAddedRunnable(PeerListener peerListener) {
                        this.peerListener = peerListener;
                    }

                    @Override
                    public void run() {
                        AnswerRunnable answerRunnable = peerListener.answerRunnable;
                        JoinCallback joinCallback = answerRunnable.joinCallback;
                        joinCallback.call.addTrack(answerRunnable.peer);
                        if (joinCallback.listener != null) {
                            joinCallback.listener.onStreamAdded(joinCallback.call);
                        }
                    }
                }

                static class PeerStateRunnable implements Runnable {
                    final PeerListener peerListener;

                    final MediaPeer.IceState state;

                    PeerStateRunnable(PeerListener peerListener, MediaPeer.IceState state) {
                        this.peerListener = peerListener;
                        this.state = state;
                    }

                    @Override
                    public void run() {
                        JoinCallback joinCallback = peerListener.answerRunnable.joinCallback;
                        if (joinCallback.listener != null) {
                            Call.IceConnectionState iceState = state == MediaPeer.IceState.CONNECTED
                                    ? Call.IceConnectionState.CONNECTED : Call.IceConnectionState.DISCONNECTED;
                            joinCallback.listener.onConnectionChanged(joinCallback.call, iceState);
                        }
                    }
                }
            }
        }

        @Override
        public void onTrackRemoved(RoomSession roomSession, MediaPeer mediaPeer) {
        }

        @Override
        public void onRoomMessage(RoomSession roomSession, JSONObject json, MediaPeerRegistry registry) {
        }

        @Override
        public void onRoomError(RoomSession roomSession, ChatError chatError) {
        }

        @Override
        public void onRoomClosed(RoomSession roomSession) {
        }
    }

    /**
     * MediaPeer.attachRenderer uses SCALE_ASPECT_FIT.
     */
    public enum VideoScaleMode {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    /**
     * Traced through createPeer and publishTrack, a voice call sends audio true, video false and
     * screen false, while a video call sends video true. onLocalStream fires before the join
     * request, and only for video calls. The room is set on the call after joinRoom returns.
     */
    public static void joinCall(ChatClient client, final Call call) {
        MediaPeer.TrackOptions options = new MediaPeer.TrackOptions();
        options.setAudio(true);
        options.setScreen(call.isVideoCall());
        options.setVideo(false);
        Context context = client.getContext();
        final MediaPeer mediaPeer = createPeer(context, options);
        call.setPeer(mediaPeer);

        Call.CallListener listener = call.getListener();
        if (listener != null && call.isVideoCall()) {
            listener.onLocalStream(call);
        }
        RoomSession room = joinRoom(client, call.getRoomToken(), new JoinCallback(client, mediaPeer, listener, call));
        call.setRoom(room);
    }

}
