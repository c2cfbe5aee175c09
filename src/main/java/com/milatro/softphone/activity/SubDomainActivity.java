/*
 * Lets the user enter a server host name, checks it against that server, and stores it before
 * login. While the user types, the input offers suggestions that complete the typed text with
 * known suffixes. Pressing Next validates and normalises the text, then sends a GET request
 * through the shared Volley queue. onDomainResponse or onDomainError hides the progress and
 * reports the outcome. On success, the domain and its https base URL are saved to preferences,
 * which UpdateContactActivity later reads as its API base. The activity stays open under
 * LoginActivity until a FINISH_SUBDOMAIN_ACTIVITY local broadcast finishes it.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

public class SubDomainActivity extends BaseActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private BroadcastReceiver domainReceiver;
    private MaterialAutoCompleteTextView domainInput;

    /**
     * The domain must contain a dot, which onClick ensures by always ending it with a known
     * suffix.
     */
    private void checkDomain(final String domain) {
        String url = "https://" + domain + "/v1/domain/" + domain.substring(0, domain.indexOf("."));
        RequestQueue requestQueue = RequestQueues.sharedQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onDomainResponse(domain, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onDomainError(domain, error);
                    }
                });
        requestQueue.add(request);
    }

    /**
     * Checks trimmed text, so only inner spaces are rejected with a toast; empty input returns
     * false without any message.
     */
    private boolean validateDomainInput() {
        String s = domainInput.getText().toString().trim();
        if (s.length() == 0) {
            return false;
        } else if (s.contains(" ")) {
            ChatUtils.showLongToast(this, getString(R.string.domain_invalid));
            return false;
        }
        return true;
    }

    /**
     * Result codes: 0 saves the domain, 2 means not found, and any other code shows the server's
     * msg text. "msg" is read before r is checked, so a response without it goes to the catch even
     * when r is 0.
     */
    private void onDomainResponse(String domain, JSONObject response) {
        hideProgress();
        try {
            int r = response.getInt("r");
            String msg = response.getString("msg");
            if (r == 0) {
                // The domain and the base URL are stored as a pair; other screens build request
                // URLs from the url key.
                PrefsHelper.getInstance(this).putString("com.milatro.softphone.domain", domain);
                PrefsHelper.getInstance(this).putString("com.milatro.softphone.url", "https://" + domain);
                // This activity is not finished here, so Back from login returns to it until the
                // finish broadcast arrives.
                startActivity(new Intent(this, LoginActivity.class));
            } else if (r == 2) {
                ChatUtils.showLongToastRes(this, R.string.domain_not_found);
            } else {
                ChatUtils.showLongToast(this, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ChatUtils.showLongToastRes(this, R.string.error_occured);
        }
    }

    private void onDomainError(String domain, VolleyError error) {
        hideProgress();
        // The toast includes the host that was tried, after any default suffix was appended.
        ChatUtils.showLongToast(this, getString(R.string.domain_not_found_or_cannot_connect, domain));
    }

    /**
     * Returning false leaves the action unconsumed, so the editor's default Done or Enter handling
     * still runs after the keyboard hides.
     */
    private boolean onDomainEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || i == EditorInfo.IME_ACTION_DONE) {
            ChatUtils.hideKeyboard(SubDomainActivity.this);
            domainInput.clearFocus();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                if (validateDomainInput()) {
                    showProgress(R.string.executing);
                    // Lowercasing makes the suffix checks below case-insensitive; for example
                    // "Acme.COM" becomes "acme.com" and keeps its suffix.
                    String domain = domainInput.getText().toString().trim().toLowerCase();
                    // Without a known suffix the input is taken as a sub-domain of the default host
                    if (!domain.endsWith(".softphone.example") && !domain.endsWith(".com") && !domain.endsWith(".com.vn") && !domain.endsWith(".vn")) {
                        // For example "acme" becomes "acme.softphone.example". Writing it back
                        // shows the host actually checked, and also re-runs the TextWatcher.
                        domain += ".softphone.example";
                        domainInput.setText(domain);
                    }
                    checkDomain(domain);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subdomain);
        Button nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        domainInput = findViewById(R.id.et_domain);
        domainInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A new adapter is built on every change; when the text is blank, the previous
                // suggestions stay set.
                final String s = charSequence.toString().trim();
                if (s.length() > 0) {
                    // Suggest full host names completing the typed text
                    String[] domains;
                    // For example "acme.softphone" suggests "acme.softphone.com" and
                    // "acme.softphone.com.vn".
                    if (s.endsWith(".softphone")) {
                        domains = new String[2];
                        domains[0] = s + ".com";
                        domains[1] = s + ".com.vn";
                    } else if (s.endsWith(".com")) {
                        // "acme.com" only gets "acme.com.vn", since ".com" is already a complete
                        // suffix.
                        domains = new String[1];
                        domains[0] = s + ".vn";
                    } else if (s.endsWith(".")) {
                        // A trailing dot means only the suffix is missing; "acme." suggests
                        // "acme.softphone.example", "acme.com" and "acme.com.vn".
                        domains = new String[3];
                        domains[0] = s + "softphone.example";
                        domains[1] = s + "com";
                        domains[2] = s + "com.vn";
                    } else {
                        domains = new String[3];
                        domains[0] = s + ".softphone.example";
                        domains[1] = s + ".com";
                        domains[2] = s + ".com.vn";
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(SubDomainActivity.this, android.R.layout.simple_list_item_1, domains);
                    domainInput.setAdapter(adapter);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() > 0) {
                    // Only the look changes; the button stays clickable, and validateDomainInput
                    // blocks empty input.
                    nextButton.setBackgroundResource(R.drawable.btn_next);
                } else {
                    nextButton.setBackgroundResource(R.drawable.btn_next_disable);
                }
            }
        });
        domainInput.setOnEditorActionListener((textView, i, keyEvent) -> onDomainEditorAction(textView, i, keyEvent));
        domainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Lets another screen close this one through a local broadcast once login no
                // longer needs it.
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(domainReceiver, new IntentFilter(BroadcastAction.FINISH_SUBDOMAIN_ACTIVITY.getAction()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(domainReceiver);
    }
}
