package org.webrtc;

/** Stand-in for WebRTC's CameraEnumerator. */
public interface CameraEnumerator {
    /**
     * Lacks WebRTC's isBackFacing and getSupportedFormats.
     */
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
