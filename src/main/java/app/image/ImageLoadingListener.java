/*
 * Callbacks for the stages of loading an image URI into a view: started, failed with a reason,
 * completed with its bitmap, or cancelled.
 */
package app.image;

import android.graphics.Bitmap;
import android.view.View;

import image.LoadError;

public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, LoadError failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
