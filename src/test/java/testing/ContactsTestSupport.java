package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.google.android.material.tabs.TabLayout;
import com.milatro.softphone.activity.MainActivity;
import com.milatro.stringeex.R;

import org.robolectric.Robolectric;

import app.search.ContactsFragment;
import stubs.ContactsApi;

/**
 * Shared by the recent-calls, contacts and search tests: fresh stand-in contact data, the main
 * screen opened on a named tab, and a phone book to read device contacts from.
 */
public final class ContactsTestSupport {

    private ContactsTestSupport() {
    }

    /** Starts the stand-ins, empties the contacts tab's shared lists and logs in as agent1. */
    public static void setUp() throws Exception {
        TestSupport.setUp();
        ContactsApi.reset();
        ContactsFragment.customers.clear();
        ContactsFragment.agents.clear();
        ContactsFragment.deviceContacts.clear();
        ContactsFragment.contactType = 2;
        TestSupport.login();
    }

    /** The main screen with the tab titled titleRes selected. */
    public static MainActivity openTab(int titleRes) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (activity.getString(titleRes).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Installs a phone book holding the given name/number pairs. */
    public static void phoneBook(String... nameNumber) {
        PhoneBook.rows = nameNumber;
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** The device's contacts provider, answering phone-number queries from rows. */
    public static class PhoneBook extends QueryOnlyProvider {
        static String[] rows = new String[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (int i = 0; i + 1 < rows.length; i += 2) {
                cursor.addRow(new Object[]{rows[i], rows[i + 1]});
            }
            return cursor;
        }
    }

    /** A content provider that only answers queries; writes change nothing. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
