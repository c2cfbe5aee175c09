package app.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import app.net.Network;
import app.net.RequestQueue;

import java.io.File;

/**
 * Helper class that is used to provide references to initialized RequestQueues.
 */
public class RequestQueues {

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newQueue(Context context) {
        // A null stack makes newQueueWithStack pick the default stack for the running API level.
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
        DiskCache.CacheDirProvider provider = new DiskCache.CacheDirProvider() {

            private File cacheDir = null;

            @Override
            public File get() {
                if (cacheDir == null) {
                    cacheDir = new File(appContext.getCacheDir(), "volley");
                }
                return cacheDir;
            }
        };
        RequestQueue queue = new RequestQueue(new DiskCache(provider), network);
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
            // API 9 and later use UrlStack; older releases fall back to the Apache-based client,
            // which needs a user agent.
            if (Build.VERSION.SDK_INT >= 9) {
                network = new BasicNetwork(new UrlStack());
            } else {
                // Kept if the package lookup fails; otherwise it becomes
                // "<package>/<versionCode>", e.g. versionCode 42 gives "<package>/42".
                String userAgent = "volley/0";
                try {
                    String packageName = context.getPackageName();
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                    userAgent = packageName + "/" + info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }

                network = new BasicNetwork(
                        new HttpClientStack(AndroidHttpClient.newInstance(userAgent)));
            }
        } else {
            network = new BasicNetwork(stack);
        }
        return buildQueue(context, network);
    }
}
