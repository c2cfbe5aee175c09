package app.helpers;

import a2.q_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.c_2;

/**
 * Makes every builder this manager hands out an AppRequestBuilder.
 */
public class AppRequests extends com.bumptech.glide.l_2 {

    public AppRequests(c_2 glide, a2.l_2 lifecycle, q_2 requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> l(Class<ResourceType> resourceClass) {
        // The casts in m, n, s and t hold only when the superclass creates its builders through
        // this method.
        return new AppRequestBuilder<>(b, this, resourceClass, c);
    }

    @Override
    public AppRequestBuilder<Bitmap> m() {
        return (AppRequestBuilder<Bitmap>) super.m();
    }

    @Override
    public AppRequestBuilder<Drawable> n() {
        return (AppRequestBuilder<Drawable>) super.n();
    }

    @Override
    public AppRequestBuilder<Drawable> s(Uri uri) {
        return (AppRequestBuilder<Drawable>) super.s(uri);
    }

    @Override
    public AppRequestBuilder<Drawable> t(String string) {
        return (AppRequestBuilder<Drawable>) super.t(string);
    }

    /**
     * Options of any other class are copied into a fresh AppRequestOptions first. Stored options
     * therefore always have the subclass type and survive the casts elsewhere.
     */
    @Override
    protected void y(d2.f options) {
        if (!(options instanceof AppRequestOptions)) {
            options = new AppRequestOptions().a(options);
        }
        super.y(options);
    }
}
