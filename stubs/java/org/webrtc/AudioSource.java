package org.webrtc;

/** Stand-in for WebRTC's AudioSource; remembers the constraints it was made with. */
public class AudioSource extends MediaSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
