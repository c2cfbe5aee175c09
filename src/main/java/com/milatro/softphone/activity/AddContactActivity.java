/*
 * Collects a new contact's fields and posts them as JSON to the server whose base URL is stored in
 * preferences. The company is chosen in a search overlay that calls back setCompany. save sends
 * the request through the shared Volley queue with the stored auth token, and either onSaved or
 * onSaveError then hides the progress that save showed.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;
import app.search.SearchCompanyFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;
import com.milatro.stringeex.R;

import model.Company;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

/**
 * Form for a new customer contact: name, phone, email, job title and a company picked with
 * SearchCompanyFragment. Saves through POST /v1/contact and closes when the server accepts it.
 */
public class AddContactActivity extends BaseActivity {

    private EditText nameInput, phoneInput, emailInput, titleInput;
    private TextView companyLabel;
    /**
     * Null until a company is picked, in which case save leaves "company" out of the body.
     */
    private Company company;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        nameInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_phone);
        emailInput = findViewById(R.id.et_email);
        titleInput = findViewById(R.id.et_title);
        companyLabel = findViewById(R.id.tv_company);
        companyLabel.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    /**
     * Called by SearchCompanyFragment with the picked company.
     */
    public void setCompany(Company company) {
        this.company = company;
        // Expects a non-null company, because its name goes straight onto the label.
        companyLabel.setText(company.getName());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_company:
                // The search fragment is laid over the form in R.id.v_fragment under the tag
                // "SEARCH", which is the tag onBackPressed looks for to close it.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.v_fragment, new SearchCompanyFragment(), "SEARCH")
                        .commit();
                break;
            case R.id.btn_save:
                save();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open company search.
        Fragment searchFragment = getSupportFragmentManager().findFragmentByTag("SEARCH");
        if (searchFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
        } else {
            super.onBackPressed();
        }
    }

    private void save() {
        showProgress(R.string.executing);
        // The base URL comes from preferences, with a built-in default when none is stored; the
        // contact path is appended to it.
        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/contact";
        JSONObject data = new JSONObject();
        try {
            // Fields are sent trimmed but otherwise as typed, empty ones included; this form does
            // no checks of its own.
            data.put("name", nameInput.getText().toString().trim());
            data.put("phone", phoneInput.getText().toString().trim());
            data.put("email", emailInput.getText().toString().trim());
            data.put("job_title", titleInput.getText().toString().trim());
            if (company != null) {
                data.put("company", company.getId());
            }
        } catch (JSONException e) {
            // The catch only logs, and the request is still sent with whatever was put before the
            // exception.
            e.printStackTrace();
        }
        RequestQueues.sharedQueue(this).add(new JsonObjectRequest(Request.Method.POST, url, data,
                this::onSaved, this::onSaveError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(AddContactActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    private void onSaved(JSONObject response) {
        hideProgress();
        try {
            // An "r" of 0 means accepted; any other value shows the server's "msg" and keeps the
            // form open. getInt throws for a missing "r", which lands in the catch with no message
            // shown.
            if (response.getInt("r") == 0) {
                ChatUtils.showLongToastRes(this, R.string.contact_added);
                finish();
            } else {
                ChatUtils.showLongToast(this, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onSaveError(VolleyError error) {
        hideProgress();
        // A failure without a message only hides the progress, with no toast.
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }
}
