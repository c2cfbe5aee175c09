package app.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * Binds each ImageView to at most one ImageTask through a TaskDrawable. Subclasses supply
 * processImage, which runs off the main thread. Results are cached under String.valueOf(key) when
 * a cache exists.
 */
public abstract class ImageLoader {

    private final Object lock = new Object();
    private Resources resources;
    private Bitmap placeholder;

    private ImageCache cache;
    private boolean fadeEnabled = true;

    private boolean paused = false;

    /**
     * The placeholder stays null until setPlaceholderResource is called.
     */
    protected ImageLoader(Context context, int placeholderRes) {
        resources = context.getResources();
    }

    /**
     * Returns false when the view already has a live task for an equal key, so no second task is
     * started. A task for a different or not yet recorded key is cancelled, and the method returns
     * true.
     */
    public static boolean cancelPotentialWork(Object key, ImageView view) {
        final ImageTask task = getBitmapTask(view);

        if (task != null) {
            final Object bitmapdata = task.key;
            if ((bitmapdata == null) || (!bitmapdata.equals(key))) {
                task.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not a TaskDrawable, or once the task
     * has been garbage collected.
     */
    private static ImageTask getBitmapTask(ImageView view) {
        if (view != null) {
            final Drawable drawable = view.getDrawable();
            if (drawable instanceof TaskDrawable) {
                final TaskDrawable asyncDrawable = (TaskDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }

        return null;
    }

    protected abstract Bitmap processImage(Object item);

    /**
     * Fades from transparent to the bitmap over 200 ms. The previous drawable moves to the
     * background so it stays visible underneath during the fade.
     */
    private void setImageWithFade(ImageView view, Bitmap bitmap) {
        if (fadeEnabled) {
            Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
            final TransitionDrawable transitionDrawable =
                    new TransitionDrawable(new Drawable[]{
                            drawable,
                            new BitmapDrawable(resources, bitmap)
                    });
            view.setBackgroundDrawable(view.getDrawable());
            view.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(200);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    public void initCache(FragmentManager supportFragmentManager, float durationSecs) {
        cache = ImageCache.create(supportFragmentManager, durationSecs);
    }

    public void load(Object key, ImageView view) {
        loadWithProgress(key, view, null, null);
    }

    /**
     * A null key shows the placeholder. A cache hit is shown at once on the calling thread.
     * Otherwise a task starts only if the view has no task for an equal key.
     */
    public void loadWithProgress(Object key, ImageView view, ProgressBar progressBar, TextView textView) {
        if (key == null) {
            view.setImageBitmap(placeholder);
            return;
        }
        Bitmap bitmap = null;
        if (cache != null) {
            bitmap = cache.get(String.valueOf(key));
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            if (textView != null)
                textView.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        } else if (cancelPotentialWork(key, view)) {
            final ImageTask task = new ImageTask(view, progressBar, textView);
            // The drawable shows the placeholder and links the view to this task, which is how
            // getBitmapTask finds it later.
            Drawable drawable = new TaskDrawable(resources, placeholder, task);
            view.setImageDrawable(drawable);
            try {
                task.execute(key);
            } catch (Exception e) {
                new StringBuilder().append("Exception while processing images: ").append(e.getMessage());
            }
        }
    }

    public void setFadeEnabled(boolean enabled) {
        this.fadeEnabled = enabled;
    }

    public void setPlaceholderResource(int resId) {
        this.placeholder = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * An {@link android.graphics.drawable.Drawable} that references which {@link ImageTask}
     * is currently handling the image loading.
     */
    private static class TaskDrawable extends BitmapDrawable {
        /**
         * Held weakly so the drawable does not keep a finished or abandoned task alive.
         */
        private final WeakReference<ImageTask> taskRef;

        /**
         * Constructs a new instance of this, backed by a {@link Bitmap}.
         *
         * @param res    A Resources object that is used to determine the correct
         *               density scaling.
         * @param bitmap The bitmap to be wrapped in a Drawable object.
         * @param task   The task to reference
         */
        public TaskDrawable(Resources res, Bitmap bitmap, ImageTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<ImageTask>(task);
        }

        /**
         * @return The associated task, may be null once it is no longer referenced
         */
        public ImageTask getTask() {
            return taskRef.get();
        }
    }

    private class ImageTask extends AsyncTask<Object, Void, Bitmap> {

        /**
         * Held weakly so a discarded view can be collected while its image is still loading.
         */
        private final WeakReference<ImageView> imageViewRef;
        private Object key;
        private ProgressBar progressBar;
        private TextView textView;

        public ImageTask(ImageView view, ProgressBar bar, TextView textView) {
            imageViewRef = new WeakReference<ImageView>(view);
            this.progressBar = bar;
            this.textView = textView;
        }

        /**
         * Returns the view only while it still points back to this task. Once the view is rebound
         * to another task, this task's result is dropped.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewRef.get();
            if (this == getBitmapTask(imageView)) {
                return imageView;
            }
            return null;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // key stays null until this runs, and cancelPotentialWork treats a null key as
            // different work and cancels the task.
            key = params[0];
            String keyString = String.valueOf(key);
            // Wait here if work is paused and the task is not cancelled
            synchronized (lock) {
                // cancel(true) interrupts this thread. The interrupt is swallowed, but the loop
                // checks isCancelled again, so a cancelled task stops waiting.
                while (paused && !isCancelled()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Stays null when the task is cancelled or the view has been rebound, and processImage
            // is then skipped.
            Bitmap bitmap = null;
            // If this task has not been cancelled and the ImageView that was originally bound
            // to this task is still bound back to it, process the image
            if (!isCancelled() && getAttachedImageView() != null) {
                bitmap = processImage(params[0]);
            }

            // If the bitmap was processed and the image cache is available, then add the processed
            // bitmap to the cache. Cancellation is not checked here
            if (bitmap != null && cache != null) {
                cache.put(keyString, bitmap);
            }

            return bitmap;
        }

        /**
         * Wakes any task waiting on the lock
         */
        @Override
        protected void onCancelled(Bitmap value) {
            super.onCancelled(value);
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        protected void onPostExecute(Bitmap value) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            // drop the result if cancel was called on this task
            if (isCancelled()) {
                value = null;
            }

            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                if (this.textView != null)
                    this.textView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                setImageWithFade(imageView, value);
            } else if (imageView != null && this.textView != null) {
                imageView.setVisibility(View.GONE);
                this.textView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            // While loading, the text view replaces the image when both are given.
            final ImageView imageView = getAttachedImageView();
            if (imageView != null && this.textView != null) {
                this.textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }
        }
    }
}
