/*
 * Runs the change-password screen, which has three password inputs, a three-bar strength meter and
 * a change button. Each input's watcher recomputes the button background, and the new-password
 * watcher also updates the meter and the passwordStrength field. A tap on change checks the inputs
 * locally: non-empty, at least 8 characters, no whitespace, and the retyped password matching. It
 * then sends a PUT with a JSON body of the old, new and retyped passwords, plus the stored auth
 * token as a header. The reply's "r" code decides whether the screen closes, shows the
 * wrong-old-password message, or shows the server's own message.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.milatro.softphone.common.PasswordStrength;
import com.milatro.stringeex.R;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

public class ChangePasswordActivity extends BaseActivity {
    private ImageButton backButton;
    private Button changeButton;
    private ProgressBar weakProgress, mediumProgress, strongProgress;
    private TextView strengthText;
    private View strengthView;
    private TextInputEditText oldPasswordInput, reNewPasswordInput, newPasswordInput;

    /**
     * Latest PasswordStrength.evaluate result for the new password; it stays NONE until the first
     * edit of that field.
     */
    private PasswordStrength passwordStrength = PasswordStrength.NONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // An ImageSpan draws its drawable using the drawable's bounds, so without setBounds the
        // icon would have zero size and not appear.
        Drawable keyDrawable = getResources().getDrawable(R.drawable.ic_key);
        keyDrawable.setBounds(0, 0, keyDrawable.getIntrinsicWidth(), keyDrawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(keyDrawable, ImageSpan.ALIGN_BOTTOM);

        // The key icon replaces the first 6 characters of each warning text
        TextView tvWarning1 = findViewById(R.id.tv_warning1);
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.password_warning1));
        // The span covers indices [0, 6), so the warning string must be at least 6 characters long
        // or setSpan throws IndexOutOfBoundsException.
        spannableString.setSpan(imageSpan, 0, 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvWarning1.setText(spannableString);

        TextView tvWarning2 = findViewById(R.id.tv_warning2);
        spannableString = new SpannableString(getResources().getString(R.string.password_warning2));
        spannableString.setSpan(imageSpan, 0, 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvWarning2.setText(spannableString);

        backButton = findViewById(R.id.btn_back);
        // Both buttons pass this activity as listener, so clicks arrive in onClick below, which
        // dispatches on the view id.
        backButton.setOnClickListener(this);
        changeButton = findViewById(R.id.btn_change);
        changeButton.setOnClickListener(this);

        weakProgress = findViewById(R.id.prg_weak);
        mediumProgress = findViewById(R.id.prg_medium);
        strongProgress = findViewById(R.id.prg_strong);
        strengthText = findViewById(R.id.tv_strength);
        strengthView = findViewById(R.id.v_pass_str);

        oldPasswordInput = findViewById(R.id.et_old_password);
        newPasswordInput = findViewById(R.id.et_new_password);
        reNewPasswordInput = findViewById(R.id.et_re_new_password);

        // Only afterTextChanged does work, so the button background is recomputed once after every
        // edit of the old password.
        oldPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateChangeButton();
            }
        });

        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Evaluated with a minimum length of 8, the same limit onClick enforces before
                // submitting.
                passwordStrength = PasswordStrength.evaluate(s.toString(), 8);
                // NONE hides the meter, and each higher level fills one more bar (WEAK one, MEDIUM
                // two, STRONG three). Every case sets all three bars so that dropping from STRONG
                // to WEAK clears the bars that were filled before.
                switch (passwordStrength) {
                    case NONE:
                        strengthView.setVisibility(View.GONE);
                        break;
                    case WEAK:
                        strengthView.setVisibility(View.VISIBLE);
                        strengthText.setText(R.string.weak);
                        strengthText.setTextColor(getResources().getColor(R.color.red_dark));
                        weakProgress.setProgress(100);
                        mediumProgress.setProgress(0);
                        strongProgress.setProgress(0);
                        break;
                    case MEDIUM:
                        strengthView.setVisibility(View.VISIBLE);
                        strengthText.setText(R.string.medium);
                        strengthText.setTextColor(getResources().getColor(R.color.alphabet_n));
                        weakProgress.setProgress(100);
                        mediumProgress.setProgress(100);
                        strongProgress.setProgress(0);
                        break;
                    case STRONG:
                        strengthView.setVisibility(View.VISIBLE);
                        strengthText.setText(R.string.strong);
                        strengthText.setTextColor(getResources().getColor(R.color.alphabet_j));
                        weakProgress.setProgress(100);
                        mediumProgress.setProgress(100);
                        strongProgress.setProgress(100);
                        break;
                }
                // The new password also counts toward hasAllInputs, so the button state is
                // refreshed here after the meter.
                updateChangeButton();
            }
        });

        reNewPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateChangeButton();
            }
        });
    }

    /**
     * Only the background drawable changes here; the button stays clickable, which is why onClick
     * checks hasAllInputs again.
     */
    private void updateChangeButton() {
        if (hasAllInputs()) {
            changeButton.setBackgroundResource(R.drawable.login_button_selector);
        } else {
            changeButton.setBackgroundResource(R.drawable.btn_next_disable);
        }
    }

    /**
     * True only when all three fields are non-empty. Nothing is trimmed, so a field holding a
     * single space counts as filled.
     */
    private boolean hasAllInputs() {
        String oldPassword = oldPasswordInput.getText().toString();
        String reNewPassword = reNewPasswordInput.getText().toString();
        String password = newPasswordInput.getText().toString();

        return oldPassword.length() > 0 && reNewPassword.length() > 0 && password.length() > 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.btn_change:
                // A tap with any field empty does nothing and shows no message.
                if (hasAllInputs()) {
                    String password = newPasswordInput.getText().toString();
                    String reNewPassword = reNewPasswordInput.getText().toString();

                    // Zero means no warning. The rules are checked in order and only the first
                    // failure is reported, so "abc def" (7 characters) gets the length message,
                    // not the whitespace one.
                    int warningRes = 0;

                    if (password.length() < 8) {
                        warningRes = R.string.password_length_not_enough;
                    } else if (PasswordStrength.hasWhitespace(password)) {
                        warningRes = R.string.password_no_whitespace;
                    } else if (!reNewPassword.equals(password)) {
                        warningRes = R.string.password_retype_incorrect;
                    }

                    if (warningRes != 0) {
                        ChatUtils.showLongToastRes(this, warningRes);
                        return;
                    }

                    // The old password is only required to be non-empty here; its correctness is
                    // judged from the server reply (code 4).
                    submitPasswordChange();
                }
                break;
        }
    }

    private void submitPasswordChange() {
        String serviceUrl = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.voip.example");
        String url = serviceUrl + "/v1/account/changepassword";

        Map<String, Object> params = new HashMap<>();
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String reNewPassword = reNewPasswordInput.getText().toString();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        params.put("reNewPassword", reNewPassword);

        // The body carries the keys oldPassword, newPassword and reNewPassword, each taken as the
        // raw, untrimmed field text.
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.PUT,
                url,
                jsonObject,
                response -> onChangePasswordResponse(response),
                error -> onChangePasswordError(error)
        ){
            // Headers are built when Volley asks for them, so the token is read at send time; a
            // missing token is sent as an empty X-MILATRO-AUTH value.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PrefsHelper.getInstance(ChangePasswordActivity.this).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }
        };

        // The request runs asynchronously, and Volley delivers the success or error callback on
        // the main thread.
        RequestQueues.sharedQueue(this).add(request);
    }

    private void onChangePasswordResponse(JSONObject response) {
        hideProgress();
        try {
            // getInt throws JSONException when "r" is missing or not numeric; the catch below only
            // prints the trace, so the screen stays open with no message.
            int r = response.getInt("r");
            if (r == 0) {
                ChatUtils.showLongToastRes(this, R.string.change_password_success);
                finish();
            } else if (r == 4) {
                ChatUtils.showLongToastRes(this, R.string.old_password_incorrect);
            } else {
                // Any other code shows the server's "msg", and optString yields an empty string
                // when it is absent.
                ChatUtils.showLongToast(this, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onChangePasswordError(VolleyError error) {
        hideProgress();
        // Errors without a message produce no toast at all.
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }
}
