package app.sdk.request;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A Volley JSON request carrying a tag, so the caller can cancel its requests by tag.
 */
public class TagJsonObjectRequest extends JsonObjectRequest {

    public TagJsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener, String tag) {
        super(method, url, body, listener, errorListener);
        setTag(tag);
    }
}
