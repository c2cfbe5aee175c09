package app.call2;

/**
 * Camera capture size and frame rate for a local track.
 */
public class TrackConstraints {

    private final int width;
    private final int height;
    private final int fps;

    public TrackConstraints(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }
}
