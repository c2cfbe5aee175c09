package app.model;

/**
 * A gallery video with its duration formatted as hh:mm:ss.
 */
public class VideoItem extends MediaItem {
    private String duration;

    public VideoItem(String path, long dateModified, String duration) {
        super(path, dateModified);
        this.duration = duration;
    }

    @Override
    public String getDuration() {
        return duration;
    }
}
