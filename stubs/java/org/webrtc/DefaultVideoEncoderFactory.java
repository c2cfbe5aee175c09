package org.webrtc;

/** Stand-in for WebRTC's DefaultVideoEncoderFactory. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    /**
     * All three arguments are ignored here; the real factory builds hardware encoders from them.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
