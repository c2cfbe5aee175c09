package app.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one started RequestQueue.
 */
public class RequestQueues {
    private static RequestQueue sharedQueue;

    /**
     * The one started queue that every screen, adapter and service adds its requests to. It is
     * built on first use, on the application context, and runs for the life of the process.
     */
    public static synchronized RequestQueue sharedQueue(Context context) {
        if (sharedQueue == null) {
            sharedQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedQueue;
    }
}
