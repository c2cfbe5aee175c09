/*
 * Shows one support ticket with its note timeline, and lets an agent edit the ticket's status,
 * type, priority, assignee, CC list and subject, or add an internal note, a public reply or a
 * task. onCreate reads the Ticket from the launching intent, wires the header views and click
 * handlers, registers local broadcast receivers, and starts requests for CC names and notes;
 * onResume reloads the linked contact each time the screen returns. Every request goes through the
 * shared Volley queue with an auth header read from PrefsHelper, and each success handler acts
 * only when the reply's "r" is 0, otherwise showing its "msg". Dialog and search picks call back
 * into the public setters, which change working fields and redraw the header; those fields reach
 * the server only when updateTicket runs.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.CustomFieldPanel;
import app.helpers.PrefsHelper;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import app.media.AudioPlayerManager;
import app.adapter.TicketNoteAdapter;
import app.search.AssignGroupFragment;
import app.search.ContactSearchFragment;
import app.search.NumberPickerDialog;
import app.search.TicketOptionDialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import model.Contact;
import model.Ticket;
import model.TicketNote;
import model.VideoCallLog;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.storage.ContactHelper;
import app.permission.PermissionDialog;
import app.permission.PermissionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ActionCallback;

import base.BaseActivity;

import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

/**
 * Acts as the click listener for every button and header row, so all taps arrive in onClick and
 * are routed by view id.
 */
public class TicketDetailActivity extends BaseActivity {
    /**
     * Static, and replaced from the intent extra in both onCreate and onResume; every request
     * reads the ticket id from it, so onCreate must have set it before any handler runs.
     */
    private static Ticket ticket;
    private TextView nameText, timeText, customerText, agentNameText, statusText, statusIconText, typeText, priorityText,
            noteTypeText, dueDateText, reminderText, ccText, publicNoteText, customNameText, customValueText;
    private AppCompatRatingBar priorityRatingBar;
    private EditText titleEdit, noteEdit;
    private ListView headerListView;
    /**
     * status, type and priority are working copies of the ticket's values (status 0 to 3, type and
     * priority 1 to 4, as mapped in bindTicketInfo); pickerTarget is 1 while the due-date field is
     * being picked and 2 for the reminder field.
     */
    private int status, type, priority, pickerTarget;
    /**
     * assignee, assigneeName and assigneeGroup are sent by updateTicket; dueDateValue and
     * reminderValue hold the date and time pieces built by the two picker callbacks and are shared
     * by both picker targets.
     */
    private String assignee, assigneeName, assigneeGroup, dueDateValue, reminderValue;
    private Contact contact;
    private TicketNoteAdapter noteAdapter;
    /**
     * Shared with noteAdapter, so every change here must be followed by notifyDataSetChanged for
     * the list to redraw.
     */
    private List<TicketNote> noteList = new ArrayList<>();
    private DatePickerDialog datePicker;
    private TimePickerDialog timePicker;
    private BroadcastReceiver contactReceiver, noteReceiver;
    /**
     * Together these choose where btn_send goes: taskNote true creates a task, otherwise
     * internalNote true posts an internal note, and both false sends a Facebook reply. The
     * defaults select internal notes.
     */
    private boolean internalNote = true, taskNote = false;
    private ImageButton callButton;
    private View noteTypeAnchor, noteTypeView, customView;
    private PopupWindow noteTypePopup;
    private LinearLayout taskTimeLayout, customFieldLayout;
    /**
     * phoneList is filled only by onContactLoaded, in the order the server lists phones; ccList
     * holds the account ids that updateTicket sends as "ccs" and that loadCcAccounts resolves into
     * names.
     */
    private List<String> phoneList, ccList;
    /**
     * These hold the last files set by downloadCallVideos; each download callback uses its own
     * copy of the file it was started with.
     */
    public static File videoFileA, videoFileB;

