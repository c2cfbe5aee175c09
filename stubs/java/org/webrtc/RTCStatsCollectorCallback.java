package org.webrtc;

/** Stand-in for WebRTC's RTCStatsCollectorCallback. */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
