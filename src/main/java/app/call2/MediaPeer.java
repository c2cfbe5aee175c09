package app.call2;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.util.SdpConstraintsUtil;
import app.call.IceCandidateMessage;
import app.call.WebRtcCall;
import app.client.ChatClient;
import app.rtc.PeerConnectionObserver;
import app.rtc.PeerFactory;
import app.rtc.SdpObserver;
import app.error.ChatError;
import app.callback.ActionCallback;

/**
 * One WebRTC connection with its local media and signalling state. Remote ICE candidates are
 * buffered until both session descriptions are set.
 */
public class MediaPeer {

    public PeerFactory factory;
    public PeerConnection peerConnection;

    public IceServerConfig resource;

    public boolean localDescriptionSet;

    public boolean remoteDescriptionSet;
    /**
     * Untyped queue; queueIceCandidate only stores IceCandidateMessage in it.
     */
    public LinkedBlockingQueue pendingCandidates;
    public boolean screenSharing;
    public String trackId;
    public String mediaId;
    public String userId;
    public String ownerId;
    public boolean audioEnabled;
    public boolean videoEnabled;
    public boolean speakerphone;
    public boolean reconnecting;
    public boolean player;

    public String localPcId;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public MediaStream mediaStream;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceHelper;
    public SurfaceViewRenderer renderer;
    public ChatClient client;

    public MediaPeer.MediaPeerListener listener;

    /**
     * Audio and video are on by default; TrackOptions fields, by contrast, default to false.
     */
    public MediaPeer() {
        this.audioEnabled = true;
        this.videoEnabled = true;
        this.speakerphone = false;
        this.reconnecting = false;
        this.pendingCandidates = new LinkedBlockingQueue<>();
    }

