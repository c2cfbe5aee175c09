package org.webrtc;

/** Stand-in for WebRTC's VideoDecoderFactory. */
public interface VideoDecoderFactory {
}
