/*
 * Drives the recent-calls tab of the main activity over a call log seeded with three calls: two
 * from the last minute and one from three days back. The first test reads the list adapter's rows,
 * where day headers sit among the calls, then deletes a call through its row's context menu. The
 * second test sends connection-state broadcasts and steps the main looper to watch the connecting
 * banner.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milatro.softphone.common.BroadcastAction;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.milatro.softphone.activity.MainActivity;
import com.milatro.stringeex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import app.helpers.AppState;
import model.CallHistoryItem;
import model.CallLogItem;
import testing.ContactsTestSupport;
import testing.TestSupport;

/** The recent-calls tab: the call log grouped under day headers, and deleting an entry. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsTest {

    /**
     * Each test starts from an emptied data sink, so the list holds only these three calls. The
     * spacing puts two calls on the current day and one on a day of its own.
     */
    @Before
    public void setUp() throws Exception {
        ContactsTestSupport.setUp();
        AppState.sDataSink.clear();
        long now = System.currentTimeMillis();
        addCall("Ann Lee", "0902000001", now, 4);
        addCall("Ben Ho", "0902000002", now - 60_000, 3);
        addCall("Cat Vo", "0902000003", now - 3 * 86_400_000L, 5);
    }

    /**
     * Stores a call at the given time, formatted both as a full timestamp and as an hour:minute
     * label in the device's default time zone. The last argument is passed unchanged as the item's
     * type.
     */
    private static void addCall(String name, String phone, long time, int type) {
        CallHistoryItem item = new CallHistoryItem("01:05", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time)), type);
        item.setPhoneNumber(phone);
        item.setFullName(name);
        item.setShortDate(new SimpleDateFormat("HH:mm").format(new Date(time)));
        AppState.sDataSink.insert(item);
    }

    @Test
    public void recentCallsShowDayHeadersAndDeleteRemovesTheEntryAndItsEmptyHeader() {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_recents);
        ListView list = main.findViewById(R.id.lv_history);
        // Five rows are two day headers plus three calls: header, newest call, the call a minute
        // earlier, header, the three-day-old call.
        TestSupport.waitUntil("recents", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        CallLogItem today = (CallLogItem) list.getAdapter().getItem(0);
        // Header rows have type 0 and carry the day label in their duration field.
        assertEquals(0, today.getType());
        assertEquals(main.getString(R.string.today), today.getDuration());
        assertEquals("Ann Lee", ((CallLogItem) list.getAdapter().getItem(1)).getName());
        assertEquals(0, ((CallLogItem) list.getAdapter().getItem(3)).getType());

        // Delete "Cat Vo", the only call of its day, from the row's context menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        list.getAdapter().getView(4, null, list).createContextMenu(menu);
        // Invokes the menu item with id 0. Removing the day's only call also removes its header,
        // so 5 rows drop to 3 and the sink keeps 2 records.
        menu.performIdentifierAction(0, 0);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals(2, AppState.sDataSink.getAllRecords().size());
    }

    @Test
    public void connectionBannerShowsConnectingAndHidesTwoSecondsAfterConnected() {
        MainActivity main = ContactsTestSupport.openTab(R.string.tab_recents);
        View banner = main.findViewById(R.id.v_connecting);
        TextView status = main.findViewById(R.id.tv_no_connection);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
        broadcasts.sendBroadcast(new Intent(BroadcastAction.CONNECTION_STATE.getAction()).putExtra("state", "disconnected"));
        // Broadcasts are handled on the main looper, which Robolectric holds paused, so the looper
        // is run idle before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(main.getString(R.string.softphone_connecting), status.getText().toString());

        broadcasts.sendBroadcast(new Intent(BroadcastAction.CONNECTION_STATE.getAction()).putExtra("state", "connected"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.softphone_connected), status.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner stays up right after connecting; moving the looper's clock on by two seconds
        // runs the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
