package app.call;

import app.call3.CallSession;
import app.util.SdpConstraintsUtil;
import app.webrtc.WebRtcFactory;

import android.content.Context;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One call's peer connection and local media. The static fields are shared by every instance: each
 * start overwrites them, and release(true) disposes them for all instances.
 */
public class WebRtcCall {
    public boolean started = false;
    public CallSession callHost;
    public LinkedList<LabeledValue> turnServers;
    public Context context;
    public SessionDescription sessionDescription;
    public boolean stopping = false;
    public static EglBase sharedEglBase;
    public static EglBase.Context eglContext;
    public static ScheduledExecutorService executor;
    public static PeerConnectionFactory peerConnectionFactory;
    public PeerConnection peerConnection;
    public static VideoCapturer videoCapturer;
    public VideoTrack videoTrack;
    public AudioTrack audioTrack;
    public static VideoSource videoSource;
    public static AudioSource audioSource;
    public MediaStream localStream;
    public MediaConstraints mediaConstraints;
    public SurfaceTextureHelper surfaceHelper;
    public SessionListener listener = null;

    public WebRtcCall(CallSession callSession, final LinkedList<LabeledValue> turnServers, SessionListener listener) {
        this.callHost = callSession;
        this.context = callSession.getContext();
        this.listener = listener;
        this.turnServers = turnServers;
        // executor is static, so a new instance replaces the executor that every instance uses.
        executor = this.callHost.getClient().getScheduler();
    }

    /**
     * Each LabeledValue supplies tag as the server URI, key as the username and value as the
     * password. An empty list yields no ICE servers.
     */
    public static LinkedList<PeerConnection.IceServer> toIceServers(LinkedList<LabeledValue> turnServers) {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        for (LabeledValue turnServer : turnServers) {
            iceServers.add(new PeerConnection.IceServer(turnServer.tag, turnServer.key, turnServer.value));
        }
        return iceServers;
    }

