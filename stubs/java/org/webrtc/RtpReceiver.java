package org.webrtc;

/** Stand-in for WebRTC's RtpReceiver: the receiving side of one remote track. */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }
}
