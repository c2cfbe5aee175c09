package app.model;

import java.io.Serializable;

/**
 * A gallery image or video: its file path and date modified (media.MediaItem is the same class).
 */
public class MediaItem implements Serializable {
    private String path;
    private long dateModified;

    public MediaItem(String path, long dateModified) {
        this.path = path;
        this.dateModified = dateModified;
    }

    public String getPath() {
        return path;
    }

    public long getDateModified() {
        return dateModified;
    }

    /**
     * Images have no duration; VideoItem returns its formatted one.
     */
    public String getDuration() {
        return null;
    }
}
