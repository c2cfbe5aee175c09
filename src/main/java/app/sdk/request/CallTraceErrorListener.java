package app.sdk.request;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Logs a failed call-trace upload; the trace is not retried.
 */
public class CallTraceErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("CallTrace", "Failed to send the call trace", error);
    }
}
