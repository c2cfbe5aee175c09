package org.webrtc;

/** Stand-in for WebRTC's CapturerObserver. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
