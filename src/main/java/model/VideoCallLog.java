package model;

import java.io.Serializable;

/**
 * One side's recording of a video call in a ticket note: who published it (its key), when, and where the recording is.
 */
public class VideoCallLog implements Serializable {
    private String userPublish;
    private long startTime;
    private long stopTime;
    private String localPath;

    public String getKey() {
        return userPublish;
    }

    public void setUserPublish(String userPublish) {
        this.userPublish = userPublish;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public String getUrl() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
