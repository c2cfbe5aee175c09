/*
 * Checks the settings tab against a stubbed account. Each test fills in an agent's name, password,
 * phone and extension, logs in, and then opens the tab. The tests cover the shown account values,
 * changing the agent status through a popup, choosing the call-out number from a popup list,
 * handing a profile-edit result back to the tab, and confirming logout. Waits poll for the tab's
 * asynchronous loads before the checks run.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.milatro.softphone.activity.EditProfileActivity;
import com.milatro.softphone.activity.MainActivity;
import com.milatro.softphone.activity.SubDomainActivity;
import com.milatro.stringeex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.helpers.PrefsHelper;
import stubs.SettingsApi;
import stubs.StubData;
import testing.ContactsTestSupport;
import testing.TestSupport;

/** The settings tab: account details, agent status, call-out number, profile and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * The main activity opened on the settings tab, shared by the text helper and every test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The stub status map is cleared and the account filled in before logging in, so the
        // session and the tab see exactly these values.
        TestSupport.setUp();
        SettingsApi.STATUS.clear();
        StubData.Account agent1 = StubData.get().accounts.get("agent1");
        agent1.password = "secret1";
        agent1.name = "Alice Agent";
        agent1.phone = "0901000001";
        agent1.extension = "101";
        TestSupport.login();
        main = ContactsTestSupport.openTab(R.string.tab_settings);
    }

    /**
     * Reads the text of a view by id; every id passed must name a TextView in the main activity.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNameEmailPhoneExtensionStatusDomainAndVersion() {
        // The extension showing "101" marks that the agent's details have loaded, so the other
        // fields are checked after it.
        TestSupport.waitUntil("agent info", () -> text(R.id.tv_extension).equals("101"));
        assertEquals("Alice Agent", text(R.id.tv_name));
        // The email field shows the stored user-id preference.
        assertEquals(PrefsHelper.getInstance(main).getString("com.milatro.softphone.user_id", ""), text(R.id.tv_email));
        assertEquals("0901000001", text(R.id.tv_phone));
        assertEquals(main.getString(R.string.available), text(R.id.tv_status));
        assertEquals(TestSupport.DOMAIN, text(R.id.tv_domain));
        assertEquals("1.0", text(R.id.tv_version));
    }

    @Test
    public void changingStatusShowsItOnceTheServerAccepts() {
        TestSupport.waitUntil("agent info", () -> text(R.id.tv_extension).equals("101"));
        main.findViewById(R.id.v_status).performClick();
        // The status choices open in a popup window, found as the application's latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.v_lunch_break).performClick();
        TestSupport.waitUntil("status", () -> text(R.id.tv_status).equals(main.getString(R.string.lunch_break)));
        // The stub records the new status under key "1". The label changes only after that request
        // returns, hence the wait above.
        assertEquals("LUNCH BREAK", SettingsApi.STATUS.get("1"));
    }

    @Test
    public void hotlineNumberChosenForCallOutIsKept() {
        // The server's hotline list replaces the login's numbers on the visit that fetched it.
        TestSupport.waitUntil("hotlines", () -> PrefsHelper.getInstance(main)
                .getString("com.milatro.softphone.sip_numbers", "").contains("02873000002"));
        main.findViewById(R.id.v_numbers).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_numbers);
        // Two numbers are listed, and position 1 picks the second.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list, 1, 1);
        assertEquals("02873000002", text(R.id.tv_number));
        // The choice is also written to preferences, so it outlasts the tab.
        assertEquals("02873000002", PrefsHelper.getInstance(main).getString("com.milatro.softphone.number_selected", ""));
    }

    @Test
    public void editButtonOpensProfileAndItsResultUpdatesTheTab() {
        main.findViewById(R.id.btn_edit).performClick();
        // Edit starts the profile screen for a result. Its intent is taken off the queue so the
        // result can be addressed to it.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        Intent result = new Intent().putExtra("name", "Alice A.").putExtra("phone", "0909");
        // Waits until the tab's own account load has filled the phone field, so that load cannot
        // overwrite the result delivered next.
        TestSupport.waitUntil("account info", () -> text(R.id.tv_phone).equals("0901000001"));
        // Delivers RESULT_OK with a new name and phone, which the tab shows at once.
        shadowOf(main).receiveResult(next, android.app.Activity.RESULT_OK, result);
        assertEquals("Alice A.", text(R.id.tv_name));
        assertEquals("0909", text(R.id.tv_phone));
    }

    @Test
    public void logoutAsksFirstThenClearsTheSessionAndOpensTheDomainScreen() {
        main.findViewById(R.id.v_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping logout only opens the confirmation, so the session is still marked logged in.
        assertTrue(PrefsHelper.getInstance(main).getBoolean("com.milatro.softphone.logined", false));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("logout", () -> !PrefsHelper.getInstance(main).getBoolean("com.milatro.softphone.logined", false));
        // Logout can start other screens first, so started intents are taken in turn until the
        // domain screen comes up.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(SubDomainActivity.class.getName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(SubDomainActivity.class.getName(), next.getComponent().getClassName());
    }
}
