/*
 * Exercises EditProfileActivity and ChangePasswordActivity while logged in as agent2, checking the
 * screens and StubData's account record for agent2. The tests change that shared record, so
 * tearDown restores its password, name and phone. setUp also calls tearDown before logging in, so
 * every test starts from the same values. The password tests fill three fields, submit, and wait
 * for the toast of the rule that refused the change. The meter test types into the new-password
 * field and reads the strength views after each change.
 */
package com.milatro.softphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milatro.stringeex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.helpers.PrefsHelper;
import stubs.StubData;
import testing.TestSupport;

/** Editing the profile and changing the password (as agent2, whose password is put back after). */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndPasswordTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Resets agent2 before the login below, so that login uses secret2 whatever state the
        // record was left in.
        tearDown();
        TestSupport.login("agent2", "secret2");
    }

    @After
    public void tearDown() {
        // The record is edited in place; the update test reads this same record back, so it is
        // state shared across tests.
        StubData.Account agent2 = StubData.get().accounts.get("agent2");
        agent2.password = "secret2";
        agent2.name = "Bob Agent";
        agent2.phone = "0901000002";
    }

    @Test
    public void editedNameAndPhoneAreSavedAndReturned() {
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The name field is first checked to hold the logged-in profile's name.
        assertEquals("Bob Agent", ((EditText) activity.findViewById(R.id.et_name)).getText().toString());
        ((EditText) activity.findViewById(R.id.et_name)).setText(" Bobby ");
        ((EditText) activity.findViewById(R.id.et_phone)).setText("0911222333");
        // The name was typed with surrounding spaces; the checks below expect "Bobby", trimmed, in
        // both the result intent and the account record.
        activity.findViewById(R.id.btn_update).performClick();
        // The screen finishing marks that the update came back and a result was set.
        TestSupport.waitUntil("update", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Bobby", shadowOf(activity).getResultIntent().getStringExtra("name"));
        assertEquals("Bobby", StubData.get().accounts.get("agent2").name);
        // The new phone is checked in the preferences, not in StubData.
        assertEquals("0911222333", PrefsHelper.getInstance(activity).getString("com.milatro.softphone.phone", ""));
    }

    /**
     * Set by each password test before type or submitRefused is called; both helpers use it
     * without a null check.
     */
    private ChangePasswordActivity passwordScreen;

    /**
     * Fills the old, new and repeated password; callers always pass all three, so no earlier value
     * is left over.
     */
    private void type(String old, String pass, String again) {
        ((EditText) passwordScreen.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) passwordScreen.findViewById(R.id.et_new_password)).setText(pass);
        ((EditText) passwordScreen.findViewById(R.id.et_re_new_password)).setText(again);
    }

    /**
     * Taps change, waits until the toast equals the given resource's text, then confirms the
     * screen is still open, which separates a refusal from success.
     */
    private void submitRefused(int messageRes) {
        passwordScreen.findViewById(R.id.btn_change).performClick();
        TestSupport.waitUntil("refusal", () -> passwordScreen.getString(messageRes).equals(TestSupport.lastToast()));
        assertFalse(passwordScreen.isFinishing());
    }

    @Test
    public void badPasswordsAreRefusedAndTheNewOneIsWhatLoginAccepts() {
        passwordScreen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each refusal keeps the other inputs valid, so only one rule can be the cause: six
        // characters is too short, then whitespace, then a retype mismatch, then a wrong old
        // password.
        type("secret2", "short1", "short1");
        submitRefused(R.string.password_length_not_enough);
        type("secret2", "with space1", "with space1");
        submitRefused(R.string.password_no_whitespace);
        type("secret2", "NewSecret1!", "NewSecret2!");
        submitRefused(R.string.password_retype_incorrect);
        type("wrong-old", "NewSecret1!", "NewSecret1!");
        submitRefused(R.string.old_password_incorrect);

        type("secret2", "NewSecret1!", "NewSecret1!");
        passwordScreen.findViewById(R.id.btn_change).performClick();
        TestSupport.waitUntil("change", passwordScreen::isFinishing);
        assertEquals(passwordScreen.getString(R.string.change_password_success), TestSupport.lastToast());
        // Logging in with the new password shows the change reached the account; tearDown then
        // puts secret2 back.
        TestSupport.login("agent2", "NewSecret1!");
    }

    @Test
    public void strengthMeterFollowsTheNewPassword() {
        passwordScreen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        View meter = passwordScreen.findViewById(R.id.v_pass_str);
        TextView label = passwordScreen.findViewById(R.id.tv_strength);
        EditText input = passwordScreen.findViewById(R.id.et_new_password);
        // The meter is hidden while the field is empty, both at start and after clearing at the
        // end.
        assertEquals(View.GONE, meter.getVisibility());
        input.setText("abc");
        assertEquals(View.VISIBLE, meter.getVisibility());
        assertEquals(passwordScreen.getString(R.string.weak), label.getText().toString());
        // Lowercase letters plus one digit, nine characters long, rate medium while the strong bar
        // stays at 0.
        input.setText("abcdefgh1");
        assertEquals(passwordScreen.getString(R.string.medium), label.getText().toString());
        assertEquals(0, ((ProgressBar) passwordScreen.findViewById(R.id.prg_strong)).getProgress());
        // Digits alone are one class of characters, however many there are.
        input.setText("123456789");
        assertEquals(passwordScreen.getString(R.string.weak), label.getText().toString());
        // Upper and lower case, a digit and a symbol rate strong and fill the bar to 100.
        input.setText("Abcdefgh1!");
        assertEquals(passwordScreen.getString(R.string.strong), label.getText().toString());
        assertEquals(100, ((ProgressBar) passwordScreen.findViewById(R.id.prg_strong)).getProgress());
        input.setText("");
        assertEquals(View.GONE, meter.getVisibility());
    }
}