    /**
     * connect() passes false for a receive-only connection, and connectWithStream passes true to
     * also send mediaStream. Both paths end by creating an offer.
     */
    private void createConnection(Context context, boolean showCallingMyStateMuteView) {
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(
                WebRtcCall.toIceServers(RoomManager.pendingJoins));
        config.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // With continual gathering, candidates keep arriving after the first batch, so
        // queueIceCandidate can be called at any time.
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // TCP candidates are disabled, so only UDP candidates are gathered.
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        this.factory = PeerFactory.getInstance(context);
        this.peerConnection = factory.createPeerConnection(config,
                new PeerConnectionObserver(this));
        if (showCallingMyStateMuteView) {
            // mediaStream must already be set, or this sends no local media.
            peerConnection.addStream(mediaStream);
        }
        MediaConstraints constraints = new MediaConstraints();
        // The offer asks to receive audio and video only when the matching flag is on when this
        // runs.
        if (audioEnabled) {
            SdpConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", constraints.mandatory);
        } else {
            SdpConstraintsUtil.addConstraint("OfferToReceiveAudio", "false", constraints.mandatory);
        }
        if (videoEnabled) {
            SdpConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", constraints.mandatory);
        } else {
            SdpConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", constraints.mandatory);
        }
        peerConnection.createOffer(new SdpObserver(this, true), constraints);
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void setListener(MediaPeerListener listener) {
        this.listener = listener;
    }

    /**
     * Each resource is released once and then nulled, so a second call does nothing. The audio
     * source is always disposed, but the capturer, its texture helper and the video source only for
     * screen-sharing peers.
     */
    public void release() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (resource != null) {
            resource.release();
            resource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (screenSharing) {
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // If stopCapture is interrupted, the exception escapes unchecked, and the
                    // capturer, its helper and the video source are left undisposed.
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (surfaceHelper != null) {
                surfaceHelper.dispose();
                surfaceHelper = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
        }
    }

    public void setScreenSharing(boolean screenSharing) {
        this.screenSharing = screenSharing;
    }

    public void connect(Context context) {
        this.createConnection(context, false);
    }

    /**
     * Needs both the factory and a renderer from getRenderer. Screen-sharing peers render their
     * own videoTrack; others render the first video track of mediaStream, or nothing if there is
     * none.
     */
    public void attachRenderer(boolean isLocal) {
        if (factory != null && renderer != null) {
            if (screenSharing) {
                factory.render(videoTrack, renderer, isLocal, RoomManager.VideoScaleMode.SCALE_ASPECT_FIT);
            } else if (mediaStream != null &&
                    mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                factory.render(mediaStream.videoTracks.get(0), renderer,
                        isLocal, RoomManager.VideoScaleMode.SCALE_ASPECT_FIT);
            }
        }
    }

    /**
     * Uses the shared factory for the context, which sets up local media for this peer.
     */
    public void init(Context context, TrackOptions trackOptions) {
        factory = PeerFactory.getInstance(context);
        factory.initialize(context, this, trackOptions);
    }

    public void setClient(ChatClient client) {
        this.client = client;
    }

    public void setLocalPcId(String localPcId) {
        this.localPcId = localPcId;
    }

    public interface MediaPeerListener {
        public void onReady();

        public void onStateChanged(IceState iceState);
    }

    public enum IceState {
        CONNECTED(0), DISCONNECTED(1);

        IceState(int value) {
        }
    }

    public void connectWithStream(Context context) {
        this.createConnection(context, true);
    }

    public void setLocalDescription(SessionDescription description, SdpObserver sdpObserver) {
        // peerConnection must exist; the localDescriptionSet flag is tracked separately through
        // setLocalDescriptionSet.
        peerConnection.setLocalDescription(sdpObserver, description);
    }

    public static class TrackOptions {
        public TrackConstraints constraints;

        public boolean audio;
        public boolean video;
        public boolean screen;
        public TrackOptions() {

        }
        public TrackConstraints getConstraints() {
            return constraints;
        }

        public void setAudio(boolean audio) {
            this.audio = audio;
        }

        public boolean isAudio() {
            return audio;
        }

        public boolean isVideo() {
            return this.video;
        }

        public void setVideo(boolean b) {
            this.video = b;
        }

        public boolean isScreen() {
            return this.screen;
        }

        public void setScreen(boolean b) {
                this.screen = b;
        }
    }

    /**
     * Works only when the capturer is a camera; otherwise the callback is never called. Errors are
     * reported with code -1, and a null callback is allowed.
     */
    public void switchCamera2(ActionCallback callback) {
        if (this.videoCapturer != null) {
            if (this.videoCapturer instanceof CameraVideoCapturer) {
                CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) this.videoCapturer;
                cameraVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean b) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onCameraSwitchError(String s) {
                        if (callback != null) {
                            callback.onError(new ChatError(-1, s));
                        }
                    }
                });
            }
        }
    }

    public String getTrackId() {
        return trackId;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isSpeakerphone() {
        return speakerphone;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public MediaPeer.MediaPeerListener getListener() {
        return listener;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    public String getLocalPcId() {
        return localPcId;
    }

    public void setLocalDescriptionSet(boolean localDescriptionSet) {
        this.localDescriptionSet = localDescriptionSet;
    }

    public void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }

    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void setRemoteDescription(SessionDescription description, SdpObserver sdpObserver) {
        peerConnection.setRemoteDescription(sdpObserver, description);
    }

    public void setRemoteDescriptionSet(boolean remoteDescriptionSet) {
        this.remoteDescriptionSet = remoteDescriptionSet;
    }

    /**
     * Applies the candidate directly, skipping the queue; peerConnection must not be null.
     */
    public synchronized void addIceCandidate(IceCandidateMessage iceCandidateMessage) {
        IceCandidate iceCandidate = new IceCandidate(iceCandidateMessage.sdpMid,
                iceCandidateMessage.sdpMLineIndex, iceCandidateMessage.sdp);
        peerConnection.addIceCandidate(iceCandidate);
    }

    // Candidates are held back until both local and remote descriptions are set.
    public synchronized void queueIceCandidate(IceCandidateMessage iceCandidateMessage) {
        if (localDescriptionSet && remoteDescriptionSet) {
            // Older candidates are applied first, in arrival order, before the new one. SdpObserver
            // also flushes the queue when the second description is set.
            while (!pendingCandidates.isEmpty()) {
                IceCandidateMessage candidate = (IceCandidateMessage) pendingCandidates.poll();
                this.addIceCandidate(candidate);
            }
            this.addIceCandidate(iceCandidateMessage);
        } else {
            pendingCandidates.add(iceCandidateMessage);
        }
    }

    public boolean isScreenSharing() {
        return screenSharing;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setPlayer(boolean player) {
        this.player = player;
    }

    public void setSpeakerphone(boolean speakerphone) {
        this.speakerphone = speakerphone;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public String getMediaId() {
        return mediaId;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    /**
     * Created lazily once; later calls return the same renderer and ignore the context.
     */
    public SurfaceViewRenderer getRenderer(Context context) {
        if (renderer == null) {
            renderer = new SurfaceViewRenderer(context);
        }
        return this.renderer;
    }

    public String getUserId() {
        return userId;
    }

    public LinkedBlockingQueue getPendingCandidates() {
        return pendingCandidates;
    }

    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    public void setSurfaceHelper(SurfaceTextureHelper surfaceHelper) {
        this.surfaceHelper = surfaceHelper;
    }

    public ChatClient getClient() {
        return client;
    }

    /**
     * Does nothing until a video track is set.
     */
    public void setVideoTrackEnabled(boolean enabled) {
        if (videoTrack != null) {
            videoTrack.setEnabled(enabled);
        }
    }

    /**
     * Inverted: mute true disables the track. Does nothing without an audio track.
     */
    public void setAudioMuted(boolean mute) {
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
        }
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

}
