package app.helpers;

import android.graphics.Bitmap;

import l1.c_2;
import l1.d_2;

/**
 * Each override only narrows the return type to this subclass so chained calls keep it. The cast
 * assumes the superclass returns an instance of this runtime class, or it throws
 * ClassCastException.
 */
public final class AppRequestOptions extends d2.f {

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions Z(c_2 signature) {
        return (AppRequestOptions) super.Z(signature);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions T(int width, int height) {
        return (AppRequestOptions) super.T(width, height);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions d0(l1.h_2<Bitmap> transformation) {
        return (AppRequestOptions) super.d0(transformation);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions a(d2.a_2<?> options) {
        return (AppRequestOptions) super.a(options);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestOptions a0(float sizeMultiplier) {
        return (AppRequestOptions) super.a0(sizeMultiplier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> AppRequestOptions Y(d_2<T> option, T value) {
        return (AppRequestOptions) super.Y(option, value);
    }

    @Override
    public AppRequestOptions b0(boolean isCacheable) {
        return (AppRequestOptions) super.b0(isCacheable);
    }

    @Override
    public AppRequestOptions g0(boolean skip) {
        return (AppRequestOptions) super.g0(skip);
    }

    @Override
    public AppRequestOptions d(Class<?> clazz) {
        return (AppRequestOptions) super.d(clazz);
    }

    @Override
    public AppRequestOptions e(n1.j_2 diskCacheStrategy) {
        return (AppRequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions g(u1.l_2 strategy) {
        return (AppRequestOptions) super.g(strategy);
    }

    @Override
    public AppRequestOptions N() {
        return (AppRequestOptions) super.N();
    }

    @Override
    public AppRequestOptions O() {
        return (AppRequestOptions) super.O();
    }

    @Override
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }

    @Override
    public AppRequestOptions Q() {
        return (AppRequestOptions) super.Q();
    }

    @Override
    public AppRequestOptions U(com.bumptech.glide.h_2 priority) {
        return (AppRequestOptions) super.U(priority);
    }

    /**
     * Like the other overrides, this cast fails unless the superclass copy keeps the runtime
     * class.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }
}
