/*
 * Edits a contact's name, job title and company and saves them with an authenticated PUT request.
 * The contact arrives as a serializable intent extra and fills the views in onCreate. Tapping the
 * company opens a search fragment tagged "SEARCH", and Back closes that fragment before the
 * activity. setCompany writes a chosen company into the contact. submitUpdate sends only non-empty
 * fields to the URL stored by SubDomainActivity. On success the same fields are applied to the
 * contact, which goes back to the caller with RESULT_OK.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;
import app.search.SearchCompanyFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;
import com.milatro.stringeex.R;

import model.Company;
import model.Contact;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

public class UpdateContactActivity extends BaseActivity {

    /**
     * Shared between setCompany, submitUpdate and onUpdateResponse; it must be present in the
     * launching intent, since onCreate uses it at once.
     */
    private Contact contact;
    private TextView nameLabel, companyLabel;
    private EditText nameInput, titleInput;

    /**
     * The name and title are the trimmed values captured at submit time. An empty one leaves the
     * contact's old value, the same as it was left out of the request body.
     */
    private void onUpdateResponse(final String name, final String title, JSONObject response) {
        hideProgress();
        try {
            if (response.getInt("r") == 0) {
                if (name.length() > 0) {
                    contact.setName(name);
                }
                if (title.length() > 0) {
                    contact.setJobTitle(title);
                }
                Intent intent = new Intent();
                intent.putExtra("contact", contact);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                // optString yields an empty toast rather than an exception when msg is absent.
                ChatUtils.showLongToast(this, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress is always hidden, but a toast appears only when Volley supplies a message.
     */
    private void onUpdateError(VolleyError error) {
        hideProgress();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    private void submitUpdate() {
        showProgress(R.string.executing);
        final String name = nameInput.getText().toString().trim();
        final String title = titleInput.getText().toString().trim();
        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/contact/" + contact.getId();
        RequestQueue queue = RequestQueues.sharedQueue(this);
        JSONObject data = new JSONObject();
        try {
            if (name.length() > 0) {
                data.put("name", name);
            }
            if (title.length() > 0) {
                data.put("job_title", title);
            }
            // The company id comes from setCompany or the incoming contact, and is sent
            // only when non-empty.
            String company = contact.getCompanyId();
            if (company != null && company.length() > 0) {
                data.put("company", company);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onUpdateResponse(name, title, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onUpdateError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Falls back to an empty token when none is saved, and the request is still sent.
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(UpdateContactActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };
        queue.add(request);
    }

    /**
     * Changes only local state; the new company id is sent by the next submitUpdate.
     */
    public void setCompany(Company company) {
        contact.setCompanyId(company.getId());
        contact.setCompanyName(company.getName());
        companyLabel.setText(company.getName());
    }

    @Override
    public void onBackPressed() {
        // The tag matches the one used when the search fragment is added in onClick.
        Fragment searchFragment = getSupportFragmentManager().findFragmentByTag("SEARCH");
        if (searchFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_company:
                SearchCompanyFragment fragment = new SearchCompanyFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.v_fragment, fragment, "SEARCH")
                        .commit();
                break;
            case R.id.btn_update:
                submitUpdate();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contact);
        Intent intent = getIntent();
        contact = (Contact) intent.getSerializableExtra("contact");
        nameLabel = findViewById(R.id.tv_name);
        nameInput = findViewById(R.id.et_name);
        companyLabel = findViewById(R.id.tv_company);
        companyLabel.setOnClickListener(this);
        titleInput = findViewById(R.id.et_title);
        Button updateButton = findViewById(R.id.btn_update);
        updateButton.setOnClickListener(this);
        ImageButton backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        String name = contact.getName();
        // The literal text "null" counts as missing, as it does for the avatar, company and title
        // below.
        if (name != null && name.length() > 0 && !name.equalsIgnoreCase("null")) {
            nameLabel.setText(name);
            nameInput.setText(name);
        }
        ImageView avatar = findViewById(R.id.im_avatar);
        String avatarUrl = contact.getAvatar();
        // With no avatar URL but a usable name, the image is hidden and initials are shown; with
        // neither, the image view stays as it is.
        if (avatarUrl == null || avatarUrl.equalsIgnoreCase("null") || avatarUrl.length() <= 0) {
            if (name != null && name.length() > 0 && !name.equalsIgnoreCase("null")) {
                avatar.setVisibility(View.GONE);
                String initials = ChatUtils.getInitials(name);
                TextView tvAva = findViewById(R.id.tv_ava);
                tvAva.setText(initials);
            }
        } else {
            ChatUtils.loadAvatar(contact.getAvatar(), name, avatar, 0);
        }
        String company = contact.getCompanyName();
        if (company != null && company.length() > 0 && !company.equalsIgnoreCase("null")) {
            companyLabel.setText(company);
        }
        String title = contact.getJobTitle();
        if (title != null && title.length() > 0 && !title.equalsIgnoreCase("null")) {
            titleInput.setText(title);
        }
    }
}
