package app.sdk.request;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's own preferences: stored push tokens with their registration state, pending
 * unregistrations and call stats.
 */
public class LocalStore {
    private final SharedPreferences preferences;

    private LocalStore(Context context) {
        preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
    }

    public static LocalStore getInstance(Context context) {
        return new LocalStore(context);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /** Stores {token, status} under the key. */
    public void savePushToken(String key, String token, String status) {
        try {
            putString(key, new JSONObject().put("token", token).put("status", status).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Stores {token, user_id, project_id} under the key. */
    public void saveVoipToken(String key, String token, String userId, int projectId) {
        try {
            putString(key, new JSONObject().put("token", token).put("user_id", userId).put("project_id", projectId).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the token stored under "push_register_<package>" to the "push_unregister" list as
     * {token, user_id, project_id, user_name}, which ConnectCommand sends on the next connection.
     */
    public void savePushUnregister(String packageName, String userId, int projectId) {
        String push = getString("push_register_" + packageName);
        String pending = getString("push_unregister");
        if (push == null || userId == null) {
            return;
        }
        try {
            JSONArray list = new JSONArray(pending != null ? pending : "[]");
            list.put(new JSONObject().put("token", new JSONObject(push).getString("token")).put("user_id", userId)
                    .put("project_id", projectId).put("user_name", packageName + "." + projectId + "." + userId));
            putString("push_unregister", list.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
