/*
 * Holds one gallery folder's name with its media list, which starts empty rather than null until
 * setItems replaces it.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A gallery folder (bucket) and its images and videos.
 */
public class MediaFolder implements Serializable {
    private String name;
    private ArrayList<MediaItem> items = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the list itself, so adding to it changes this folder.
     */
    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
    }
}
