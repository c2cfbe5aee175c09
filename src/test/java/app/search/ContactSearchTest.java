/*
 * Tests the search overlay on the recent-calls and contacts tabs. search opens the overlay from
 * the menu and types the query. firstName reads the top result and tolerates a list that has not
 * loaded yet. Call-log search filters local rows at once. Customer, agent and device searches
 * depend on which contacts sub-list was selected before the overlay opens, and they fill in
 * asynchronously, so those tests poll. The last test adds a company-picking SearchFragment by hand
 * and checks that it hands back the picked company and removes itself.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.softphone.activity.MainActivity;
import com.milatro.stringeex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.adapter.ContactAdapter;
import app.helpers.AppState;
import model.CallHistoryItem;
import model.Company;
import testing.ContactsTestSupport;
import testing.TestSupport;

/** The search action of the recent-calls and contacts tabs. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

    @Before
    public void setUp() throws Exception {
        ContactsTestSupport.setUp();
    }

    /** Opens the search overlay from the action bar and types the query. */
    private static View search(MainActivity main, String query) {
        // Clicking the menu item adds the fragment tagged SEARCH, and idling the looper commits it
        // so the lookup below finds it.
        shadowOf(main).clickMenuItem(R.id.action_search);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment search = main.getSupportFragmentManager().findFragmentByTag("SEARCH");
        View view = search.getView();
        ((EditText) view.findViewById(R.id.et_search)).setText(query);
        return view;
    }

    private static String firstName(View view) {
        RecyclerView list = view.findViewById(R.id.lv_search);
        ContactAdapter adapter = (ContactAdapter) list.getAdapter();
        // The method returns null while the adapter is missing or empty, so waitUntil can call it
        // before any results arrive.
        return adapter == null || adapter.getItemCount() == 0 ? null : adapter.getContact(0).getName();
    }

    @Test
    public void searchCallLogFiltersByNameOrNumber() {
        // The static call log is cleared so only the two rows inserted below exist.
        AppState.sDataSink.clear();
        for (String[] call : new String[][]{{"Ann Lee", "0902000001"}, {"Ben Ho", "0902000002"}}) {
            // Each row is stamped with the current time in the yyyyMMddHHmmss pattern.
            CallHistoryItem item = new CallHistoryItem("00:30", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), 4);
            item.setFullName(call[0]);
            item.setPhoneNumber(call[1]);
            AppState.sDataSink.insert(item);
        }
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_recents);
        View view = search(main, "ben");
        ListView recents = view.findViewById(R.id.lv_recents);
        // The query "ben" matches only the second name, so the match ignores case.
        assertEquals(1, recents.getAdapter().getCount());
        ((EditText) view.findViewById(R.id.et_search)).setText("0001");
        // Changing the same field filters again; "0001" appears only in the first number, because
        // the second ends in 0002.
        assertEquals(1, recents.getAdapter().getCount());
    }

    @Test
    public void searchCustomersAsksTheServer() {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        View view = search(main, "customer 25");
        // Both conditions must hold, so any stale rows from earlier list states are ruled out.
        TestSupport.waitUntil("customer result", () -> "Customer 25".equals(firstName(view))
                && ((RecyclerView) view.findViewById(R.id.lv_search)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void searchWithNoResultShowsNoResultFound() {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        View view = search(main, "nobody by this name");
        TextView noResult = view.findViewById(R.id.tv_no_result);
        // The no-result label becomes visible only after the server's empty reply, so the test
        // waits for it.
        TestSupport.waitUntil("no result", () -> noResult.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_result_found), noResult.getText().toString());
    }

    @Test
    public void searchAgentsAsksTheCallCenter() {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        // The agents sub-list is selected before the overlay opens, so the query goes to the agent
        // search.
        main.findViewById(R.id.v_agents).performClick();
        View view = search(main, "bob");
        TestSupport.waitUntil("agent result", () -> "Bob Agent".equals(firstName(view)));
    }

    @Test
    public void searchDeviceContactsFiltersThePhoneBook() {
        // The permission is granted and the phone book filled before the tab opens, so the device
        // list can read them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsTestSupport.phoneBook("Zed Phone", "0903000001", "Amy Phone", "0903000002");
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        main.findViewById(R.id.v_device).performClick();
        View view = search(main, "zed");
        TestSupport.waitUntil("device result", () -> "Zed Phone".equals(firstName(view)));
        // Only one of the two phone-book entries matches the query.
        assertEquals(1, ((RecyclerView) view.findViewById(R.id.lv_search)).getAdapter().getItemCount());
    }

    @Test
    public void filterSearchHandsThePickedCompanyBackAndCloses() {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        // The fragment is built directly with searchType 3 and a company listener, so the pick
        // comes back through that listener.
        SearchFragment search = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt("searchType", 3);
        search.setArguments(args);
        Company[] picked = new Company[1];
        search.setCompanyListener(company -> picked[0] = company);
        // commitNow creates the fragment's view synchronously, so getView below is not null.
        main.getSupportFragmentManager().beginTransaction().add(R.id.v_fragment, search, "SEARCH").commitNow();
        RecyclerView list = search.getView().findViewById(R.id.lv_search);
        TestSupport.waitUntil("companies", () -> list.getAdapter().getItemCount() == 3);
        ((EditText) search.getView().findViewById(R.id.et_search)).setText("glo");
        // The query narrows the three companies to one.
        TestSupport.waitUntil("search", () -> list.getAdapter().getItemCount() == 1);
        // Layout is needed before the row views exist to be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Globex", picked[0].getName());
        // After a pick the fragment removes itself, so the SEARCH tag no longer resolves.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SEARCH"));
    }
}
