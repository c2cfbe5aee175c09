package org.webrtc;

/** Stand-in for WebRTC's RtpTransceiver. */
public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) {
        this.receiver = receiver;
    }
}
