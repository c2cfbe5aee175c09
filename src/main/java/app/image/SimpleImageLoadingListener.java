/*
 * Empty implementation of all four image loading callbacks, so a subclass overrides only the
 * stages it needs, and any stage it leaves alone is silently ignored.
 */
package app.image;

import android.graphics.Bitmap;
import android.view.View;

import image.LoadError;

public class SimpleImageLoadingListener implements ImageLoadingListener {
    @Override
    public void onLoadingStarted(final String imageUri, final View view) {
    }

    @Override
    public void onLoadingFailed(final String imageUri, final View view, final LoadError failReason) {
    }

    @Override
    public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
    }

    @Override
    public void onLoadingCancelled(final String imageUri, final View view) {
    }
}
