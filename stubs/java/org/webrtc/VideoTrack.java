package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for WebRTC's VideoTrack: keeps the sinks it is given (no frames flow). */
public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
