package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.c_2;

import l1.d_2;

/**
 * Every override re-declares the result as AppRequestBuilder so chains like T(...).Z(...) keep the
 * subclass type. Each cast throws if the superclass returns a builder of another class.
 */
public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.k_2<TranscodeType> {
    /**
     * Package-private, so builders are only created from this package, as AppRequests.l does.
     */
    AppRequestBuilder(
            c_2 glide,
            com.bumptech.glide.l_2 requestManager,
            Class<TranscodeType> transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(d2.a_2<?> requestOptions) {
        // Options passed here go through the superclass unchanged. Only the returned builder type
        // is narrowed.
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    /**
     * The cast holds only if the superclass copy keeps this runtime class.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> d(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.d(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> e(n1.j_2 diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g(u1.l_2 strategy) {
        return (AppRequestBuilder<TranscodeType>) super.g(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> u0(Uri resourceUri) {
        return (AppRequestBuilder<TranscodeType>) super.u0(resourceUri);
    }

    @Override
    public AppRequestBuilder<TranscodeType> v0(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.v0(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> w0(String string) {
        return (AppRequestBuilder<TranscodeType>) super.w0(string);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> N() {
        return (AppRequestBuilder<TranscodeType>) super.N();
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> O() {
        return (AppRequestBuilder<TranscodeType>) super.O();
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> P() {
        return (AppRequestBuilder<TranscodeType>) super.P();
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> Q() {
        return (AppRequestBuilder<TranscodeType>) super.Q();
    }

    @Override
    public AppRequestBuilder<TranscodeType> T(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.T(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> U(com.bumptech.glide.h_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.U(priority);
    }

    /**
     * The type parameter Y ties value to the option's type, so mismatches fail at compile time.
     */
    @Override
    public <Y> AppRequestBuilder<TranscodeType> Y(d_2<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.Y(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> Z(l1.c_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.Z(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a0(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.a0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> b0(boolean isCacheable) {
        return (AppRequestBuilder<TranscodeType>) super.b0(isCacheable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> d0(l1.h_2<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.d0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g0(boolean skip) {
        return (AppRequestBuilder<TranscodeType>) super.g0(skip);
    }

    /**
     * The listener is typed to TranscodeType, the same type this builder produces.
     */
    @Override
    public AppRequestBuilder<TranscodeType> h0(d2.e_2<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.h0(requestListener);
    }
}
