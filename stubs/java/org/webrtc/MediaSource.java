package org.webrtc;

/** Stand-in for WebRTC's MediaSource. */
public class MediaSource {
    boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