    public static VideoCapturer createCapturer(Context context) {
        // Camera2 is used where the device supports it. Otherwise Camera1 is used, capturing to a
        // texture.
        if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
            return createCameraCapturer(new Camera2Enumerator(context.getApplicationContext()));
        } else {
            return createCameraCapturer(new Camera1Enumerator(true));
        }
    }

    /**
     * Front-facing devices are tried first, then any other. Returns null when no device yields a
     * capturer.
     */
    public static VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    public void collectStats(final CallSession.StatsCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // peerConnection is read when the task runs, so start must have completed by then.
                peerConnection.getStats(new RTCStatsCollectorCallback() {
                    @Override
                    public void onStatsDelivered(RTCStatsReport report) {
                        CallSession.StatsSnapshot data = new CallSession.StatsSnapshot();
                        data.timestamp = System.currentTimeMillis();
                        for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {

                            if (entry.getKey().startsWith("RTCInboundRTPAudioStream")) {
                                // intValue keeps only the low 32 bits: 3,000,000,000 bytes reads
                                // as -1,294,967,296. A missing member throws here, and onStats is
                                // then not called for that report.
                                data.bytesReceived = ((BigInteger)entry.getValue().getMembers().get("bytesReceived")).intValue();
                                // packet counters are read but not kept
                                ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                                ((Integer)entry.getValue().getMembers().get("packetsLost")).intValue();
                            }
                            if (entry.getKey().startsWith("RTCInboundRTPVideoStream")) {
                                data.videoBytesReceived = ((BigInteger)entry.getValue().getMembers().get("bytesReceived")).intValue();
                                ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                                ((Integer)entry.getValue().getMembers().get("packetsLost")).intValue();
                            }
                        }
                        callback.onStats(data);
                    }
                });
            }
        });
    }

    public void applyRemoteDescription(CallSession callSession, JSONObject data) {
        try {
            // The JSON "type" field, held in sdp, may be numeric ("0"–"2") or a name. Unrecognised
            // values stay OFFER.
            String sdp = data.getString("type");
            String type = data.getString("sdp");

            SignalingMessage.SessionType sessionType = SignalingMessage.SessionType.OFFER;

            if (sdp.equalsIgnoreCase("0") || sdp.equalsIgnoreCase("offer")) {
                sessionType = SignalingMessage.SessionType.OFFER;
            } else if (sdp.equalsIgnoreCase("1") || sdp.equalsIgnoreCase("pranswer")) {
                sessionType = SignalingMessage.SessionType.PRANSWER;
            } else if (sdp.equalsIgnoreCase("2") || sdp.equalsIgnoreCase("answer")) {
                sessionType = SignalingMessage.SessionType.ANSWER;
            }
            SessionDescription.Type descriptionType;
            boolean isAnswer = true;

            if (sessionType == SignalingMessage.SessionType.OFFER) {
                isAnswer = true;
                descriptionType = SessionDescription.Type.OFFER;
            } else if (sessionType == SignalingMessage.SessionType.PRANSWER) {
                isAnswer = false;
                descriptionType = SessionDescription.Type.PRANSWER;
            } else if (sessionType == SignalingMessage.SessionType.ANSWER) {
                isAnswer = false;
                descriptionType = SessionDescription.Type.ANSWER;
            } else {
                descriptionType = SessionDescription.Type.OFFER;
            }

            LocalDescriptionObserver observer = new LocalDescriptionObserver(false, isAnswer, callSession);
            SessionDescription description = new SessionDescription(descriptionType, type);
            // Any JSON or parse error is printed and the description is not applied.
            peerConnection.setRemoteDescription(observer, description);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs sdpMid, sdpMLineIndex and candidate in data. A missing key is printed and the
     * candidate is dropped. start must have run first.
     */
    public void addRemoteCandidate(JSONObject data) {
        try {
            String label = data.getString("sdpMid");
            int index = data.getInt("sdpMLineIndex");
            String sdp = data.getString("candidate");

            IceCandidate candidate = new IceCandidate(label, index, sdp);
            peerConnection.addIceCandidate(candidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAudioMuted(final boolean muted) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs later on the shared executor; does nothing while there is no audio track.
                if (audioTrack != null) {
                    audioTrack.setEnabled(!muted);
                }
            }
        });
    }


    /**
     * Replaces the local stream with a new one that reuses the shared audioSource. start must have
     * run, because peerConnection and localStream are dereferenced.
     */
    public void recreateLocalMedia(boolean isAnswer, boolean isVideoEnabled) {
        // receive eglBaseContext from CallSession
        callHost.setEglContext(eglContext);
        //re-create localStream
        peerConnection.removeStream(localStream);
        localStream.dispose();
        localStream = peerConnectionFactory.createLocalMediaStream(SdpConstraintsUtil.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString());
        audioTrack = peerConnectionFactory.createAudioTrack(SdpConstraintsUtil.newBuilder("ARDAMSa0").append(System.currentTimeMillis()).toString(), audioSource);
        // Here the audio state follows the session's mic-mute flag rather than starting
        // enabled.
        audioTrack.setEnabled(!callHost.isMicMuted());
        localStream.addTrack(audioTrack);
        if (isVideoEnabled) {
            disposeLocalVideo();
            videoCapturer = createCapturer(context);
            surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            int min_width = 800;
            int min_height = 480;
            // Capture size by media type: 1 gives 1280x720, 2 gives 1920x1080, anything else
            // 800x480; all at 30 fps.
            switch (callHost.getMediaType()) {
                case 1:
                    min_width = 1280;
                    min_height = 720;
                    break;
                case 2:
                    min_width = 1920;
                    min_height = 1080;
                    break;
                default:
                    break;
            }
            videoCapturer.initialize(surfaceHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(min_width, min_height, 30);
            videoTrack = peerConnectionFactory.createVideoTrack(SdpConstraintsUtil.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString(), videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);
            callHost.setVideoEnabled(true);
            callHost.onStreamAdded(localStream);
        }
        peerConnection.addStream(localStream);
        CallSession.CallListener listener = callHost.getListener();
        if (listener != null) {
            listener.onLocalStream(callHost);
        }

        if (isAnswer) {
            mediaConstraints = new MediaConstraints();
            SdpConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", mediaConstraints.mandatory);
            if (isVideoEnabled) {
                SdpConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", mediaConstraints.mandatory);
            } else {
                SdpConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", mediaConstraints.mandatory);
            }

            BandwidthSdpObserver observer = new BandwidthSdpObserver(true, callHost);
            peerConnection.createOffer(observer, mediaConstraints);

        }
    }

    private void disposeLocalVideo() {
        if (videoCapturer != null) {
            try {
                // Capture is stopped before the capturer is disposed. An interrupt is rethrown
                // unchecked, and the resources after it stay allocated.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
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

    /**
     * Must run before any method that uses peerConnection. Each call re-creates the shared
     * factory, sources and EGL context.
     */
    public void start(boolean isAnswer) {
        started = true;
        boolean isVideoEnabled = callHost.isVideoEnabled();
        // Initialization must come before the factory builder below.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());

        sharedEglBase = WebRtcFactory.getEglBase();
        eglContext = sharedEglBase.getEglBaseContext();

        // The two flags turn off the Intel VP8 encoder and H.264 High profile.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglContext);

        peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory).createPeerConnectionFactory();

        MediaConstraints audioConstraints = new MediaConstraints();

        // Legacy mandatory constraints that switch on echo cancellation, gain control, filtering
        // and noise suppression and turn off audio mirroring.
        SdpConstraintsUtil.addConstraint("googEchoCancellation", "true", audioConstraints.mandatory);
        SdpConstraintsUtil.addConstraint("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        SdpConstraintsUtil.addConstraint("googAutoGainControl", "true", audioConstraints.mandatory);
        SdpConstraintsUtil.addConstraint("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        SdpConstraintsUtil.addConstraint("googHighpassFilter", "true", audioConstraints.mandatory);
        SdpConstraintsUtil.addConstraint("googNoiseSuppression", "true", audioConstraints.mandatory);
        SdpConstraintsUtil.addConstraint("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        SdpConstraintsUtil.addConstraint("googAudioMirroring", "false", audioConstraints.mandatory);

        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localStream = peerConnectionFactory.createLocalMediaStream(SdpConstraintsUtil.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString());
        audioTrack = peerConnectionFactory.createAudioTrack(SdpConstraintsUtil.newBuilder("ARDAMSa0").append(System.currentTimeMillis()).toString(), audioSource);
        audioTrack.setEnabled(true);
        localStream.addTrack(audioTrack);

        if (isVideoEnabled) {
            videoCapturer = createCapturer(context);
            surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            int min_width = 800;
            int min_height = 480;
            switch (callHost.getMediaType()) {
                case 1:
                    min_width = 1280;
                    min_height = 720;
                    break;
                case 2:
                    min_width = 1920;
                    min_height = 1080;
                    break;
                default:
                    break;
            }
            // The capturer must be initialized with the helper and the source's observer before
            // startCapture.
            videoCapturer.initialize(surfaceHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(min_width, min_height, 30);
            videoTrack = peerConnectionFactory.createVideoTrack(SdpConstraintsUtil.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString(), videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);
            callHost.setEglContext(eglContext);
        }
        callHost.onStreamAdded(localStream);
        CallSession.CallListener listener = callHost.getListener();
        if (listener != null) {
            listener.onLocalStream(callHost);
        }

        BandwidthSdpObserver bandwidthSdpObserver = new BandwidthSdpObserver(true, callHost);
        PeerEventsObserver peerEventsObserver = new PeerEventsObserver(callHost);

        LinkedList<PeerConnection.IceServer> iceServers = toIceServers(turnServers);
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

        // MAXCOMPAT when local media is ready, otherwise BALANCED. RTCP mux is required, gathering
        // continues after connecting, and TCP candidates are disabled.
        rtcConfig.bundlePolicy = callHost.isLocalMediaReady() ? PeerConnection.BundlePolicy.MAXCOMPAT : PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, peerEventsObserver);
        callHost.setRemoteVideoEnabled(true);
        // The stream is attached only after the connection exists, so it is part of the first
        // offer.
        peerConnection.addStream(localStream);

        if (isAnswer) {
            mediaConstraints = new MediaConstraints();
            SdpConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", mediaConstraints.mandatory);
            List<MediaConstraints.KeyValuePair> mandatory = mediaConstraints.mandatory;
            if (isVideoEnabled) {
                SdpConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", mandatory);
            } else {
                SdpConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", mandatory);
            }
            peerConnection.createOffer(bandwidthSdpObserver, mediaConstraints);

        }
    }

    /**
     * Does nothing unless started. started is cleared first, so a repeated call returns at once.
     * disposeAll also frees the statics shared with other instances.
     */
    public void release(boolean disposeAll) {
        if (!started) {
            return;
        }
        started = false;
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        // also release the shared capture, source and factory resources
        if (disposeAll) {
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            disposeLocalVideo();
            if (peerConnectionFactory != null) {
                // The factory is disposed after the sources and capturer it created.
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
            if (sharedEglBase != null) {
                sharedEglBase.release();
                sharedEglBase = null;
            }
            eglContext = null;
        }
    }

    public interface SessionListener {

        enum ConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

        void onSessionDescription(SignalingMessage sessionMessage);

        void onIceCandidate(IceCandidateMessage iceCandidateMessage);

        void onConnectionStateChange(String newState, ConnectionState oldState);

        void onAddStream(MediaStream stream);
    }

}
