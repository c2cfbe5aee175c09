package org.webrtc;

import android.content.Context;

/**
 * Stand-in camera list shared by Camera1Enumerator and Camera2Enumerator: one front and one back
 * device, whose capturers only track their started state.
 */
class StandInCameraEnumerator implements CameraEnumerator {
    private static final String FRONT = "Camera 1, Facing front";
    private static final String BACK = "Camera 0, Facing back";

    @Override
    public String[] getDeviceNames() {
        return new String[]{BACK, FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(isFrontFacing(deviceName));
    }

    static class Capturer implements CameraVideoCapturer {
        boolean front;
        boolean capturing;
        CapturerObserver observer;

        Capturer(boolean front) {
            this.front = front;
        }

        /**
         * Swaps facing at once and calls back on this thread; WebRTC switches asynchronously and
         * may report onCameraSwitchError.
         */
        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            front = !front;
            if (handler != null) {
                handler.onCameraSwitchDone(front);
            }
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            // Reports success without opening a camera, and no frames ever reach the observer.
            capturing = true;
            if (observer != null) {
                observer.onCapturerStarted(true);
            }
        }

        @Override
        public void stopCapture() {
            capturing = false;
            if (observer != null) {
                observer.onCapturerStopped();
            }
        }

        @Override
        public void dispose() {
            capturing = false;
        }

        @Override
        public boolean isScreencast() {
            return false;
        }
    }
}
