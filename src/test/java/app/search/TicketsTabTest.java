package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.helpers.PrefsHelper;
import app.http.RequestQueues;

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

    /** Lets a frame pass, so the list lays out and reports its scroll. */
    public static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    private void waitForRows(int count) {
        TestSupport.waitUntil(count + " rows", () -> frame() && list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && main.findViewById(R.id.prLoadingTickets).getVisibility() == View.GONE);
    }

    @Test
    public void listLoadsPagesOf20AndPullToRefreshStartsOver() throws Exception {
        waitForRows(20);
        drag();
        // A next page that fails hides its spinner, and the next scroll to the end asks for it again.
        PrefsHelper prefs = PrefsHelper.getInstance(main);
        String url = prefs.getString("com.milatro.softphone.url", "");
        prefs.putString("com.milatro.softphone.url", url + "/unreachable");
        List<String> finished = new CopyOnWriteArrayList<>();
        RequestQueues.sharedQueue(main).addRequestFinishedListener((RequestQueue.RequestFinishedListener<Object>) request -> finished.add(request.getUrl()));
        list.scrollToPosition(19);
        TestSupport.waitUntil("the next page fails", () -> frame() && finished.stream().anyMatch(u -> u.contains("/unreachable/")));
        assertEquals(View.GONE, main.findViewById(R.id.prLoading).getVisibility());
        prefs.putString("com.milatro.softphone.url", url);
        list.scrollToPosition(0);
        frame();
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
        TestSupport.waitUntil("row 0", () -> frame() && list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(((android.widget.TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_subject)).getText().toString().endsWith("Renamed on the server"));

        // Tapping a row opens its detail with the ticket.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        android.content.Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(com.milatro.softphone.activity.TicketDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Renamed on the server", ((model.Ticket) detail.getSerializableExtra("ticket")).getSubject());
    }

    /** A finger drag up the list, which marks it as scrolled by the user. */
    private void drag() {
        long t = SystemClock.uptimeMillis();
        int[] ys = {250, 150, 50};
        for (int i = 0; i < 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 10, ys[Math.min(i, 2)], 0));
        }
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
        // Closed is 3 in the dialog, the panel's label and the server.
        panel(R.id.v_status).performClick();
        TestSupport.waitUntil("status options again", () -> main.getSupportFragmentManager().findFragmentByTag("filterOpstionFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("filterOpstionFragment") != options);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("filterOpstionFragment")).getDialog()
                .findViewById(R.id.tv_closed).performClick();
        assertEquals(main.getString(R.string.status_closed), ((android.widget.TextView) panel(R.id.tv_status)).getText().toString());
        panel(R.id.btn_done).performClick();
        waitForRows(count(t -> t.optString("assignee").isEmpty() && t.optInt("status") == 3));

        openPanel();
        panel(R.id.v_refresh).performClick();
        panel(R.id.tv_all).performClick();
        panel(R.id.btn_done).performClick();
        waitForRows(20);
    }
}
