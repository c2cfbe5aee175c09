package app.rtc;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.call.WebRtcCall;
import app.call2.MediaPeer;
import app.call2.RoomManager;
import app.call2.TrackConstraints;
import app.webrtc.WebRtcFactory;

/**
 * The WebRTC factory shared by the room tracks: it builds local media for a peer, creates
 * connections and attaches video tracks to renderers. release() drops it; the next getInstance
 * builds a new one.
 */
public class PeerFactory {

    private static PeerFactory instance;

    private final PeerConnectionFactory factory;
    private final EglBase eglBase;
    private final Set<SurfaceViewRenderer> initializedRenderers = new HashSet<>();

    private PeerFactory(Context context) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(context.getApplicationContext()).createInitializationOptions());
        eglBase = WebRtcFactory.getEglBase();
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, false))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
    }

    public static synchronized PeerFactory getInstance(Context context) {
        if (instance == null) {
            instance = new PeerFactory(context);
        }
        return instance;
    }

    public synchronized void release() {
        if (instance == this) {
            instance = null;
        }
        factory.dispose();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return factory.createPeerConnection(config, observer);
    }

    /**
     * Creates the peer's local stream: audio when the peer has audio on, camera video when it has
     * video on, captured at the options' size or 1280x720 at 30 fps.
     */
    public void initialize(Context context, MediaPeer peer, MediaPeer.TrackOptions options) {
        long now = System.currentTimeMillis();
        MediaStream stream = factory.createLocalMediaStream("ARDAMS" + now);
        if (peer.isAudioEnabled()) {
            AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
            AudioTrack audioTrack = factory.createAudioTrack("ARDAMSa0" + now, audioSource);
            audioTrack.setEnabled(true);
            stream.addTrack(audioTrack);
            peer.setAudioSource(audioSource);
            peer.setAudioTrack(audioTrack);
        }
        if (peer.isVideoEnabled()) {
            VideoCapturer capturer = WebRtcCall.createCapturer(context);
            if (capturer != null) {
                SurfaceTextureHelper helper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                VideoSource videoSource = factory.createVideoSource(capturer.isScreencast());
                capturer.initialize(helper, context, videoSource.getCapturerObserver());
                TrackConstraints constraints = options != null ? options.getConstraints() : null;
                if (constraints != null) {
                    capturer.startCapture(constraints.getWidth(), constraints.getHeight(), constraints.getFps());
                } else {
                    capturer.startCapture(1280, 720, 30);
                }
                VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0" + now, videoSource);
                videoTrack.setEnabled(true);
                stream.addTrack(videoTrack);
                peer.setVideoCapturer(capturer);
                peer.setSurfaceHelper(helper);
                peer.setVideoSource(videoSource);
                peer.setVideoTrack(videoTrack);
            }
        }
        peer.setMediaStream(stream);
    }

    /**
     * Local video is mirrored. A renderer is initialised once, on its first track.
     */
    public void render(VideoTrack track, SurfaceViewRenderer renderer, boolean isLocal, RoomManager.VideoScaleMode scaleMode) {
        if (track == null) {
            return;
        }
        synchronized (initializedRenderers) {
            if (initializedRenderers.add(renderer)) {
                renderer.init(eglBase.getEglBaseContext(), null);
            }
        }
        renderer.setMirror(isLocal);
        renderer.setScalingType(RendererCommon.ScalingType.valueOf(scaleMode.name()));
        track.addSink(renderer);
    }
}
