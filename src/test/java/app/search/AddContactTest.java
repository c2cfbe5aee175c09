/*
 * Drives the add-contact screen under Robolectric. The first test opens the screen from the
 * contacts tab, fills in name and phone, picks a company through the search fragment and saves; it
 * then checks the contact the contacts API stub recorded last. The second test saves an empty form
 * and checks that the server's message appears as a toast, the screen stays open and no contact is
 * added.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milatro.softphone.activity.AddContactActivity;
import com.milatro.softphone.activity.MainActivity;
import com.milatro.stringeex.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ContactsApi;
import testing.ContactsTestSupport;
import testing.TestSupport;

/** Adding a customer from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    @Before
    public void setUp() throws Exception {
        ContactsTestSupport.setUp();
    }

    @Test
    public void addContactWithACompanyPickedFromTheSearch() throws Exception {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        main.findViewById(R.id.btn_add_contact).performClick();
        // Robolectric records the started intent instead of launching it, so the add screen is
        // built from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, next).setup().get();

        ((EditText) add.findViewById(R.id.et_name)).setText("Dana New");
        ((EditText) add.findViewById(R.id.et_phone)).setText("0904000001");
        add.findViewById(R.id.tv_company).performClick();
        // Idling the main looper runs the fragment transaction, so the SEARCH fragment can be
        // found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView companies = add.getSupportFragmentManager().findFragmentByTag("SEARCH").getView().findViewById(R.id.lv_search);
        // The company list loads asynchronously; three is how many companies the stub returns.
        TestSupport.waitUntil("companies", () -> companies.getAdapter().getItemCount() == 3);
        // RecyclerView creates child views only during layout, so without measure and layout
        // getChildAt would return null.
        companies.measure(0, 0);
        companies.layout(0, 0, 480, 800);
        // Child 1 is the second company row, whose name the next assert expects on the form.
        companies.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Globex", ((TextView) add.findViewById(R.id.tv_company)).getText().toString());

        add.findViewById(R.id.btn_save).performClick();
        // The screen finishes only after the save reply, so waiting on isFinishing waits for the
        // round trip.
        TestSupport.waitUntil("saved", add::isFinishing);
        // The stub appends saved contacts, so the last element is the one just saved.
        JSONObject saved = ContactsApi.CONTACTS.get(ContactsApi.CONTACTS.size() - 1);
        assertEquals("Dana New", saved.getString("name"));
        assertEquals("Globex", saved.getString("company_name"));
        assertTrue(saved.getJSONArray("phones").toString().contains("0904000001"));
    }

    @Test
    public void saveWithoutANameShowsTheServerMessageAndKeepsTheForm() {
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        int before = ContactsApi.CONTACTS.size();
        add.findViewById(R.id.btn_save).performClick();
        // The server's reply arrives asynchronously, so the test waits for a toast before reading
        // it.
        TestSupport.waitUntil("reply", () -> TestSupport.lastToast() != null);
        assertEquals("Name is required", TestSupport.lastToast());
        assertFalse(add.isFinishing());
        // An unchanged count shows the rejected save stored nothing.
        assertEquals(before, ContactsApi.CONTACTS.size());
    }
}
