package org.webrtc;

import android.content.Context;

/** Stand-in for WebRTC's Camera2Enumerator. */
public class Camera2Enumerator extends StandInCameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        // Always true in this stub, unlike the real check, which is false when a camera offers
        // only the legacy hardware level.
        return true;
    }
}
