package org.webrtc;

/** Stand-in for WebRTC's DefaultVideoDecoderFactory. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * eglContext is ignored here; the real factory uses it for hardware decoders.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
