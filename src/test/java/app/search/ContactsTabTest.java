/*
 * Tests the contacts tab's three lists: customers, agents and the phone book. They are read from
 * ContactsFragment's static fields and through the views they fill. names drops type -1 entries,
 * so the counts cover real contacts only. The tests cover paging and pull-to-refresh, opening a
 * customer or an agent detail, and placing the app call to an agent. They also check the
 * remembered sub-list after switching tabs, that the signed-in user is left out of the agents,
 * phone-book sorting and permission, and hiding the phone book when the portal turns it off. Many
 * steps poll because the lists load asynchronously.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.milatro.softphone.activity.ContactDetailActivity;
import com.milatro.softphone.activity.MainActivity;
import com.milatro.softphone.activity.OutgoingCallActivity;
import com.milatro.stringeex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import model.Contact;
import stubs.ContactsApi;
import testing.ContactsTestSupport;
import testing.TestSupport;

/** The contacts tab: customers, agents and the phone book. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Before
    public void setUp() throws Exception {
        ContactsTestSupport.setUp();
    }

    /**
     * Entries of type -1, such as the first item of the customer and agent lists, are not counted
     * as contacts.
     */
    private static List<String> names(List<Contact> contacts) {
        List<String> names = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.getType() != -1) {
                names.add(c.getName());
            }
        }
        return names;
    }

    @Test
    public void customersLoadByPageAndPullToRefreshReloadsTheFirstPage() throws Exception {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        // A first page holds 20 named customers; index 0 is the type -1 entry, so the first
        // customer sits at index 1.
        TestSupport.waitUntil("page 1", () -> names(ContactsFragment.customers).size() == 20);
        assertEquals(-1, ContactsFragment.customers.get(0).getType());
        assertEquals("Customer 1", ContactsFragment.customers.get(1).getName());

        // Drag the list and scroll to its end: page 2 brings the last five customers.
        RecyclerView list = main.findViewById(R.id.lv_customers);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 20, 0));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Advancing the main looper by 100 ms lets the scroll callbacks posted by the drag and the
        // jump run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 25 is the 20 customers from page 1 plus the last five from page 2.
        TestSupport.waitUntil("page 2", () -> names(ContactsFragment.customers).size() == 25);
        assertTrue(names(ContactsFragment.customers).contains("Customer 25"));

        // A customer added elsewhere shows up first after pull-to-refresh.
        ContactsApi.CONTACTS.get(0).put("created", System.currentTimeMillis() / 1000 + 60).put("name", "Newest Customer");
        SwipeRefreshLayout refresh = main.findViewById(R.id.customerPullToRefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener, and reflection
        // calls the same listener a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // A refresh goes back to the first page only, 20 names. The edited customer, now stamped
        // 60 seconds in the future, is expected right after the type -1 entry, so the list is
        // ordered newest first.
        TestSupport.waitUntil("refresh", () -> names(ContactsFragment.customers).size() == 20
                && "Newest Customer".equals(ContactsFragment.customers.get(1).getName()));
        // The spinner must be off once the reload finishes.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void tappingACustomerOpensItsDetail() {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        TestSupport.waitUntil("page 1", () -> names(ContactsFragment.customers).size() == 20);
        RecyclerView list = main.findViewById(R.id.lv_customers);
        // Child 0 is the type -1 entry, so child 1 is the first customer.
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Customer 1", ((Contact) detail.getSerializableExtra("contact")).getName());
        // Customers open with contact_type 2.
        assertEquals(2, detail.getIntExtra("contact_type", 0));
    }

    @Test
    public void tappingAnAgentOffersTheAppCallToItsExtension() {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        main.findViewById(R.id.v_agents).performClick();
        TestSupport.waitUntil("agents", () -> names(ContactsFragment.agents).contains("Bob Agent"));
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.lv_agents)).getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        // For an agent the detail screen offers the free app call and hides the SMS callout.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.v_free_call).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.v_sms_callout).getVisibility());
        detail.findViewById(R.id.btn_voice_call).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), call.getComponent().getClassName());
        // The call goes to the agent's extension with callout false, meaning an app call rather
        // than a callout.
        assertEquals("102", call.getStringExtra("extension"));
        assertFalse(call.getBooleanExtra("callout", true));
    }

    @Test
    public void contactsTabComesBackOnThePhoneBookAfterRecents() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsTestSupport.phoneBook("Zed Phone", "0903000001");
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        main.findViewById(R.id.v_device).performClick();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Switching to the first tab and back keeps the phone-book choice.
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        assertEquals(1, tabs.getSelectedTabPosition());
        // contactType is static, so the chosen sub-list value 4 survives leaving the tab.
        assertEquals(4, ContactsFragment.contactType);
        assertEquals(View.VISIBLE, main.findViewById(R.id.devicePullToRefresh).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.customerPullToRefresh).getVisibility());

        // A new main screen starts on Customers, and a customer opens as one (4 would make the
        // detail screen bind it as a phone-book entry).
        main = ContactsTestSupport.openTab(R.string.tab_contacts);
        // The new main screen starts on the customers list even though the static value was 4.
        TestSupport.waitUntil("page 1", () -> names(ContactsFragment.customers).size() == 20);
        ((RecyclerView) main.findViewById(R.id.lv_customers)).getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The customer opens with type 2, not the 4 left over from the phone-book choice.
        assertEquals(2, intent.getIntExtra("contact_type", 0));
    }

    @Test
    public void agentsListLeavesOutTheSignedInUser() {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        main.findViewById(R.id.v_agents).performClick();
        TestSupport.waitUntil("agents", () -> !names(ContactsFragment.agents).isEmpty());
        assertTrue(names(ContactsFragment.agents).contains("Bob Agent"));
        // The signed-in user does not appear among the agents.
        assertFalse(names(ContactsFragment.agents).contains("Alice Agent"));
        assertEquals(-1, ContactsFragment.agents.get(0).getType());
        assertEquals(View.VISIBLE, main.findViewById(R.id.agentPullToRefresh).getVisibility());
    }

    @Test
    public void deviceContactsLoadWithThePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsTestSupport.phoneBook("Zed Phone", "0903000001", "amy Phone", "0903000002");
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        main.findViewById(R.id.v_device).performClick();
        // The sort ignores case: by plain String order the capital Z would come before the
        // lowercase a.
        assertEquals(List.of("amy Phone", "Zed Phone"), names(ContactsFragment.deviceContacts));
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_device).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.devicePullToRefresh).getVisibility());
    }

    @Test
    public void deviceContactsTabIsHiddenWhenThePortalSaysSo() {
        // This portal flag, set to 0, turns the phone-book list off for this test.
        ContactsApi.showPhoneBook = 0;
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        // The flag arrives with the portal info after the tab opens, so the test waits for the
        // view to be hidden.
        TestSupport.waitUntil("portal info", () -> main.findViewById(R.id.v_device).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.devicePullToRefresh).getVisibility());
    }
}
