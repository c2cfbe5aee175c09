/*
 * An image entry of the gallery, holding only MediaItem's path and date.
 */
package app.model;

/**
 * A gallery image.
 */
public class ImageItem extends MediaItem {

    public ImageItem(String path, long dateModified) {
        super(path, dateModified);
    }
}
