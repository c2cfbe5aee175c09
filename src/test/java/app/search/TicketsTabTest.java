package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.milatro.softphone.activity.MainActivity;
import com.milatro.stringeex.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.TicketsApi;
import testing.ContactsTestSupport;
import testing.TestSupport;
import ui.TicketFilterFragment;

/** The tickets tab: pages of 20, pull-to-refresh, quick filters and the filter panel. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTabTest {

    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TicketsApi.reset();
        TicketFilterFragment.getInstance().clearInstance();
        TestSupport.login();
        main = ContactsTestSupport.openTab(R.string.tab_ticket);
        list = main.findViewById(R.id.ticketsRecyclerView);
    }

    private void waitForRows(int count) {
        TestSupport.waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && main.findViewById(R.id.prLoadingTickets).getVisibility() == View.GONE);
    }

    @Test
    public void listLoadsPagesOf20AndPullToRefreshStartsOver() throws Exception {
        waitForRows(20);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.scrollToPosition(19);
        waitForRows(40);
        list.scrollToPosition(39);
        waitForRows(45);

        TicketsApi.TICKETS.get(44).put("subject", "Renamed on the server");
        SwipeRefreshLayout refresh = main.findViewById(R.id.pullToRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitForRows(20);
        assertFalse(refresh.isRefreshing());
        TestSupport.waitUntil("row 0", () -> list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(((android.widget.TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_subject)).getText().toString().endsWith("Renamed on the server"));
    }

    private View panel(int id) {
        return TicketFilterFragment.getInstance().getView().findViewById(id);
    }

    private void openPanel() {
        main.findViewById(R.id.menu_filter).performClick();
        TestSupport.waitUntil("panel", () -> TicketFilterFragment.getInstance().isVisible());
    }

    private int count(java.util.function.Predicate<JSONObject> keep) {
        int n = 0;
        for (JSONObject ticket : TicketsApi.TICKETS) {
            n += keep.test(ticket) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void quickFilterAndPanelOptionsNarrowTheListAndResetWidensIt() {
        waitForRows(20);
        openPanel();
        panel(R.id.tv_unassigned).performClick();
        panel(R.id.btn_done).performClick();
        int unassigned = count(t -> t.optString("assignee").isEmpty());
        waitForRows(unassigned);
        assertFalse(TicketFilterFragment.getInstance().isVisible());

        // Opened again, the panel keeps its choices; the status option comes from its dialog.
        openPanel();
        panel(R.id.v_status).performClick();
        TestSupport.waitUntil("status options", () -> main.getSupportFragmentManager().findFragmentByTag("filterOpstionFragment") != null);
        DialogFragment options = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("filterOpstionFragment");
        options.getDialog().findViewById(R.id.tv_pending).performClick();
        assertEquals(main.getString(R.string.status_pending), ((android.widget.TextView) panel(R.id.tv_status)).getText().toString());
        panel(R.id.btn_done).performClick();
        waitForRows(count(t -> t.optString("assignee").isEmpty() && t.optInt("status") == 2));

        openPanel();
        panel(R.id.v_refresh).performClick();
        panel(R.id.tv_all).performClick();
        panel(R.id.btn_done).performClick();
        waitForRows(20);
    }
}
