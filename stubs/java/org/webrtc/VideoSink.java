package org.webrtc;

/** Stand-in for WebRTC's VideoSink. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
