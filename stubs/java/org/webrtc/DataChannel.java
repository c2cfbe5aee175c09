package org.webrtc;

/** Stand-in for WebRTC's DataChannel (the stand-in engine opens none). */
public class DataChannel {
}
