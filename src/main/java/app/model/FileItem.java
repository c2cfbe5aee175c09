package app.model;

/**
 * A row of the file picker. type: -1 back, 1 folder, 2 document, 3 audio, 4 thumbnail, 5 image,
 * 6 zip, anything else other.
 */
public class FileItem {
    private String name;
    private String path;
    private long size;
    private int type;
    private boolean selected;

    public FileItem(String name, String path, long size, int type) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /**
     * The size in B, KB or MB, e.g. 2048 gives "2 KB".
     */
    public String getSizeText() {
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1024 * 1024) {
            return (size / 1024) + " KB";
        }
        return (size / (1024 * 1024)) + " MB";
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