    /**
     * Closes whatever fragment is registered under the tag, dismissing it if it is a dialog and
     * removing it otherwise; when nothing is found it does nothing.
     */
    private void dismissFragment(String tag) {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            } else {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * Reads and clears the input box before the request is queued, so the box is empty even if
     * posting fails. The internalNote flag is sent as is_internal_note, and a successful reply
     * reloads the whole note list.
     */
    private void postInternalNote() {
        showLoading(R.string.executing);
        String note = noteEdit.getText().toString().trim();
        noteEdit.setText("");

        PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
        // The base URL comes from preferences with a built-in default, and each endpoint path is
        // appended to it.
        String url = prefsHelper.getString("com.milatro.softphone.url", "https://api.ticketdesk.example") + "/v1/ticketnote";

        Map<String, Object> params = new HashMap<>();
        params.put("is_internal_note", internalNote);
        params.put("note", note);
        params.put("ticket_id", ticket.getTicketId());

        JSONObject jsonObject = new JSONObject(params);
        // The map becomes the JSON body; getHeaders is overridden so the token is read from
        // preferences when Volley builds the request headers.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, this::onNotePosted, this::onNotePostError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TicketDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headerParams;
            }
        };
        // Uses the app-wide queue, so the request keeps running independently of this activity's
        // views.
        RequestQueue requestQueues = RequestQueues.sharedQueue(this);
        requestQueues.add(postRequest);
    }


    /**
     * Posts a task note whose due date and reminder times are the text of the two picker fields,
     * parsed with the pattern day/month/year hour:minute into epoch milliseconds.
     */
    private void createTask() {
        showLoading(R.string.executing);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.ticketdesk.example") + "/v1/ticketnote";

        String note = noteEdit.getText().toString();
        String ticketId = ticket.getTicketId();
        Long reminderTime = 0L, dueDate = 0L;
        // The raw strings are kept before the fields are cleared so the success callback can parse
        // the same values again for the locally built note.
        String reminderDate = dueDateText.getText().toString();
        String dueTime = reminderText.getText().toString();

        // Clearing the fields here means a second tap of send after this point fails the date
        // checks in onClick.
        noteEdit.setText("");
        dueDateText.setText("");
        reminderText.setText("");

        // Parsing stops at the first failure and the exception is only printed, so any value not
        // yet parsed stays 0 and the request is still sent with it.
        try {
            dueDate = simpleDateFormat.parse(reminderDate).getTime();
            reminderTime = simpleDateFormat.parse(dueTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("is_internal_note", internalNote);
        params.put("note", note);
        params.put("ticket_id", ticket.getTicketId());
        // task note
        params.put("task_due_date", dueDate);
        params.put("task_reminder_time", reminderTime);
        // Task type 1 is sent here and the same literal 1 is passed to onTaskCreated so the local
        // note matches the server's copy.
        params.put("task_type", 1);

        JSONObject jsonObject = new JSONObject(params);

        // The success lambda carries the formatter and the original strings, since onTaskCreated
        // rebuilds the note locally instead of reloading the list.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                response -> onTaskCreated(simpleDateFormat, reminderDate, dueTime, note, 1, response),
                this::onTaskCreateError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TicketDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headerParams;
            }
        };
        RequestQueue requestQueues = RequestQueues.sharedQueue(this);
        requestQueues.add(postRequest);
    }

    /**
     * Handles the caller's and the callee's recordings of a video call note. Each entry is looked
     * up in the note's video map by participant id; the download URL is the log's URL with the
     * auth token appended as a query parameter, and the local file is named from call id and log
     * key with an .mp4 ending.
     */
    private void downloadCallVideos(TicketNote ticketNote) {
        VideoCallLog videoA = (VideoCallLog) ticketNote.getVideoLogs().get(ticketNote.getCallerId());
        if (videoA != null) {
            String url = videoA.getUrl() + "&access_token=" + PrefsHelper.getInstance(this).getString("com.milatro.softphone.authen_token", "");
            videoFileA = ContactHelper.getFile(ticketNote.getCallId() + "-" + videoA.getKey() + ".mp4", this, "video/mp4");
            File fileA = videoFileA;
            // When the file is already on disk the log is pointed at it straight away; otherwise
            // it is only updated once the asynchronous download succeeds.
            if (!videoFileA.exists()) {
                ChatUtils.downloadFile(url, videoFileA.getAbsolutePath(), new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        // The log's local path is set only on success; a failed download leaves
                        // the log as it was.
                        videoA.setLocalPath(fileA.getAbsolutePath());
                        ticketNote.getVideoLogs().put(ticketNote.getCallerId(), videoA);
                        // Only the async branch needs to notify the adapter, because the
                        // synchronous branch runs inside onNotesLoaded, which notifies after its
                        // loop.
                        noteAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                videoA.setLocalPath(videoFileA.getAbsolutePath());
                ticketNote.getVideoLogs().put(ticketNote.getCallerId(), videoA);
            }
        }

        // Same steps as for the caller, applied to the callee's entry.
        VideoCallLog videoB = (VideoCallLog) ticketNote.getVideoLogs().get(ticketNote.getCalleeId());
        if (videoB != null) {
            String url = videoB.getUrl() + "&access_token=" + PrefsHelper.getInstance(this).getString("com.milatro.softphone.authen_token", "");
            videoFileB = ContactHelper.getFile(ticketNote.getCallId() + "-" + videoB.getKey() + ".mp4", this, "video/mp4");
            File fileB = videoFileB;
            if (!videoFileB.exists()) {
                ChatUtils.downloadFile(url, videoFileB.getAbsolutePath(), new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        videoB.setLocalPath(fileB.getAbsolutePath());
                        ticketNote.getVideoLogs().put(ticketNote.getCalleeId(), videoB);
                        noteAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                videoB.setLocalPath(videoFileB.getAbsolutePath());
                ticketNote.getVideoLogs().put(ticketNote.getCalleeId(), videoB);
            }
        }
    }

    /**
     * Redraws the header from the working fields rather than from the ticket, so it reflects
     * unsaved choices. It runs at start and after each status, type or priority pick; a value
     * outside a switch's cases leaves that label as it was.
     */
    private void bindTicketInfo() {
        customerText.setText(ticket.getCustomerName());
        // The assignee name can arrive as the literal text "null", which is treated the same as an
        // empty or missing name.
        if (assigneeName != null && assigneeName.length() > 0 && !assigneeName.equalsIgnoreCase("null")) {
            agentNameText.setText(assigneeName);
        } else {
            agentNameText.setText(R.string.not_assigned);
        }

        // Each status sets the label text, the badge text and the badge background together, so
        // changes to one case should keep all three in step.
        switch (status) {
            case 0:
                statusText.setText(R.string.status_new);
                statusIconText.setBackgroundResource(R.drawable.status_new);
                statusIconText.setText(R.string.status_new);
                break;
            case 1:
                statusText.setText(R.string.status_processing);
                statusIconText.setBackgroundResource(R.drawable.status_processing);
                statusIconText.setText(R.string.status_processing);
                break;
            case 2:
                statusText.setText(R.string.status_pending);
                statusIconText.setBackgroundResource(R.drawable.status_pending);
                statusIconText.setText(R.string.status_pending);
                break;
            case 3:
                statusText.setText(R.string.status_closed);
                statusIconText.setBackgroundResource(R.drawable.status_close);
                statusIconText.setText(R.string.status_closed);
                break;
        }

        switch (type) {
            case 1:
                typeText.setText(R.string.type_question);
                break;
            case 2:
                typeText.setText(R.string.type_random);
                break;
            case 3:
                typeText.setText(R.string.type_problem);
                break;
            case 4:
                typeText.setText(R.string.type_mission);
                break;
        }

        // The rating bar shows the raw priority as stars, so priority 3 shows three stars next to
        // the high label.
        priorityRatingBar.setRating(priority);
        switch (priority) {
            case 1:
                priorityText.setText(R.string.priority_low);
                break;
            case 2:
                priorityText.setText(R.string.priority_normal);
                break;
            case 3:
                priorityText.setText(R.string.priority_high);
                break;
            case 4:
                priorityText.setText(R.string.priority_critical);
                break;
        }

        // The extra custom row is shown only when the stored custom id equals this exact value;
        // its value text and tap action are filled in later by onContactLoaded.
        if (PrefsHelper.getInstance(this).getString("com.milatro.softphone.custom_id", "").equals("PTIJEUZWDJ")) {
            customView.setVisibility(View.VISIBLE);
            customNameText.setText("CSKH");
        }

        // A new panel is built on every call, so picking a status, type or priority also reloads
        // the ticket's custom fields into customFieldLayout.
        new CustomFieldPanel().setup(this, this, "ticket", ticket.getTicketId(), null, customFieldLayout)
                .loadFields(this::onTicketFields);
    }

    /**
     * Receives the loaded custom field map; nothing here uses it.
     */
    private void onTicketFields(Map customFieldMap) {
    }

    /**
     * Resolves CC account ids into display names. Nothing is requested when there are no CCs.
     */
    private void loadCcAccounts() {
        if (ccList == null || ccList.size() == 0) {
            return;
        }

        PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
        String url = prefsHelper.getString("com.milatro.softphone.url", "https://api.ticketdesk.example") + "/v1/account/list";
        // The first id opens the query string and each later one is joined with an ampersand, so
        // ids a and b give "?accounts_array[]=a&accounts_array[]=b".
        for (int i = 0; i < ccList.size(); i++) {
            if (i == 0) {
                url += "?accounts_array[]=" + ccList.get(i);
            } else {
                url += "&accounts_array[]=" + ccList.get(i);
            }
        }

        // No loading indicator is shown for this request, so its error handler has nothing to
        // hide.
        JsonObjectRequest loadRequest = new JsonObjectRequest(Request.Method.GET, url, null, this::onCcAccountsLoaded, TicketDetailActivity::onCcAccountsError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TicketDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headerParams;
            }
        };
        RequestQueue requestQueues = RequestQueues.sharedQueue(this);
        requestQueues.add(loadRequest);
    }

    /**
     * Fetches the ticket's contact by id together with the ticket id; it is called from onResume,
     * and the reply is handled by onContactLoaded.
     */
    private void loadContact(String contactId) {
        PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
        String url = prefsHelper.getString("com.milatro.softphone.url", "https://api.ticketdesk.example") + "/v1/contact?id=" + contactId + "&ticket=" + ticket.getTicketId();
        JsonObjectRequest loadRequest = new JsonObjectRequest(Request.Method.GET, url, null, this::onContactLoaded, this::onContactError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TicketDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headerParams;
            }
        };
        RequestQueue requestQueues = RequestQueues.sharedQueue(this);
        requestQueues.add(loadRequest);
    }

    /**
     * Empties the list and redraws at once, so the timeline is blank while the request runs;
     * onNotesLoaded then appends rows in the server's order, newest first by creation time. Called
     * at start, after a note or reply is posted, after a call returns, and on each note-update
     * broadcast.
     */
    private void loadNotes() {
        showLoading(R.string.executing);

        noteList.clear();
        noteAdapter.notifyDataSetChanged();
        PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
        String url = prefsHelper.getString("com.milatro.softphone.url", "https://api.ticketdesk.example") + "/v1/ticketnote?ticket=" + ticket.getTicketId() + "&sort_by=created&sort_order=desc";
        JsonObjectRequest loadRequest = new JsonObjectRequest(Request.Method.GET, url, null, this::onNotesLoaded, this::onNotesError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TicketDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headerParams;
            }
        };
        RequestQueue requestQueues = RequestQueues.sharedQueue(this);
        requestQueues.add(loadRequest);
    }

    /**
     * Rebuilt on every tap of either date field and seeded with the current date and time; those
     * same current values are captured into the time callback as fallbacks.
     */
    private void initPickers() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Only the date dialog is shown by onClick; onDateSet opens the time dialog, so each pick
        // is always date first then time.
        datePicker = new DatePickerDialog(this, this::onDateSet, year, month, day);
        // Both dialogs are made non-cancelable, so back or an outside tap cannot dismiss them part
        // way through.
        datePicker.setCancelable(false);
        timePicker = new TimePickerDialog(this,
                (view, hourOfDay, minuteOfHour) -> onTimeSet(hour, minute, day, month, year, view, hourOfDay, minuteOfHour),
                hour, minute, true);
        timePicker.setCancelable(false);
    }

    /**
     * On "r" equal 0 shows a success toast and reloads the notes so the new note appears with
     * server fields.
     */
    private void onNotePosted(JSONObject response) {
        hideLoading();
        try {
            int r = response.getInt("r");
            if (r == 0) {
                ChatUtils.showLongToastRes(this, R.string.post_note_success);
                loadNotes();
            } else {
                String msg = response.optString("msg");
                ChatUtils.showLongToast(this, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only hides the spinner when Volley gives no message, so a failure without one is silent.
     */
    private void onNotePostError(VolleyError error) {
        hideLoading();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    /**
     * Builds the new task note locally and puts it at the top of the list instead of reloading,
     * using the id returned by the server.
     */
    private void onTaskCreated(SimpleDateFormat simpleDateFormat, String dueDateString, String reminderString, String note,
            int taskType, JSONObject response) {
        hideLoading();
        try {
            int r = response.getInt("r");
            if (r == 0) {
                String ticketNoteId = response.getString("id");
                TicketNote ticketNote = new TicketNote();
                Long reminderTime = 0L, dueDate = 0L;

                // Parses the same strings createTask sent; a parse failure leaves the remaining
                // times at 0, as in createTask.
                try {
                    dueDate = simpleDateFormat.parse(dueDateString).getTime();
                    reminderTime = simpleDateFormat.parse(reminderString).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Reads the current flag, which is false whenever the task option was chosen, so
                // local task notes are marked non-internal.
                ticketNote.setInternal(internalNote);
                ticketNote.setNote(note);
                ticketNote.setId(ticketNoteId);
                ticketNote.setNoteType(1);
                ticketNote.setCallLogId("");

                // The creator is taken from the stored user name, not from the server reply.
                String creatorName = PrefsHelper.getInstance(this).getString("com.milatro.softphone.user_name", "");
                ticketNote.setCreatorName(creatorName);

                // The current time is formatted and parsed back to drop seconds, so 14:30:45
                // becomes 14:30:00 in the note's created time.
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                Date date = Calendar.getInstance().getTime();
                try {
                    Long curTime = inputFormat.parse(inputFormat.format(date)).getTime();
                    ticketNote.setCreated(curTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                ticketNote.setTaskType(taskType);
                ticketNote.setTaskDueDate(dueDate);
                ticketNote.setTaskReminderTime(reminderTime);

                // Index 0 keeps the newest-first order used by loadNotes.
                noteList.add(0, ticketNote);
                noteAdapter.notifyDataSetChanged();
                ChatUtils.showLongToastRes(this, R.string.create_task_success);
            } else {
                String msg = response.optString("msg");
                ChatUtils.showLongToast(this, msg);
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }

    private void onTaskCreateError(VolleyError error) {
        hideLoading();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    /**
     * Failures loading CC names are ignored; the CC text keeps whatever it showed.
     */
    private static void onCcAccountsError(VolleyError error) {
    }

    /**
     * Joins the returned account names with commas, so rows named A and B give "A,B"; a row
     * without a name adds an empty piece, and an empty or missing rows array clears the text.
     */
    private void onCcAccountsLoaded(JSONObject response) {
        try {
            int r = response.getInt("r");
            if (r == 0) {
                JSONObject dataObj = response.getJSONObject("data");
                JSONArray rowsObj = dataObj.optJSONArray("rows");
                String nameString = "";
                if (rowsObj != null && rowsObj.length() > 0) {
                    for (int i = 0; i < rowsObj.length(); i++) {
                        if (i == 0) {
                            nameString += rowsObj.getJSONObject(i).optString("name", "");
                        } else {
                            nameString += "," + rowsObj.getJSONObject(i).optString("name", "");
                        }
                    }
                }
                ccText.setText(nameString);
            } else {
                String msg = response.optString("msg");
                ChatUtils.showLongToast(this, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the given link in a viewer only when the phone passes ChatUtils.isPhoneNumber; the
     * view argument is not used.
     */
    private void openZaloLink(String phone, SpannableString link, View v) {
        if (ChatUtils.isPhoneNumber(phone)) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(link)));
            startActivity(open);
        }
    }

    /**
     * Uses only the first matching row. The field is replaced with a new Contact before its values
     * are read, so a missing required field throws JSONException and leaves the contact holding
     * only the fields set before it.
     */
    private void onContactLoaded(JSONObject response) {
        hideLoading();
        try {
            int r = response.getInt("r");
            if (r == 0) {
                JSONObject dataObj = response.getJSONObject("data");
                JSONArray rowsObj = dataObj.getJSONArray("rows");
                if (rowsObj.length() > 0) {
                    JSONObject contactObj = rowsObj.getJSONObject(0);
                    contact = new Contact();
                    // Type 2 matches the contact_type extra sent to the contact screen in onClick.
                    contact.setType(2);
                    contact.setId(contactObj.getString("id"));
                    contact.setName(contactObj.getString("name"));
                    contact.setAvatar(contactObj.getString("avatar"));
                    contact.setContactType(contactObj.getInt("contact_type"));
                    contact.setJobTitle(contactObj.getString("job_title"));
                    contact.setCompanyName(contactObj.getString("company_name"));
                    // The server's seconds become milliseconds, so 1000 becomes 1000000.
                    contact.setCreated(contactObj.getLong("created") * 1000);
                    contact.setAccountManagerId(contactObj.getString("account_manager"));
                    contact.setAccountManagerName(contactObj.getString("account_manager_name"));

                    // The first phone becomes the contact's main phone and field id, and phoneList
                    // collects every phone value in order. phoneList is replaced only when phones
                    // exist, so a contact with none keeps the earlier list.
                    JSONArray phonesArray = contactObj.optJSONArray("phones");
                    if (phonesArray != null && phonesArray.length() > 0) {
                        JSONObject jsonObject = phonesArray.getJSONObject(0);
                        contact.setPhoneFieldId(jsonObject.getString("fieldvalue_id"));
                        contact.setPhone(jsonObject.getString("value"));
                        phoneList = new ArrayList<>();
                        for (int i = 0; i < phonesArray.length(); i++) {
                            JSONObject phone = phonesArray.getJSONObject(i);
                            phoneList.add(phone.optString("value"));
                        }
                    }

                    JSONArray emailsArray = contactObj.optJSONArray("emails");
                    if (emailsArray != null && emailsArray.length() > 0) {
                        JSONObject jsonObject = emailsArray.getJSONObject(0);
                        contact.setEmailFieldId(jsonObject.getString("fieldvalue_id"));
                        contact.setEmail(jsonObject.getString("value"));

                    }

                    // The call button is shown only when a phone field id was set above, which
                    // happens only when the contact has a phone.
                    if (contact.getPhoneFieldId() != null) {
                        callButton.setVisibility(View.VISIBLE);
                    } else {
                        callButton.setVisibility(View.GONE);
                    }

                    // Fills the custom row added in bindTicketInfo with an underlined link built
                    // from the first phone, trimmed, and makes tapping the row open it.
                    if (PrefsHelper.getInstance(this).getString("com.milatro.softphone.custom_id", "").equals("PTIJEUZWDJ")) {
                        if (phoneList != null && phoneList.size() > 0) {
                            String PhoneNumber = phoneList.get(0).trim();
                            SpannableString ss = new SpannableString("https://zalo.me/" + PhoneNumber);
                            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                            customValueText.setTextColor(getResources().getColor(R.color.alphabet_a));
                            customValueText.setText(ss);
                            customView.setOnClickListener(view -> openZaloLink(PhoneNumber, ss, view));
                        }
                    }
                }
            } else {
                String msg = response.optString("msg");
                ChatUtils.showLongToast(this, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onContactError(VolleyError error) {
        hideLoading();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    /**
     * Turns each returned row into a TicketNote. Required fields use get methods, so a missing one
     * throws and stops the loop; rows already added stay in noteList but the final notify is
     * skipped.
     */
    private void onNotesLoaded(JSONObject response) {
        hideLoading();
        try {
            int r = response.getInt("r");
            if (r == 0) {
                JSONObject dataObj = response.getJSONObject("data");
                JSONArray rowsObj = dataObj.getJSONArray("rows");

                for (int i = 0; i < rowsObj.length(); i++) {
                    JSONObject noteObj = rowsObj.getJSONObject(i);
                    TicketNote ticketNote = new TicketNote();
                    ticketNote.setId(noteObj.getString("id"));
                    ticketNote.setTicketId(noteObj.optString("ticket_id"));
                    // Any non-zero value marks the note internal; 0 marks it public.
                    boolean isInternalNote = noteObj.getInt("is_internal_note") == 0 ? false : true;
                    if (isInternalNote) {
                        ticketNote.setInternal(true);
                    } else {
                        ticketNote.setInternal(false);
                    }
                    ticketNote.setNote(noteObj.getString("note"));
                    ticketNote.setFileId(noteObj.optString("file_id"));
                    ticketNote.setFileName(noteObj.optString("file_name"));
                    ticketNote.setCreator(noteObj.getString("creator"));
                    ticketNote.setCreatorName(noteObj.getString("creator_name"));
                    ticketNote.setCreatorAvatar(noteObj.optString("creator_avatar"));
                    ticketNote.setNoteType(noteObj.getInt("note_type"));
                    ticketNote.setTaskType(noteObj.getInt("task_type"));
                    ticketNote.setCallLogId(noteObj.getString("call_log_id"));
                    // The channel and its log (a JSON text) say which kind of entry this is.
                    ticketNote.setChannel(noteObj.optInt("channel"));
                    ticketNote.setCallLogData(noteObj.optString("call_log"));
                    // Created and updated times arrive in seconds and default to 0, stored as
                    // milliseconds.
                    ticketNote.setCreated(noteObj.optLong("created", 0) * 1000);
                    ticketNote.setUpdated(noteObj.optLong("updated", 0) * 1000);

                    int channel = ticketNote.getChannel();
                    // Note type 1 is a task, the same value onTaskCreated sets; its due and
                    // reminder times are stored as sent, without scaling. Channel 0 notes need no
                    // further parsing.
                    if (ticketNote.getNoteType() == 1) {
                        ticketNote.setTaskDueDate(noteObj.getLong("task_due_date"));
                        ticketNote.setTaskReminderTime(noteObj.getLong("task_reminder_time"));
                    } else if (channel == 0) {
                        // do nothing
                    } else {
                        // For all other channels the call_log text must be valid JSON; otherwise
                        // the JSONException ends parsing.
                        JSONObject callLog = new JSONObject(ticketNote.getCallLogData());
                        String callId = callLog.optString("call_id");

                        // Channel 1: duration and answer duration arrive in seconds and are stored
                        // in milliseconds, so 42 becomes 42000. Each party's name is the account
                        // name when present, otherwise the alias.
                        if (channel == 1) {
                            ticketNote.setCallId(callId);
                            ticketNote.setDuration(callLog.optInt("duration", 0) * 1000);
                            ticketNote.setAnswerDuration(callLog.optInt("answerDuration", 0) * 1000);
                            ticketNote.setTimestamp(callLog.optLong("timestamp_ms"));

                            JSONObject from = callLog.getJSONObject("from");
                            ticketNote.setFromNumber(from.getString("number"));
                            ticketNote.setFromName(from.has("account_name") ? from.optString("account_name") : from.optString("alias"));

                            JSONObject to = callLog.getJSONObject("to");
                            ticketNote.setToNumber(to.getString("number"));
                            ticketNote.setToName(to.has("account_name") ? to.optString("account_name") : to.optString("alias"));

                            ticketNote.setVideoCall(noteObj.optBoolean("video_call"));
                            // Video logs are parsed only for notes flagged as video calls that
                            // carry a log array; the map key is each log's own key.
                            if (ticketNote.isVideoCall() && noteObj.has("video_call_log")) {
                                JSONArray videoLogs = noteObj.getJSONArray("video_call_log");
                                Map<String, VideoCallLog> videoMap = new HashMap<>();
                                for (int j = 0; j < videoLogs.length(); j++) {
                                    JSONObject vl = videoLogs.optJSONObject(j);
                                    VideoCallLog videoLog = new VideoCallLog();
                                    videoLog.setUserPublish(vl.optString("user_publish"));
                                    videoLog.setStartTime(vl.optLong("start_time"));
                                    videoLog.setStopTime(vl.optLong("stop_time"));
                                    videoLog.setLocalPath(vl.optString("recording_path"));
                                    videoMap.put(videoLog.getKey(), videoLog);
                                }
                                ticketNote.setVideoLogs(videoMap);

                                // Recordings are fetched only when the ticket's channel type is
                                // not 8; without permission a permission dialog is shown instead,
                                // once per such note.
                                if (ticket.getChannelType() != 8) {
                                    if (PermissionHelper.hasPermission(this)) {
                                        downloadCallVideos(ticketNote);
                                    } else {
                                        new PermissionDialog(this).show();
                                    }
                                }

                            }
                        } else if (channel == 2) {
                            ticketNote.setCallId(callId);
                            long startTime = callLog.optLong("start_time", 0);
                            ticketNote.setAnswerDuration(callLog.optLong("end_time", 0) - startTime);

                            ticketNote.setFromNumber(callLog.getString("fromNumber"));
                            ticketNote.setToNumber(callLog.getString("toNumber"));

                            String recordingURL = callLog.optString("recording_url", "");
                            ticketNote.setRecordingUrl(recordingURL);
                        } else if (channel == 6 || channel == 7) {
                            JSONObject facebook = noteObj.getJSONObject("facebook");
                            ticketNote.setFacebookPageId(facebook.optString("page_id"));
                            ticketNote.setFacebookPostId(facebook.optString("post_id"));
                            ticketNote.setCanHide(facebook.optBoolean("is_can_hide"));
                            ticketNote.setHidden(facebook.optBoolean("is_hidden"));
                            ticketNote.setComment(facebook.optBoolean("is_comment"));
                            JSONArray entryArray = callLog.optJSONArray("entry");
                            JSONObject entry = entryArray.optJSONObject(0);
                            if (entry.has("changes")) {
                                JSONArray changesArray = entry.optJSONArray("changes");
                                JSONObject changesObj = changesArray.optJSONObject(0);
                                JSONObject valueObj = changesObj.optJSONObject("value");
                                String note = valueObj.optString("message");
                                ticketNote.setNote(note);
                                ticketNote.setCommentId(valueObj.optString("comment_id"));
                                ticketNote.setParentId(valueObj.optString("parent_id"));
                                ticketNote.setCanComment(valueObj.optBoolean("can_comment"));
                            } else {
                                JSONArray messagingArray = entry.optJSONArray("messaging");
                                JSONObject messagingObj = messagingArray.optJSONObject(0);
                                JSONObject messageObj = messagingObj.optJSONObject("message");
                                String note = messageObj.optString("text");
                                ticketNote.setNote(note);
                            }
                        }
                    }
                    // Each note is appended, keeping the server's newest-first order.
                    noteList.add(ticketNote);
                }
                noteAdapter.notifyDataSetChanged();
            } else {
                String msg = response.optString("msg");
                ChatUtils.showLongToast(this, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load failures only hide the spinner; the list stays empty after loadNotes cleared it.
     */
    private void onNotesError(VolleyError error) {
        hideLoading();
    }

    /**
     * The picker's month is zero-based, so one is added: day 5 with month index 2 gives "5/3/"
     * followed by the year. Parts are not zero-padded; the day/month/year hour:minute pattern
     * still parses them. The time dialog opens next.
     */
    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        dueDateValue = dayOfMonth + "/" + (month + 1) + "/" + year;
        timePicker.show();
    }

    /**
     * Builds the time part from the chosen time, so 9 and 5 give "9:5", and writes "date time"
     * into the field chosen by pickerTarget. The hour, minute, day, month and year arguments are
     * the values captured when the pickers were built.
     */
    private void onTimeSet(int hour, int minute, int day, int month, int year, TimePicker view, int hourOfDay, int minuteOfHour) {
        reminderValue = hourOfDay + ":" + minuteOfHour;
        if (pickerTarget == 1) {
            if (dueDateValue != null) {
                if (reminderValue != null) {
                    dueDateText.setText(dueDateValue + " " + reminderValue);
                } else {
                    reminderValue = hour + ":" + minute;
                    dueDateText.setText(dueDateValue + " " + reminderValue);
                }
            } else {
                // Fallback when no date was picked: the date and time captured in initPickers are
                // used instead.
                dueDateValue = day + "/" + month + "/" + year;
                reminderValue = hour + ":" + minute;
                dueDateText.setText(dueDateValue + " " + reminderValue);
            }
        }

        // Same as above but writes the reminder field.
        if (pickerTarget == 2) {
            if (dueDateValue != null) {
                if (reminderValue != null) {
                    reminderText.setText(dueDateValue + " " + reminderValue);
                } else {
                    reminderValue = hour + ":" + minute;
                    reminderText.setText(dueDateValue + " " + reminderValue);
                }
            } else {
                dueDateValue = day + "/" + month + "/" + year;
                reminderValue = hour + ":" + minute;
                reminderText.setText(dueDateValue + " " + reminderValue);
            }
        }
    }

    /**
     * Selects internal notes: clears the task flag, changes the hint and hides the task time row.
     */
    private void onInternalNoteChosen(View view) {
        noteTypePopup.dismiss();
        noteTypeText.setText(R.string.internal_note);
        internalNote = true;
        taskNote = false;
        noteEdit.setHint(R.string.enter_internal_note);
        taskTimeLayout.setVisibility(View.GONE);
    }

    /**
     * Both flags false route btn_send to sendFacebookReply. This option is visible only for
     * tickets whose channel type is not 0.
     */
    private void onPublicNoteChosen(View view) {
        noteTypePopup.dismiss();
        noteTypeText.setText(R.string.public_note);
        internalNote = false;
        taskNote = false;
        noteEdit.setHint(R.string.enter_public_note);
        taskTimeLayout.setVisibility(View.GONE);
    }

    /**
     * Sets internalNote to false as well, so a task is sent with is_internal_note false; the due
     * and reminder row is shown.
     */
    private void onTaskNoteChosen(View view) {
        noteTypePopup.dismiss();
        noteTypeText.setText(R.string.task);
        internalNote = false;
        taskNote = true;
        noteEdit.setHint(R.string.enter_task_detail);
        taskTimeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adapts the number picker's listener to startCall, keeping the chosen call kind.
     */
    private void callContactNumber(boolean isVideocall, String phoneNumber) {
        startCall(phoneNumber, isVideocall);
    }

    /**
     * The reply comes from a StringRequest, so the body is parsed into JSON here; success reloads
     * the notes to show the sent reply.
     */
    private void onFacebookReplySent(String response) {
        hideLoading();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int r = jsonObject.getInt("r");
            if (r == 0) {
                ChatUtils.showLongToastRes(this, R.string.reply_customer_success);
                loadNotes();
            } else {
                String msg = jsonObject.optString("msg");
                ChatUtils.showLongToast(this, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onFacebookReplyError(VolleyError error) {
        hideLoading();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    /**
     * On success broadcasts UPDATE_TICKETS so ticket lists can refresh, then closes this screen.
     */
    private void onTicketUpdated(JSONObject response) {
        hideLoading();
        try {
            int r = response.getInt("r");
            if (r == 0) {
                ChatUtils.showLongToastRes(this, R.string.update_ticket_success);
                Intent intent = new Intent(BroadcastAction.UPDATE_TICKETS.getAction());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
            } else {
                String msg = response.optString("msg");
                ChatUtils.showLongToast(this, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onTicketUpdateError(VolleyError error) {
        hideLoading();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    /**
     * An id without "video_" counts as a call-out and also gets the company name; the same id is
     * sent as both phone and user_id. Request code 2 makes onActivityResult reload notes when the
     * call screen returns RESULT_OK.
     */
    private void startCall(String userId, boolean isVideoCall) {
        boolean isCallOut = !userId.contains("video_");
        Intent intent;
        if (isVideoCall) {
            intent = new Intent(this, OutgoingCallActivity2.class);
        } else {
            intent = new Intent(this, OutgoingCallActivity.class);
        }
        intent.putExtra("name", contact.getName());
        if (isCallOut) {
            intent.putExtra("company", contact.getCompanyName());
        }
        intent.putExtra("phone", userId);
        intent.putExtra("extension", contact.getExtension());
        intent.putExtra("user_id", userId);
        intent.putExtra("callout", isCallOut);
        intent.putExtra("ticket_id", ticket.getTicketId());
        startActivityForResult(intent, 2);
    }

    /**
     * Requires a loaded contact. With exactly one number the call starts at once; otherwise a
     * picker lists phoneList and calls the chosen number.
     */
    private void callContact(boolean isVideoCall) {
        if (contact == null) {
            ChatUtils.showLongToastRes(this, R.string.cannot_call_contact);
            return;
        }

        if (phoneList.size() == 1) {
            startCall(phoneList.get(0), isVideoCall);
        } else {
            // A leftover picker under this tag is removed before a new one is shown.
            androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("ChooseContactNumber");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }

            NumberPickerDialog dialog = new NumberPickerDialog();
            Bundle args = new Bundle();
            // The list is passed as a Serializable, so the dialog gets it through its arguments
            // bundle.
            args.putSerializable("numberList", (Serializable) phoneList);
            dialog.setArguments(args);
            dialog.setListener(number -> callContactNumber(isVideoCall, number));
            showFragment(dialog, "ChooseContactNumber");
        }
    }

    /**
     * Listens for two local broadcasts. A contact update replaces the contact field and refreshes
     * the customer name only when its id matches the ticket's contact; a note update reloads the
     * notes. unregisterReceivers in onDestroy undoes both.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter(BroadcastAction.UPDATE_CONTACT.getAction());
        contactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                contact = (Contact) intent.getSerializableExtra("contact");
                if (contact.getId().equals(ticket.getContactId())) {
                    ticket.setContactName(contact.getName());
                    customerText.setText(ticket.getCustomerName());
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(contactReceiver, filter);

        filter = new IntentFilter(BroadcastAction.UPDATE_TICKET_NOTE.getAction());
        noteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadNotes();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(noteReceiver, filter);
    }

    /**
     * Sends the input text as a public reply through the Facebook endpoint; the box is cleared
     * before the request is queued.
     */
    private void sendFacebookReply() {
        showLoading(R.string.executing);
        String note = noteEdit.getText().toString().trim();
        noteEdit.setText("");

        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.ticketdesk.example") + "/v1/ticketnote/sendfb";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, this::onFacebookReplySent, this::onFacebookReplyError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TicketDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headerParams;
            }

            // StringRequest sends these as form parameters rather than JSON, along with the
            // ticket's page id and ticket id.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<>();
                postParams.put("note", note);
                postParams.put("fb_page_id", ticket.getFbPageId());
                postParams.put("ticket_id", ticket.getTicketId());
                return postParams;
            }
        };
        RequestQueue requestQueues = RequestQueues.sharedQueue(this);
        requestQueues.add(postRequest);
    }

    /**
     * Closes any fragment already under the tag, then shows the dialog in a transaction added to
     * the back stack so Back can close it.
     */
    private void showFragment(DialogFragment fragment, String tag) {
        androidx.fragment.app.Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            } else {
                getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        fragment.show(transaction, tag);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(noteReceiver);
    }

    /**
     * Sends all working fields in one PUT: assignee, status, type, priority, trimmed subject and
     * CCs. The group is left out when it is the literal text "null".
     */
    private void updateTicket() {
        ChatUtils.hideKeyboard(this);
        showLoading(R.string.executing);
        String subject = titleEdit.getText().toString().trim();

        PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
        String url = prefsHelper.getString("com.milatro.softphone.url", "https://api.ticketdesk.example") + "/v1/ticket/" + ticket.getTicketId();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("assignee", assignee);
            if (!assigneeGroup.equalsIgnoreCase("null")) {
                jsonObject.put("assigneeGroup", assigneeGroup);
            }
            jsonObject.put("status", status);
            jsonObject.put("type", type);
            jsonObject.put("priority", priority);
            jsonObject.put("subject", subject);
            // CCs are always sent, as an empty array when there are none, so removing every CC
            // clears them on the server.
            JSONArray ccsArray = (ccList != null && ccList.size() > 0) ? new JSONArray(ccList) : new JSONArray();
            jsonObject.put("ccs", ccsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonObject, this::onTicketUpdated, this::onTicketUpdateError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TicketDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headerParams;
            }
        };
        RequestQueue requestQueues = RequestQueues.sharedQueue(this);
        requestQueues.add(jsonRequest);
    }

    /**
     * Only request code 2, from startCall, triggers a reload; code 1 from the contact screen is
     * ignored here.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                loadNotes();
            }
        }
    }

    /**
     * Back closes, in order, the custom field options dialog, then any search fragment, and only
     * when neither is open releases audio players, broadcasts UPDATE_TICKETS and finishes.
     */
    @Override
    public void onBackPressed() {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("SEARCH");
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("CustomFieldOptions");
        if (dialogFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(dialogFragment).commit();
        } else if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        } else {
            AudioPlayerManager.getInstance(this).releaseAll();
            Intent intent = new Intent(BroadcastAction.UPDATE_TICKETS.getAction());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                ChatUtils.hideKeyboard(this);
                onBackPressed();
                break;
            case R.id.btn_call_ticket:
                callContact(false);
                break;
            // The popup is rebuilt on each tap and its three options get their listeners again;
            // the negative offset lifts it 130 dp above the bottom of the anchor.
            case R.id.v_note_type:
                ((TextView) noteTypeView.findViewById(R.id.tv_internal_note)).setOnClickListener(this::onInternalNoteChosen);
                publicNoteText.setOnClickListener(this::onPublicNoteChosen);
                ((TextView) noteTypeView.findViewById(R.id.tv_task)).setOnClickListener(this::onTaskNoteChosen);
                noteTypePopup = new PopupWindow(noteTypeView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                noteTypePopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                noteTypePopup.setOutsideTouchable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    noteTypePopup.setElevation(20f);
                }
                noteTypePopup.showAsDropDown(noteTypeAnchor, 0, -ChatUtils.dpToPx(this, 130));
                break;
            // pickerTarget must be set before the dialogs run, because onTimeSet reads it to pick
            // which field to fill.
            case R.id.tv_duedate:
                pickerTarget = 1;
                initPickers();
                datePicker.show();
                break;
            case R.id.tv_remin:
                pickerTarget = 2;
                initPickers();
                datePicker.show();
                break;
            // Both date fields are parsed first; a blank or unparsable field leaves its Date null,
            // which matters only for tasks.
            case R.id.btn_send:
                java.util.Date currentDate = Calendar.getInstance().getTime();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                Date dueDate = null, reminderDate = null;
                try {
                    dueDate = simpleDateFormat.parse(dueDateText.getText().toString());
                    reminderDate = simpleDateFormat.parse(reminderText.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Empty or whitespace-only input shows a task or note warning depending on mode.
                if (noteEdit.getText().toString().trim().length() > 0) {
                    // A task needs both dates, a due time after now, a reminder before the due
                    // time and a reminder after now. With now at 10:00, reminder 11:00 and due
                    // 12:00 it passes; reminder and due both at 12:00 fails the second comparison.
                    if (taskNote) {
                        if (dueDate == null) {
                            ChatUtils.showLongToastRes(this, R.string.due_date_missing);
                            return;
                        }

                        if (reminderDate == null) {
                            ChatUtils.showLongToastRes(this, R.string.email_remin_missing);
                            return;
                        }

                        if (dueDate.compareTo(currentDate) <= 0) {
                            ChatUtils.showLongToastRes(this, R.string.wrong_due_date);
                            return;
                        }

                        if (dueDate.compareTo(reminderDate) <= 0) {
                            ChatUtils.showLongToastRes(this, R.string.wrong_email_remin1);
                            return;
                        }

                        if (reminderDate.compareTo(currentDate) <= 0) {
                            ChatUtils.showLongToastRes(this, R.string.wrong_email_remin2);
                            return;
                        }

                        createTask();
                    } else if (internalNote) {
                        postInternalNote();
                    } else {
                        sendFacebookReply();
                    }
                } else {
                    ChatUtils.showLongToastRes(this, taskNote ? R.string.empty_task : R.string.empty_note);
                }
                break;
            // When the contact has not loaded yet, a minimal one is built from the ticket's name
            // and contact id so the contact screen can still open.
            case R.id.v_contact:
                Intent intent = new Intent(this, ContactDetailActivity.class);
                if (contact == null) {
                    contact = new Contact();
                    contact.setName(ticket.getCustomerName());
                    contact.setId(ticket.getContactId());
                    contact.setType(2);
                }
                intent.putExtra("contact", contact);
                intent.putExtra("contact_id", ticket.getContactId());
                intent.putExtra("contact_type", 2);
                startActivityForResult(intent, 1);
                break;
            // Opens the agent search in CC mode with the current CC ids; the selection comes back
            // through onCcChosen.
            case R.id.v_cc:
                Fragment searchFragment = new ContactSearchFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("searchType", 3);
                bundle.putBoolean("ccAgents", true);
                bundle.putInt("Ticket", 1);
                if (ccList != null) {
                    bundle.putSerializable("ccList", (Serializable) ccList);
                }
                searchFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().add(R.id.v_fragment, searchFragment, "SEARCH").commit();
                break;
            // The assignee picker's result comes back through onAssigneeChosen; both search
            // screens use the "SEARCH" tag that onBackPressed closes.
            case R.id.v_assign:
                searchFragment = new AssignGroupFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.v_fragment, searchFragment, "SEARCH").commit();
                break;
            // Each option dialog uses the tag that the matching setter passes to dismissFragment,
            // so the tags must stay in step.
            case R.id.v_status:
                String screen = "ticketStatus";
                TicketOptionDialog dialog = new TicketOptionDialog();
                bundle = new Bundle();
                bundle.putString("screen", screen);
                dialog.setArguments(bundle);
                showFragment(dialog, "ChooseTicketStatus");
                break;
            case R.id.v_type:
                screen = "ticketType";
                dialog = new TicketOptionDialog();
                bundle = new Bundle();
                bundle.putString("screen", screen);
                dialog.setArguments(bundle);
                showFragment(dialog, "ChooseTicketType");
                break;
            case R.id.v_priority:
                screen = "ticketPriority";
                dialog = new TicketOptionDialog();
                bundle = new Bundle();
                bundle.putString("screen", screen);
                dialog.setArguments(bundle);
                showFragment(dialog, "ChooseTicketPriority");
                break;
            case R.id.btn_update:
                updateTicket();
                break;
        }
    }

    /**
     * Views are wired first, then the working fields are copied from the ticket, and only after
     * that do receivers, header binding and loads start, since they read those fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);

        Intent intent = getIntent();
        ticket = (Ticket) intent.getSerializableExtra("ticket");

        nameText = (TextView) findViewById(R.id.tv_name);
        nameText.setText("#" + ticket.getNumber());

        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);
        callButton = (ImageButton) findViewById(R.id.btn_call_ticket);
        callButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btn_update)).setOnClickListener(this);

        noteTypeAnchor = findViewById(R.id.v_note_type);
        noteTypeAnchor.setOnClickListener(this);
        noteTypeText = (TextView) findViewById(R.id.tv_note_type);
        taskTimeLayout = findViewById(R.id.v_task_time);
        noteTypeView = getLayoutInflater().inflate(R.layout.fragment_note_type, null);
        publicNoteText = noteTypeView.findViewById(R.id.tv_public_note);
        // The public reply option appears only for tickets whose channel type is not 0.
        if (ticket.getChannelType() != 0) {
            publicNoteText.setVisibility(View.VISIBLE);
        }

        dueDateText = findViewById(R.id.tv_duedate);
        dueDateText.setOnClickListener(this);
        reminderText = findViewById(R.id.tv_remin);
        reminderText.setOnClickListener(this);

        // The ticket header is a list header, so its fields scroll with the notes; it must be
        // added before the adapter is set.
        headerListView = findViewById(R.id.lv_header);
        View headerView = getLayoutInflater().inflate(R.layout.ticket_header, null);
        headerListView.addHeaderView(headerView);

        noteAdapter = new TicketNoteAdapter(this, this, noteList);
        headerListView.setAdapter(noteAdapter);

        headerView.findViewById(R.id.v_contact).setOnClickListener(this);

        customerText = headerView.findViewById(R.id.tv_customer);
        ccText = headerView.findViewById(R.id.tv_cc);
        titleEdit = headerView.findViewById(R.id.etTitle);
        titleEdit.setText(ticket.getSubject());
        agentNameText = headerView.findViewById(R.id.tv_agent_name);
        timeText = headerView.findViewById(R.id.tv_time);
        timeText.setText(ChatUtils.formatChatTime(this, ticket.getCreatedTime()));
        statusText = headerView.findViewById(R.id.tv_status);
        statusIconText = headerView.findViewById(R.id.tv_icon_status);
        typeText = headerView.findViewById(R.id.tv_type);
        priorityText = headerView.findViewById(R.id.tv_priority);
        priorityRatingBar = headerView.findViewById(R.id.priorityRatingBar);
        customNameText = headerView.findViewById(R.id.tv_custom_name);
        customValueText = headerView.findViewById(R.id.tv_custom_value);
        customView = headerView.findViewById(R.id.v_custom);

        headerView.findViewById(R.id.v_cc).setOnClickListener(this);
        headerView.findViewById(R.id.v_assign).setOnClickListener(this);
        headerView.findViewById(R.id.v_status).setOnClickListener(this);
        headerView.findViewById(R.id.v_type).setOnClickListener(this);
        headerView.findViewById(R.id.v_priority).setOnClickListener(this);

        ((ImageButton) findViewById(R.id.btn_send)).setOnClickListener(this);
        noteEdit = findViewById(R.id.etNote);

        customFieldLayout = headerView.findViewById(R.id.v_custom_field);

        // Working copies that the pickers change and updateTicket sends.
        status = ticket.getStatus();
        assigneeName = ticket.getAgentName();
        type = ticket.getType();
        priority = ticket.getPriority();
        assignee = ticket.getAssigneeId();
        ccList = ticket.getCcs();
        assigneeGroup = ticket.getAssigneeGroup();
        ticket.getContactType();

        // Asks for the permission at start, which video downloads in onNotesLoaded also require.
        if (!PermissionHelper.hasPermission(this)) {
            new PermissionDialog(this).show();
        }

        // Receivers are registered before the first loads so note updates broadcast during start
        // are not missed.
        registerReceivers();
        bindTicketInfo();
        loadCcAccounts();
        loadNotes();
    }

    /**
     * Removes both receivers registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    /**
     * Runs on each return to the foreground, for example after the contact screen, so the contact,
     * phone list and call button stay current.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ticket = (Ticket) getIntent().getSerializableExtra("ticket");
        loadContact(ticket.getContactId());
    }

    /**
     * Maps the tapped option to priority 1 to 4; an unknown id leaves it unchanged. The dialog is
     * closed and the header redrawn, but nothing is saved until update.
     */
    public void setPriority(View view) {
        switch (view.getId()) {
            case R.id.tv_urgent:
                priority = 4;
                break;
            case R.id.tv_high:
                priority = 3;
                break;
            case R.id.tv_normal:
                priority = 2;
                break;
            case R.id.tv_low:
                priority = 1;
                break;
        }

        dismissFragment("ChooseTicketPriority");
        bindTicketInfo();
    }

    /**
     * Maps the tapped option to status 0 to 3, closes the dialog by its tag and redraws; saving
     * waits for update.
     */
    public void setStatus(View view) {
        switch (view.getId()) {
            case R.id.tv_closed:
                status = 3;
                break;
            case R.id.tv_pending:
                status = 2;
                break;
            case R.id.tv_processing:
                status = 1;
                break;
            case R.id.tv_new:
                status = 0;
                break;
        }

        dismissFragment("ChooseTicketStatus");
        bindTicketInfo();
    }

    /**
     * Maps the tapped option to type 1 to 4, closes the dialog by its tag and redraws; saving
     * waits for update.
     */
    public void setType(View view) {
        switch (view.getId()) {
            case R.id.tv_question:
                type = 1;
                break;
            case R.id.tv_random:
                type = 2;
                break;
            case R.id.tv_problem:
                type = 3;
                break;
            case R.id.tv_duty:
                type = 4;
                break;
        }

        dismissFragment("ChooseTicketType");
        bindTicketInfo();
    }

    /**
     * Only the name label is refreshed here; the group and user id are sent later by updateTicket.
     */
    public void onAssigneeChosen(String group, Contact contact) {
        assigneeGroup = group;
        assignee = contact.getUserId();
        assigneeName = contact.getName();
        agentNameText.setText(assigneeName);
    }

    /**
     * Replaces the CC ids with the map's keys in iteration order. Names are joined with a trailing
     * comma that is then cut, so A and B give "A,B"; a null or "null" name is left out of the text
     * but its id is still kept.
     */
    public void onCcChosen(Map<String, Contact> agents) {
        if (ccList == null) {
            ccList = new ArrayList<>();
        } else {
            ccList.clear();
        }
        Set mapSet = agents.entrySet();
        Iterator mapIterator = mapSet.iterator();
        String nameString = "";
        while (mapIterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) mapIterator.next();
            String keyValue = (String) mapEntry.getKey();
            ccList.add(keyValue);

            String name = agents.get(keyValue).getName();
            if (name != null && !name.equalsIgnoreCase("null")) {
                nameString += name + ",";
            }
        }
        if (nameString.length() > 0) {
            nameString = nameString.substring(0, nameString.length() - 1);
        }
        ccText.setText(nameString);
    }

    /**
     * Wrappers over the base activity's progress display.
     */
    private void showLoading(int messageRes) {
        showProgress(messageRes);
    }

    private void hideLoading() {
        hideProgress();
    }
}
