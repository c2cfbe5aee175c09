/*
 * Creates a note for one contact. onClick checks the two fields, and createNote posts title, text,
 * task_type 0 and the contact id from the starting intent. onCreateResponse then returns RESULT_OK
 * so the caller can reload. The toolbar's up arrow goes through onBackPressed, just as the back
 * key does.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;
import com.milatro.stringeex.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

/**
 * Adds a note (task_type 0) to the contact in the "contact_id" extra, the way AddTaskActivity adds
 * a task; ContactDetailActivity starts it with request code 3 and reloads its notes on RESULT_OK.
 */
public class AddNoteActivity extends BaseActivity {

    /**
     * subjectInput is sent as "title" and noteInput as "note".
     */
    private EditText subjectInput, noteInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        subjectInput = findViewById(R.id.et_subject);
        noteInput = findViewById(R.id.et_detail);
        findViewById(R.id.btn_add).setOnClickListener(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.add_note);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back_white);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_add) {
            return;
        }
        // Same first checks as a task: a subject, then a text.
        if (subjectInput.getText().toString().equals("")) {
            ChatUtils.showLongToastRes(this, R.string.subject_missing);
        } else if (noteInput.getText().toString().equals("")) {
            ChatUtils.showLongToastRes(this, R.string.detail_missing);
        } else {
            // The id is read from the intent only at send time. A missing extra gives null, and
            // JSONObject.put with a null value leaves "contact_id" out of the body.
            createNote(getIntent().getStringExtra("contact_id"));
        }
    }

    private void createNote(String contactId) {
        showProgress(R.string.executing);
        String endpoint = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/notecontact";
        JSONObject jo = new JSONObject();
        try {
            jo.put("title", subjectInput.getText().toString());
            jo.put("note", noteInput.getText().toString());
            // Fixed at 0 here, while the other three values come from the form and the intent.
            jo.put("task_type", 0);
            jo.put("contact_id", contactId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent on the shared Volley queue; the auth header is read from preferences when the
        // request is sent.
        RequestQueues.sharedQueue(this).add(new JsonObjectRequest(Request.Method.POST, endpoint, jo, this::onCreateResponse, this::onCreateError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(AddNoteActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up item is acted on, but true is returned for every item, so no item reaches
        // the default handling.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    private void onCreateResponse(JSONObject jo) {
        hideProgress();
        // optInt with a -1 default treats a missing or non-numeric "r" as a failure instead of
        // throwing.
        if (jo.optInt("r", -1) == 0) {
            ChatUtils.showLongToastRes(this, R.string.create_note_success);
            // The result carries no data; the result code alone is what the caller acts on.
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            ChatUtils.showLongToast(this, jo.optString("msg"));
        }
    }

    private void onCreateError(VolleyError error) {
        hideProgress();
        // A failure without a message only hides the progress, with no toast.
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }
}
