/*
 * Edits the user's name and phone, pre-filled from saved preferences along with the avatar image.
 * Pressing update sends a PUT with the trimmed name and phone, with the stored auth token as a
 * header. Only when the reply's "r" is 0 are the new values written back to preferences and
 * returned to the calling activity as "name" and "phone" extras with RESULT_OK before the screen
 * closes. Otherwise the server message is shown and the form stays open. The toolbar's home arrow
 * acts as back.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import de.hdodenhof.circleimageview.CircleImageView;
import com.milatro.stringeex.R;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

public class EditProfileActivity extends BaseActivity {
    private CircleImageView avatarView;
    private EditText nameInput, phoneInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        setupToolbar();

        avatarView = findViewById(R.id.im_avatar);
        nameInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_phone);
        String strName = PrefsHelper.getInstance(this).getString("com.milatro.softphone.user_name", "");
        // Fields are filled only for non-empty stored values, so an empty field keeps whatever the
        // layout defines.
        if (strName != null && strName.length() > 0) {
            nameInput.setText(strName);
        }
        String strPhone = PrefsHelper.getInstance(this).getString("com.milatro.softphone.phone", "");
        if (strPhone != null && strPhone.length() > 0) {
            phoneInput.setText(strPhone);
        }
        String strAvatar = PrefsHelper.getInstance(this).getString("com.milatro.softphone.avatar", "");
        // The avatar is also skipped when the stored value is the literal text "null", compared
        // case-insensitively.
        if (strAvatar != null && strAvatar.length() > 0 && !strAvatar.equalsIgnoreCase("null")) {
            ChatUtils.loadAvatar(strAvatar, "", avatarView, 0);
        }
        findViewById(R.id.btn_update).setOnClickListener(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getTitleController();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back_white);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                // The progress indicator is shown before the request; both the response and error
                // callbacks hide it again.
                showProgress(R.string.executing);
                submitProfileUpdate();
                break;
        }
    }

    private void submitProfileUpdate() {
        String serviceUrl = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.voip.example");
        String url = serviceUrl + "/v1/account/update";

        Map<String, Object> params = new HashMap<>();
        // Values are trimmed but not otherwise checked, so an empty name or phone is sent as-is.
        String name = nameInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        params.put("name", name);
        params.put("phone", phone);

        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.PUT,
                url,
                jsonObject,
                response -> onUpdateResponse(name, phone, response),
                error -> onUpdateError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PrefsHelper.getInstance(EditProfileActivity.this).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }
        };

        RequestQueues.sharedQueue(this).add(request);
    }

    /**
     * Preferences are changed only after the server confirms with r == 0. A missing or non-numeric
     * "r" throws JSONException, which is only printed, and the screen stays open.
     */
    private void onUpdateResponse(String name, String phone, JSONObject response) {
        hideProgress();
        try {
            int r = response.getInt("r");
            if (r == 0) {
                ChatUtils.showLongToastRes(this, R.string.update_info_success);

                PrefsHelper.getInstance(this).putString("com.milatro.softphone.user_name", name);
                PrefsHelper.getInstance(this).putString("com.milatro.softphone.phone", phone);

                Intent data = new Intent();
                data.putExtra("name", name);
                data.putExtra("phone", phone);
                // The caller receives the same values under the extras "name" and "phone" and must
                // check for RESULT_OK.
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                ChatUtils.showLongToast(this, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onUpdateError(VolleyError error) {
        hideProgress();
        // Errors without a message produce no toast.
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returning true for every item marks all menu selections as handled, not just the home
        // arrow.
        return true;
    }
}
