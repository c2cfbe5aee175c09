/*
 * A final RequestOptions subclass that narrows each overridden option setter, plus clone, apply
 * and autoClone, to return AppRequestOptions. Callers can chain options without losing the type.
 * AppRequests.setRequestOptions wraps any plain RequestOptions into one of these, so the options
 * it stores are always this class. Each cast assumes the superclass returns this instance or a
 * copy of the same runtime class.
 */
package app.helpers;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Declares no fields of its own. All option state lives in RequestOptions, so apply, clone and
 * autoClone need no extra copying here.
 */
public final class AppRequestOptions extends RequestOptions {

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions signature(Key signature) {
        return (AppRequestOptions) super.signature(signature);
    }

    /**
     * Sets a fixed target width and height in pixels for any request these options are applied to.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions override(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    /**
     * Marks these options so that a later change works on a copy, which leaves a shared instance
     * untouched. The cast holds for that copy because clone keeps the runtime class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions autoClone() {
        return (AppRequestOptions) super.autoClone();
    }

    /**
     * Used by AppRequests.setRequestOptions to copy every setting of a plain RequestOptions onto a
     * fresh AppRequestOptions.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions apply(BaseRequestOptions<?> options) {
        return (AppRequestOptions) super.apply(options);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * T binds the option's type to the value's type, so a mismatched pair does not compile.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> AppRequestOptions set(Option<T> option, T value) {
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    public AppRequestOptions skipMemoryCache(boolean isCacheable) {
        return (AppRequestOptions) super.skipMemoryCache(isCacheable);
    }

    @Override
    public AppRequestOptions useAnimationPool(boolean skip) {
        return (AppRequestOptions) super.useAnimationPool(skip);
    }

    @Override
    public AppRequestOptions decode(Class<?> clazz) {
        return (AppRequestOptions) super.decode(clazz);
    }

    @Override
    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    @Override
    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @Override
    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    @Override
    public AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    /**
     * Returns an independent copy. Later changes to either instance do not show in the other.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }
}
