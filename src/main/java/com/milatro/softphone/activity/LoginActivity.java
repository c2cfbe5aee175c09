/*
 * Turns an account and password into a stored session. onClick checks the fields, and login posts
 * them to /v1/account/login under the stored base URL. onLoginResponse copies the values from the
 * reply's "data" object into PrefsHelper under the keys the other screens read. It then sets the
 * "logined" flag that MainActivity checks before starting its service, broadcasts to close the
 * domain screen, and opens MainActivity.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

/**
 * Asks for the account and password, logs in at the stored base URL and keeps what the other
 * screens and the service read: the tokens, the signalling hosts and the user's details. Then the
 * domain screen is closed and the main screen opened.
 */
public class LoginActivity extends BaseActivity {

    private EditText accountInput;
    private EditText passwordInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountInput = findViewById(R.id.et_account);
        passwordInput = findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_login) {
            String account = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString();
            // As in the other forms, a click with an empty field does nothing.
            if (account.length() > 0 && password.length() > 0) {
                login(account, password);
            }
        }
    }

    private void login(String account, String password) {
        // The base URL saved earlier in preferences, with the login path appended; unlike the
        // other forms there is no built-in fallback.
        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "") + "/v1/account/login";
        JSONObject body = new JSONObject();
        try {
            body.put("account", account);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shown after the body is built and hidden in both the response path and the error path.
        showProgress(R.string.executing);
        RequestQueues.sharedQueue(this).add(new JsonObjectRequest(Request.Method.POST, url, body,
                response -> onLoginResponse(response),
                error -> {
                    // Every network or parse failure gives the same generic message, whatever its
                    // cause.
                    hideProgress();
                    ChatUtils.showLongToastRes(this, R.string.error_occured);
                }));
    }

    private void onLoginResponse(JSONObject response) {
        hideProgress();
        // Any "r" other than 0, including a missing one through the -1 default, stops here with
        // the server's message and stores nothing.
        if (response.optInt("r", -1) != 0) {
            ChatUtils.showLongToast(this, response.optString("msg"));
            return;
        }
        JSONObject data = response.optJSONObject("data");
        // A success without "data" is treated as an error, and nothing is stored.
        if (data == null) {
            ChatUtils.showLongToastRes(this, R.string.error_occured);
            return;
        }
        PrefsHelper prefs = PrefsHelper.getInstance(this);
        // optString yields an empty string for a missing field, so an absent value overwrites an
        // earlier one instead of keeping it.
        prefs.putString("com.milatro.softphone.authen_token", data.optString("authen_token"));
        prefs.putString("com.milatro.softphone.access_token", data.optString("access_token"));
        // The hosts and sip_numbers arrays are stored as their JSON text; String.valueOf turns a
        // missing array into the text "null".
        prefs.putString("com.milatro.softphone.hosts", String.valueOf(data.optJSONArray("hosts")));
        prefs.putString("com.milatro.softphone.user_id", data.optString("user_id"));
        prefs.putString("com.milatro.softphone.account_id", data.optString("account_id"));
        prefs.putString("com.milatro.softphone.user_name", data.optString("user_name"));
        prefs.putString("com.milatro.softphone.phone", data.optString("phone"));
        prefs.putString("com.milatro.softphone.avatar", data.optString("avatar"));
        prefs.putString("com.milatro.softphone.sip_numbers", String.valueOf(data.optJSONArray("sip_numbers")));
        prefs.putString("com.milatro.softphone.custom_id", data.optString("custom_id"));
        // Written last, after all the values it stands for are in place.
        prefs.putBoolean("com.milatro.softphone.logined", true);
        // The local broadcast closes the domain screen and finish closes this one, so neither
        // stays beneath MainActivity.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastAction.FINISH_SUBDOMAIN_ACTIVITY.getAction()));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
