/*
 * A Glide RequestManager whose builders are AppRequestBuilder instances and whose stored default
 * options are always AppRequestOptions. The override of as is where the builder type comes from;
 * asBitmap, asDrawable and load only cast what the superclass builds through it.
 */
package app.helpers;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

public class AppRequests extends RequestManager {

    public AppRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    /**
     * Every builder that the RequestManager produces through as has this type, which is why the
     * casts in the methods below hold.
     */
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(Uri uri) {
        return (AppRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public AppRequestBuilder<Drawable> load(String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    /**
     * A plain RequestOptions is copied onto a new AppRequestOptions before it is stored, so the
     * stored options always have the subclass type. An instance that is already AppRequestOptions
     * is stored as it is, without a copy.
     */
    @Override
    protected void setRequestOptions(RequestOptions options) {
        if (!(options instanceof AppRequestOptions)) {
            options = new AppRequestOptions().apply(options);
        }
        super.setRequestOptions(options);
    }
}
