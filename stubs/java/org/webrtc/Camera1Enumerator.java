package org.webrtc;

/** Stand-in for WebRTC's Camera1Enumerator. */
public class Camera1Enumerator extends StandInCameraEnumerator {
    public Camera1Enumerator() {
    }

    /**
     * captureToTexture is ignored here; the real enumerator keeps it for capturers.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }
}
