package org.webrtc;

/** Stand-in for WebRTC's VideoFrame (the stand-in engine produces no frames). */
public class VideoFrame {
}
