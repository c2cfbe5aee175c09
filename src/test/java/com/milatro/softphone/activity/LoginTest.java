/*
 * Drives the login screen with a typed account and password, then checks what the app keeps in
 * PrefsHelper afterward. On success that is the logined flag, user id, name, both tokens and the
 * host list, plus a FINISH_SUBDOMAIN_ACTIVITY broadcast and a start of MainActivity. On refusal it
 * is a toast and no started screen. The last two tests begin from TestSupport.login: one counts
 * the main screen's tabs, and the other checks that ChatUtils.logout clears the flag and token and
 * opens SubDomainActivity.
 */
package com.milatro.softphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;
import testing.TestSupport;

/** Login, the main screen and logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Read back by each test; it is fetched in setUp only after TestSupport.setUp and useDomain
     * have run.
     */
    private PrefsHelper prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.useDomain();
        prefs = PrefsHelper.getInstance(TestSupport.context());
    }

    /**
     * Builds a fresh LoginActivity through create, start and resume, fills both fields and taps
     * login. The outcome of the click can come later, so callers wait with TestSupport.waitUntil
     * before asserting.
     */
    private LoginActivity typeLogin(String account, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void goodPasswordStoresTheSessionAndOpensTheMainScreen() throws Exception {
        // A one-element array lets the anonymous receiver set a flag the test can read, because
        // captured locals must be effectively final.
        boolean[] domainScreenClosed = {false};
        // Registered before typeLogin, so a broadcast sent while logging in cannot be missed.
        LocalBroadcastManager.getInstance(TestSupport.context()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                domainScreenClosed[0] = true;
            }
        }, new android.content.IntentFilter(BroadcastAction.FINISH_SUBDOMAIN_ACTIVITY.getAction()));
        LoginActivity activity = typeLogin("agent1", "secret1");
        // peek leaves the started intent queued, so getNextStartedActivity on the next line still
        // finds it.
        TestSupport.waitUntil("main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("com.milatro.softphone.logined", false));
        assertTrue(domainScreenClosed[0]);
        assertEquals("alice@acme.example", prefs.getString("com.milatro.softphone.user_id", null));
        assertEquals("Alice Agent", prefs.getString("com.milatro.softphone.user_name", null));
        assertFalse(prefs.getString("com.milatro.softphone.authen_token", "").isEmpty());
        assertFalse(prefs.getString("com.milatro.softphone.access_token", "").isEmpty());
        JSONArray hosts = new JSONArray(prefs.getString("com.milatro.softphone.hosts", ""));
        assertEquals("signal.softphone.example", hosts.getJSONObject(0).getString("ip"));
        // Only checks that the stored port is a non-negative number; its exact value is not fixed
        // here.
        assertTrue(hosts.getJSONObject(0).getInt("port") >= 0);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity activity = typeLogin("agent1", "nope");
        // The toast is compared with the server's literal message, not with a string resource.
        TestSupport.waitUntil("toast", () -> "Wrong account or password".equals(TestSupport.lastToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.getBoolean("com.milatro.softphone.logined", false));
    }

    @Test
    public void emptyFieldDoesNothing() {
        LoginActivity activity = typeLogin("agent1", "");
        // Waits on a condition that is already true, so the checks below run after waitUntil's
        // pass rather than straight after the click.
        TestSupport.waitUntil("idle", () -> true);
        assertNull(TestSupport.lastToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mainScreenShowsItsTabs() {
        TestSupport.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Checks at least four tabs, so extra tabs keep this passing and fewer than four fail it.
        assertTrue(tabs.getTabCount() >= 4);
    }

    @Test
    public void logoutReturnsToTheDomainScreen() {
        TestSupport.login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // logout is called directly on the activity, and the next screen is read at once with no
        // wait.
        ChatUtils.logout(controller.get());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SubDomainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.getBoolean("com.milatro.softphone.logined", false));
        assertEquals("", prefs.getString("com.milatro.softphone.authen_token", ""));
    }
}
