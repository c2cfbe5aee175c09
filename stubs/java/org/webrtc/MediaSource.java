package org.webrtc;

/** Stand-in for WebRTC's MediaSource. */
public class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    boolean disposed;

    public State state() {
        return disposed ? State.ENDED : State.LIVE;
    }

    public void dispose() {
        disposed = true;
    }
}
