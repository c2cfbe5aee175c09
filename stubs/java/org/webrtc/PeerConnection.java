package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for WebRTC's PeerConnection (the real library's native code does not load on a desktop
 * JVM). Offers and answers are SDP text built from the added streams' tracks and the constraints
 * given; descriptions and candidates are accepted; once a local and a remote description are both
 * set it gathers its candidates, and once a remote candidate is added too the ICE state goes
 * CHECKING then CONNECTED; stats report byte counters that grow while connected. No media flows.
 */
public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.urls = new ArrayList<>();
            this.urls.add(uri);
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m= section of a description, as this stand-in writes and reads them. */
    static class Section {
        String kind;
        String mid;
        String direction;
        /** ssrc, stream id and track id of each track the section sends. */
        List<String[]> tracks = new ArrayList<>();

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static final Random random = new Random();

    /**
     * Its ICE servers and policies are never read in this stub; the real engine uses the servers
     * to gather server-reflexive and relay candidates.
     */
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private final long sessionId = Math.abs(random.nextLong() % 1000000000000L);
    private int sessionVersion = 1;
    private String iceUfrag = newUfrag();
    private String gatheredUfrag;
    private String connectedUfrag;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private long connectedAt;
    private boolean disposed;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    private static String newUfrag() {
        return Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
    }

    private void post(Runnable task) {
        PeerConnectionFactory.signalingThread.execute(() -> {
            synchronized (PeerConnection.this) {
                if (!disposed) {
                    task.run();
                }
            }
        });
    }

    public boolean addStream(MediaStream stream) {
        synchronized (this) {
            if (localStreams.contains(stream)) {
                return false;
            }
            localStreams.add(stream);
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (this) {
            localStreams.remove(stream);
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if ("true".equals(constraints.find("IceRestart"))) {
                iceUfrag = newUfrag();
            }
            List<Section> sections = new ArrayList<>();
            for (String kind : new String[]{"audio", "video"}) {
                List<String[]> tracks = localTracks(kind);
                String want = constraints.find(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                boolean recv = want != null ? want.equals("true") : !tracks.isEmpty();
                if (tracks.isEmpty() && !recv) {
                    continue;
                }
                sections.add(section(kind, kind, !tracks.isEmpty(), recv, tracks));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (Section offered : parse(remoteDescription.description)) {
                List<String[]> tracks = localTracks(offered.kind);
                boolean send = !tracks.isEmpty() && offered.receives();
                sections.add(section(offered.kind, offered.mid, send, offered.sends(), send ? tracks : new ArrayList<>()));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            // Any description is taken here, in any signaling state and without checks; the real
            // engine validates the state and the SDP and can call onSetFailure.
            localDescription = sdp;
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            List<Section> sections;
            try {
                sections = parse(sdp.description);
            } catch (RuntimeException e) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription. " + e.getMessage());
                return;
            }
            remoteDescription = sdp;
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE);
            // Remote tracks appear as streams keyed by their stream id, reported once each.
            for (Section section : sections) {
                for (String[] track : section.tracks) {
                    if (!remoteTrackIds.add(track[2])) {
                        continue;
                    }
                    MediaStream stream = remoteStreams.get(track[1]);
                    boolean isNew = stream == null;
                    if (isNew) {
                        stream = new MediaStream(track[1]);
                        remoteStreams.put(track[1], stream);
                    }
                    MediaStreamTrack added;
                    if (section.kind.equals("audio")) {
                        AudioTrack audio = new AudioTrack(track[2]);
                        stream.addTrack(audio);
                        added = audio;
                    } else {
                        VideoTrack video = new VideoTrack(track[2]);
                        stream.addTrack(video);
                        added = video;
                    }
                    if (isNew) {
                        observer.onAddStream(stream);
                    }
                    RtpReceiver receiver = new RtpReceiver(added);
                    observer.onAddTrack(receiver, new MediaStream[]{stream});
                    observer.onTrack(new RtpTransceiver(receiver));
                }
            }
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /**
     * Accepted once a remote description is set; like the engine's other calls it runs on the
     * signaling thread after those made before it, so it sees a description set just before.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> {
            if (remoteDescription != null) {
                remoteCandidates.add(candidate);
                connect();
            }
        });
        // Always true in this stub, even when the candidate is dropped for lack of a remote
        // description; the real call returns false when it cannot add the candidate.
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            long nowUs = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new HashMap<>();
            if (iceConnectionState == IceConnectionState.CONNECTED && remoteDescription != null) {
                long elapsedMs = System.currentTimeMillis() - connectedAt;
                for (Section section : parse(remoteDescription.description)) {
                    if (!section.sends()) {
                        continue;
                    }
                    // 32 kbit/s of audio, 512 kbit/s of video, in 160- and 1000-byte packets.
                    boolean audio = section.kind.equals("audio");
                    long bytes = elapsedMs * (audio ? 4 : 64);
                    Map<String, Object> members = new HashMap<>();
                    members.put("kind", section.kind);
                    members.put("bytesReceived", BigInteger.valueOf(bytes));
                    members.put("packetsReceived", bytes / (audio ? 160 : 1000));
                    // Loss is always 0 in this stub; the real engine reports the packets it
                    // counted as lost.
                    members.put("packetsLost", 0);
                    String ssrc = section.tracks.isEmpty() ? section.mid : section.tracks.get(0)[0];
                    String id = (audio ? "RTCInboundRTPAudioStream_" : "RTCInboundRTPVideoStream_") + ssrc;
                    stats.put(id, new RTCStats(nowUs, "inbound-rtp", id, members));
                }
                for (Section section : parse(localDescription.description)) {
                    if (!section.sends()) {
                        continue;
                    }
                    boolean audio = section.kind.equals("audio");
                    Map<String, Object> members = new HashMap<>();
                    members.put("kind", section.kind);
                    members.put("bytesSent", BigInteger.valueOf(elapsedMs * (audio ? 4 : 64)));
                    String id = (audio ? "RTCOutboundRTPAudioStream_" : "RTCOutboundRTPVideoStream_") + section.mid;
                    stats.put(id, new RTCStats(nowUs, "outbound-rtp", id, members));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(nowUs, stats));
        });
    }

    public void dispose() {
        synchronized (this) {
            iceConnectionState = IceConnectionState.CLOSED;
            signalingState = SignalingState.CLOSED;
            disposed = true;
            localStreams.clear();
        }
    }

    private void changeSignaling(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    /** With both descriptions set (again after an ICE restart): gather one host candidate per section, then connect(). */
    private void connectIfReady() {
        // Gathering here waits for the remote description as well; the real engine starts
        // gathering as soon as a local description is set.
        if (localDescription == null || remoteDescription == null || iceUfrag.equals(gatheredUfrag)) {
            return;
        }
        gatheredUfrag = iceUfrag;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        List<Section> sections = parse(localDescription.description);
        for (int i = 0; i < sections.size(); i++) {
            observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i,
                    "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + random.nextInt(10000))
                            + " typ host generation 0 ufrag " + iceUfrag));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        connect();
    }

    /** Once candidates are gathered and a remote candidate is added: connected. */
    private void connect() {
        // Any remote candidate counts here, reachable or not, and FAILED or DISCONNECTED is never
        // reported; the real engine connects only after a connectivity check succeeds.
        if (gatheredUfrag == null || remoteCandidates.isEmpty() || gatheredUfrag.equals(connectedUfrag)) {
            return;
        }
        connectedUfrag = gatheredUfrag;
        changeIce(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
        connectedAt = System.currentTimeMillis();
        changeIce(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
    }

    private void changeIce(IceConnectionState ice, PeerConnectionState pc) {
        iceConnectionState = ice;
        observer.onIceConnectionChange(ice);
        observer.onStandardizedIceConnectionChange(ice);
        observer.onConnectionChange(pc);
    }

    private List<String[]> localTracks(String kind) {
        List<String[]> tracks = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> list = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            for (MediaStreamTrack track : list) {
                tracks.add(new String[]{String.valueOf(Math.abs(track.id().hashCode())), stream.getId(), track.id()});
            }
        }
        return tracks;
    }

    private static Section section(String kind, String mid, boolean send, boolean recv, List<String[]> tracks) {
        Section s = new Section();
        s.kind = kind;
        s.mid = mid;
        s.direction = send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
        if (send) {
            s.tracks = tracks;
        }
        return s;
    }

    /**
     * Writes only the lines this stub parses, plus fixed opus, telephone-event and VP8 codecs;
     * real WebRTC descriptions also carry ice-pwd, a DTLS fingerprint and a=setup lines, and the
     * real engine rejects remote descriptions that lack them.
     */
    private String write(List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n").append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n").append("t=0 0\r\n");
        for (Section s : sections) {
            boolean audio = s.kind.equals("audio");
            sdp.append("m=").append(s.kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111 126\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                    .append("a=mid:").append(s.mid).append("\r\n")
                    .append("a=").append(s.direction).append("\r\n")
                    .append("a=rtcp-mux\r\n");
            if (audio) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\n").append("a=rtpmap:126 telephone-event/8000\r\n");
            } else {
                sdp.append("a=rtpmap:96 VP8/90000\r\n");
            }
            for (String[] t : s.tracks) {
                sdp.append("a=ssrc:").append(t[0]).append(" msid:").append(t[1]).append(' ').append(t[2]).append("\r\n");
            }
        }
        return sdp.toString();
    }

    /** Reads m=, a=mid, the direction and a=ssrc msid lines; accepts CRLF or LF line ends. */
    static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        // A leading v=0 is the only check here; the real parser also rejects descriptions that
        // lack required lines such as ice-pwd or a DTLS fingerprint.
        if (sdp == null || !sdp.startsWith("v=0")) {
            throw new IllegalArgumentException("SDP must start with v=0");
        }
        Section current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section();
                current.kind = line.substring(2, line.indexOf(' '));
                current.mid = current.kind;
                current.direction = "sendrecv";
                sections.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current.direction = line.substring(2);
            } else if (current != null && line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String ssrc = line.substring(7, line.indexOf(' '));
                String[] ids = line.substring(line.indexOf(" msid:") + 6).split(" ");
                current.tracks.add(new String[]{ssrc, ids[0], ids.length > 1 ? ids[1] : ids[0]});
            }
        }
        return sections;
    }
}
