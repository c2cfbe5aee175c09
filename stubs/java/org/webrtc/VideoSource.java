package org.webrtc;

/** Stand-in for WebRTC's VideoSource. */
public class VideoSource extends MediaSource {
    final boolean isScreencast;
    /**
     * Discards callbacks; WebRTC's source passes frames on to tracks.
     */
    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }
}
