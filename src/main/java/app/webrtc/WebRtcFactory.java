package app.webrtc;

import org.webrtc.EglBase;

/**
 * The one EGL context shared by every renderer, capturer and codec factory of the app.
 */
public class WebRtcFactory {

    private static EglBase eglBase;

    public static synchronized EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }
}
