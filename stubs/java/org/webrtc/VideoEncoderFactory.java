package org.webrtc;

/** Stand-in for WebRTC's VideoEncoderFactory. */
public interface VideoEncoderFactory {
}
