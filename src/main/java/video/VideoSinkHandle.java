package video;

import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * A video sink attached to a track, removed from it again on dispose.
 */
public class VideoSinkHandle {

    private VideoTrack track;
    private final VideoSink sink;

    public VideoSinkHandle(VideoTrack track, VideoSink sink) {
        this.track = track;
        this.sink = sink;
        track.addSink(sink);
    }

    public void dispose() {
        if (track != null) {
            track.removeSink(sink);
            track = null;
        }
    }
}
