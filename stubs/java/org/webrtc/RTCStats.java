package org.webrtc;

import java.util.Map;

/** Stand-in for WebRTC's RTCStats: one stats object with its members. */
public class RTCStats {
    /**
     * Unlike WebRTC, no getTimestampUs or getId getter exposes these.
     */
    private final long timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
