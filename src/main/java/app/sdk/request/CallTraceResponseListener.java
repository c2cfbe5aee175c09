package app.sdk.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Logs the server's answer to a call-trace upload, with the call and the time span it covered.
 */
public class CallTraceResponseListener implements Response.Listener<JSONObject> {
    private final Context context;
    private final String callId;
    private final long endTime;
    private final long beginTime;

    public CallTraceResponseListener(Context context, String callId, long endTime, long beginTime) {
        this.context = context;
        this.callId = callId;
        this.endTime = endTime;
        this.beginTime = beginTime;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d("CallTrace", "Trace of call " + callId + " (" + beginTime + "-" + endTime + ") sent: " + response);
    }
}
