/*
 * Covers SplashActivity's delayed hand-off and SubDomainActivity's domain check. splashNext builds
 * the splash, confirms nothing started at once, advances the main looper one second and returns
 * the screen then started. The logined preference picks SubDomainActivity or MainActivity, and a
 * tel: launch leaves its number in AppState.lastMessage. The domain tests type into the field, tap
 * next, then check the stored domain and URL, a refusal toast, or a start of LoginActivity.
 */
package com.milatro.softphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.milatro.stringeex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.helpers.AppState;
import app.helpers.PrefsHelper;
import testing.TestSupport;

/** The app's start: the splash screen and the domain check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // lastMessage is static and survives between tests, so it is cleared here to stop an
        // earlier tel launch passing the check in a later test.
        AppState.lastMessage = null;
    }

    private Intent splashNext(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Nothing is started right after setup, which shows the hand-off waits for the delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // idleFor moves Robolectric's clock and runs the delayed task without a real one-second
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensDomainScreenAfterOneSecondWhenLoggedOut() {
        Intent next = splashNext(new Intent(Intent.ACTION_MAIN));
        assertEquals(SubDomainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashOpensMainScreenWhenLoggedIn() {
        // Set before the splash is built, so the splash sees the user as logged in.
        PrefsHelper.getInstance(TestSupport.context()).putBoolean("com.milatro.softphone.logined", true);
        Intent next = splashNext(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void telLaunchKeepsTheNumber() {
        splashNext(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0901234567")));
        // The stored value is the number from the tel: URI, without the scheme.
        assertEquals("0901234567", AppState.lastMessage);
    }

    private SubDomainActivity typeDomain(String text) {
        SubDomainActivity activity = Robolectric.buildActivity(SubDomainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_domain)).setText(text);
        ((Button) activity.findViewById(R.id.btn_next)).performClick();
        return activity;
    }

    @Test
    public void knownDomainIsStoredAndOpensLogin() {
        SubDomainActivity activity = typeDomain("acme");
        // The short name typed is replaced in the field by the full TestSupport.DOMAIN straight
        // after the click, before any wait.
        assertEquals(TestSupport.DOMAIN, ((EditText) activity.findViewById(R.id.et_domain)).getText().toString());
        TestSupport.waitUntil("login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PrefsHelper prefs = PrefsHelper.getInstance(activity);
        assertEquals(TestSupport.DOMAIN, prefs.getString("com.milatro.softphone.domain", null));
        assertEquals("https://" + TestSupport.DOMAIN, prefs.getString("com.milatro.softphone.url", null));
    }

    @Test
    public void unknownDomainIsRefused() {
        SubDomainActivity activity = typeDomain("unknown.softphone.example");
        String expected = activity.getString(R.string.domain_not_found);
        TestSupport.waitUntil("toast", () -> expected.equals(TestSupport.lastToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerIsReported() {
        SubDomainActivity activity = typeDomain("nowhere.softphone.example");
        // This message takes the typed domain as a format argument, unlike the plain not-found
        // message.
        String expected = activity.getString(R.string.domain_not_found_or_cannot_connect, "nowhere.softphone.example");
        TestSupport.waitUntil("toast", () -> expected.equals(TestSupport.lastToast()));
    }

    @Test
    public void innerSpacesAndEmptyInputAreRefusedWithoutARequest() {
        // Both refusals are read right after the click with no wait, so they are shown before any
        // request.
        SubDomainActivity activity = typeDomain("ac me");
        assertEquals(activity.getString(R.string.domain_invalid), TestSupport.lastToast());
        typeDomain("   ");
        assertEquals(activity.getString(R.string.domain_invalid), TestSupport.lastToast());
        // Only the first screen is checked for a started activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
