package app.http;

import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Helper class that is used to provide references to initialized RequestQueues.
 */
public class RequestQueues {
    private static RequestQueue sharedQueue;

    /**
     * The one started queue that every screen, adapter and service adds its requests to. It is
     * built on first use and runs for the life of the process.
     */
    public static synchronized RequestQueue sharedQueue(Context context) {
        if (sharedQueue == null) {
            sharedQueue = newQueue(context);
        }
        return sharedQueue;
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newQueue(Context context) {
        // A null stack makes newQueueWithStack use its default, HurlStack.
        return newQueueWithStack(context, null);
    }

    /**
     * Holds the application context rather than the caller's, and resolves the cache directory
     * lazily on the first get(), as "volley" under the app cache dir. The queue is started before
     * it is returned.
     */
    private static RequestQueue buildQueue(Context ctx, Network network) {
        final Context appContext;
        appContext = ctx.getApplicationContext();
        DiskBasedCache.FileSupplier provider = new DiskBasedCache.FileSupplier() {

            private File cacheDir = null;

            @Override
            public File get() {
                if (cacheDir == null) {
                    cacheDir = new File(appContext.getCacheDir(), "volley");
                }
                return cacheDir;
            }
        };
        RequestQueue queue = new RequestQueue(new DiskBasedCache(provider), network);
        queue.start();

        return queue;
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack   An {@link HttpStack} to use for the network, or null for default.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newQueueWithStack(Context context, HttpStack stack) {
        BasicNetwork network;
        if (stack == null) {
            // The default stack is HttpURLConnection-based.
            network = new BasicNetwork(new HurlStack());
        } else {
            network = new BasicNetwork(stack);
        }
        return buildQueue(context, network);
    }
}
