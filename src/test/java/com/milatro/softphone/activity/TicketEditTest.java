package com.milatro.softphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeex.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.helpers.PrefsHelper;
import app.media.AudioPlayerManager;
import model.Contact;
import model.Ticket;
import stubs.TicketsApi;
import testing.TestSupport;

/** Creating a ticket, editing one, and its note timeline (notes, tasks, recordings). */
@RunWith(RobolectricTestRunner.class)
public class TicketEditTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TicketsApi.reset();
        TestSupport.resetStatics(AudioPlayerManager.class);
        TestSupport.login();
    }

    private static JSONObject last(java.util.List<JSONObject> rows) {
        return rows.get(rows.size() - 1);
    }

    /** Picks the first agent of the first group in the assign panel the activity opened. */
    private static void pickFirstAgent(androidx.fragment.app.FragmentActivity activity) {
        TestSupport.waitUntil("groups", () -> {
            RecyclerView groups = activity.findViewById(R.id.groupsRecyclerView);
            return app.search.TicketsTabTest.frame() && groups != null && groups.getAdapter() != null && groups.findViewHolderForAdapterPosition(0) != null;
        });
        ((RecyclerView) activity.findViewById(R.id.groupsRecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        RecyclerView agents = activity.findViewById(R.id.agentsRecyclerView);
        TestSupport.waitUntil("agents", () -> app.search.TicketsTabTest.frame() && agents.findViewHolderForAdapterPosition(0) != null);
        agents.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    @Test
    public void newTicketNeedsContactAndSubjectAndIsSavedWithAgentCcAndFirstNote() throws Exception {
        AddTicketActivity activity = Robolectric.buildActivity(AddTicketActivity.class).setup().get();
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals(activity.getString(R.string.contact_missing), TestSupport.lastToast());
        Contact customer = new Contact();
        customer.setId("c2");
        customer.setName("Dan Customer");
        activity.onContactSelected(customer);
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals(activity.getString(R.string.subject_missing), TestSupport.lastToast());

        ((EditText) activity.findViewById(R.id.et_subject)).setText("Printer on fire");
        activity.findViewById(R.id.tv_agent_name).performClick();
        pickFirstAgent(activity);
        Contact bob = new Contact();
        bob.setName("Bob Agent");
        Map<String, Contact> cc = new HashMap<>();
        cc.put("2", bob);
        activity.onCcSelected(cc);
        ((EditText) activity.findViewById(R.id.et_note)).setText("Customer called twice");
        activity.findViewById(R.id.btn_add).performClick();
        TestSupport.waitUntil("created", activity::isFinishing);

        JSONObject ticket = last(TicketsApi.TICKETS);
        assertEquals("Printer on fire", ticket.getString("subject"));
        assertEquals("c2", ticket.getString("contact"));
        assertEquals("1", ticket.getString("assignee"));
        assertEquals("g1", ticket.getString("assigneeGroup"));
        assertEquals("2", ticket.getJSONArray("ccs").getJSONObject(0).getString("account"));
        TestSupport.waitUntil("first note", () -> last(TicketsApi.NOTES).optString("note").equals("Customer called twice"));
        assertEquals(ticket.getString("id"), last(TicketsApi.NOTES).getString("ticket_id"));
    }

    private TicketDetailActivity openTicket(int index) throws Exception {
        JSONObject row = TicketsApi.TICKETS.get(index);
        Ticket ticket = new Ticket();
        ticket.setId(row.getString("id"));
        ticket.setSerial(row.getInt("serial"));
        ticket.setSubject(row.getString("subject"));
        ticket.setContact(row.getString("contact"));
        ticket.setContactName(row.getString("contact_name"));
        ticket.setAssignee(row.getString("assignee"));
        ticket.setAssigneeGroup(row.getString("assigneeGroup"));
        ticket.setStatus(row.getInt("status"));
        ticket.setPriority(row.getInt("priority"));
        ticket.setType(row.getInt("type"));
        ticket.setCreateReason(row.getInt("create_reason"));
        if (row.has("graph")) {
            ticket.setFacebookId(row.getJSONObject("graph").getJSONObject("facebook").getString("id"));
        }
        Intent intent = new Intent(TestSupport.context(), TicketDetailActivity.class).putExtra("ticket", ticket);
        return Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
    }

    private static void choose(TicketDetailActivity activity, int row, String tag, int option) {
        activity.findViewById(row).performClick();
        TestSupport.waitUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(option).performClick();
    }

    @Test
    public void editedStatusPriorityTypeAssigneeAndSubjectAreSaved() throws Exception {
        TicketDetailActivity activity = openTicket(2);
        choose(activity, R.id.v_status, "ChooseTicketStatus", R.id.tv_pending);
        choose(activity, R.id.v_priority, "ChooseTicketPriority", R.id.tv_urgent);
        choose(activity, R.id.v_type, "ChooseTicketType", R.id.tv_problem);
        activity.findViewById(R.id.v_assign).performClick();
        pickFirstAgent(activity);
        ((EditText) activity.findViewById(R.id.etTitle)).setText("  Ticket 3, reworded ");
        activity.findViewById(R.id.btn_update).performClick();
        TestSupport.waitUntil("saved", activity::isFinishing);

        JSONObject ticket = TicketsApi.TICKETS.get(2);
        assertEquals(2, ticket.getInt("status"));
        assertEquals(4, ticket.getInt("priority"));
        assertEquals(3, ticket.getInt("type"));
        assertEquals("1", ticket.getString("assignee"));
        assertEquals("Ticket 3, reworded", ticket.getString("subject"));
    }

    private static void chooseNoteType(TicketDetailActivity activity, int option) {
        activity.findViewById(R.id.v_note_type).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(option).performClick();
    }

    private static void send(TicketDetailActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.etNote)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void internalPublicAndTaskNotesAreAddedAndAPastDueDateIsRefused() throws Exception {
        TicketDetailActivity activity = openTicket(4);
        String id = TicketsApi.TICKETS.get(4).getString("id");
        send(activity, "Internal only");
        TestSupport.waitUntil("internal", () -> last(TicketsApi.NOTES).optString("note").equals("Internal only"));
        assertEquals(1, last(TicketsApi.NOTES).getInt("is_internal_note"));

        chooseNoteType(activity, R.id.tv_public_note);
        send(activity, "Dear customer");
        TestSupport.waitUntil("public", () -> last(TicketsApi.NOTES).optString("note").equals("Dear customer"));
        assertEquals(0, last(TicketsApi.NOTES).getInt("is_internal_note"));
        assertEquals(id, last(TicketsApi.NOTES).getString("ticket_id"));

        chooseNoteType(activity, R.id.tv_task);
        ((TextView) activity.findViewById(R.id.tv_duedate)).setText("01/01/2020 10:00");
        ((TextView) activity.findViewById(R.id.tv_remin)).setText("01/01/2020 09:00");
        send(activity, "Call back");
        assertEquals(activity.getString(R.string.wrong_due_date), TestSupport.lastToast());

        ((TextView) activity.findViewById(R.id.tv_duedate)).setText("01/01/2100 10:00");
        ((TextView) activity.findViewById(R.id.tv_remin)).setText("01/01/2100 09:00");
        send(activity, "Call back");
        TestSupport.waitUntil("task", () -> last(TicketsApi.NOTES).optString("note").equals("Call back"));
        assertEquals(1, last(TicketsApi.NOTES).getInt("task_type"));
        assertTrue(last(TicketsApi.NOTES).getLong("task_due_date") > System.currentTimeMillis());
    }

    @Test
    public void ticketsContactOpensWithItsCompany() throws Exception {
        // Ticket #4's contact is Customer 2, of Acme Corp.
        TicketDetailActivity activity = openTicket(3);
        TestSupport.waitUntil("the ticket's contact", () -> ReflectionHelpers.getField(activity, "contact") != null);
        activity.findViewById(R.id.v_contact).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The contact screen shows the company from the contact's name for it.
        assertEquals("Acme Corp", ((Contact) intent.getSerializableExtra("contact")).getCompanyName());
    }

    @Test
    public void callRecordingInTheTimelinePlays() throws Exception {
        String url = PrefsHelper.getInstance(TestSupport.context()).getString("com.milatro.softphone.url", "")
                + "/v1/recordfile/play?callId=call-1&access_token="
                + PrefsHelper.getInstance(TestSupport.context()).getString("com.milatro.softphone.authen_token", "");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(65000, 0));
        TicketDetailActivity activity = openTicket(0);
        ListView timeline = activity.findViewById(R.id.lv_header);
        TestSupport.waitUntil("notes", () -> timeline.getAdapter().getCount() == 3);
        View callRow = timeline.getAdapter().getView(2, null, timeline);
        assertEquals(View.VISIBLE, callRow.findViewById(R.id.v_record).getVisibility());
        callRow.findViewById(R.id.im_play).performClick();
        MediaPlayer player = AudioPlayerManager.getInstance(activity).getPlayer("call-1");
        assertEquals(1, AudioPlayerManager.getInstance(activity).getPlayerState("call-1"));
        assertEquals(ShadowMediaPlayer.State.STARTED, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
    }

    @Test
    public void downloadedAttachmentOpensInAViewer() throws Exception {
        // As on a device, the public folders lie in external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.write(new File(downloads, "report.txt").toPath(), "Contents of report.txt".getBytes());
        TicketDetailActivity activity = openTicket(0);
        ListView timeline = activity.findViewById(R.id.lv_header);
        TestSupport.waitUntil("notes", () -> timeline.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            View file = timeline.getAdapter().getView(i, null, timeline).findViewById(R.id.v_file);
            if (file != null && file.getVisibility() == View.VISIBLE) {
                file.performClick();
            }
        }
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A viewer app can open only a content address that this app grants it.
        assertEquals("content", view.getData().getScheme());
        assertEquals(activity.getPackageName() + ".chatfiles", view.getData().getAuthority());
    }
}
