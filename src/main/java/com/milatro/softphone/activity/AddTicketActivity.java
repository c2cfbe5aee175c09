/*
 * Builds a support ticket from a form and POSTs it to the server's ticket endpoint, optionally
 * followed by a second POST that attaches the note. Status, type and priority are small integer
 * codes changed by setStatus, setType and setPriority, each of which removes its option dialog by
 * the tag showChooser used; updateLabels turns the codes into text. onContactSelected,
 * onAgentSelected and onCcSelected store the people picked in search fragments that share the
 * SEARCH tag. validateAndSubmit guards submitTicket, and the response callback returns RESULT_OK
 * and finishes once the server replies with r equal to 0.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.media.AudioPlayerManager;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.ActionBar;

import app.search.AssignGroupFragment;
import app.search.ContactSearchFragment;
import app.search.TicketOptionDialog;

import model.Contact;

import com.milatro.stringeex.R;

import base.BaseActivity;

public class AddTicketActivity extends BaseActivity {

    private TextView statusView, typeView, priorityView, agentView, involveView, contactView, noteTypeView;
    private EditText subjectInput, noteInput;
    private Button addButton;
    /**
     * status, type and priority hold the codes sent to the server. noteType is 1 for an internal
     * note and 2 for a public one. ticketSource decides how the contact is chosen.
     */
    private int status, type, priority, ticketSource, noteType = 1;
    private LinearLayout noteTypeLayout;
    private PopupWindow notePopup;
    /**
     * contactId and agentId must be non-empty before submitTicket runs, and assigneeGroup is
     * always set together with agentId.
     */
    private String contactId, assigneeGroup, agentId, agentName, contactName;
    /**
     * Derived from noteType at submit time and read again by the note response to pick its
     * message.
     */
    private boolean isInternalNote = true;
    /**
     * Ids of the CC'd people, rebuilt on each onCcSelected call and sent as the ccs array.
     */
    private List<String> ccList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ticket);

        // Read before bindViews, which depends on it. Source 1 is the default and lets the user
        // search for a contact; source 2 takes a fixed contact from the contact_id and contact
        // extras.
        ticketSource = getIntent().getIntExtra("ticket", 1);

        setupToolbar();
        bindViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.add_ticket);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back_white);
        actionBar.setHomeButtonEnabled(true);
    }


    private void bindViews() {
        statusView = findViewById(R.id.tv_status);
        statusView.setOnClickListener(this);
        typeView = findViewById(R.id.tv_type);
        typeView.setOnClickListener(this);
        priorityView = findViewById(R.id.tv_priority);
        priorityView.setOnClickListener(this);
        agentView = findViewById(R.id.tv_agent_name);
        agentView.setOnClickListener(this);
        involveView = findViewById(R.id.tv_involve);
        involveView.setOnClickListener(this);
        noteTypeView = findViewById(R.id.tv_note_type);
        addButton = findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
        noteInput = findViewById(R.id.et_note);
        noteInput.setText("");
        contactView = findViewById(R.id.et_contact);
        subjectInput = findViewById(R.id.et_subject);
        noteTypeLayout = findViewById(R.id.v_note_type);
        noteTypeLayout.setOnClickListener(this);

        // Defaults are status new (0), type 2 and priority normal (2), and updateLabels below
        // shows them.
        status = 0;
        type = 2;
        priority = 2;

        // Any other source value leaves the contact field inert and contactId null, so validation
        // then stops at the contact check.
        if (ticketSource == 1) {
            contactView.setOnClickListener(this);
        } else if (ticketSource == 2) {
            contactId = getIntent().getStringExtra("contact_id");
            contactName = getIntent().getStringExtra("contact");
            if (contactName != null) {
                contactView.setText(contactName);
            }
        }
        updateLabels();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_status:
                // Each option dialog learns which list to show from the screen argument. It gets
                // its own tag, which the matching set handler later removes.
                TicketOptionDialog statusChooser = new TicketOptionDialog();
                Bundle b = new Bundle();
                b.putString("screen", "ticketStatus");
                statusChooser.setArguments(b);
                showChooser(statusChooser, "ChooseTicketStatus");
                break;
            case R.id.tv_type:
                TicketOptionDialog typeChooser = new TicketOptionDialog();
                Bundle b1 = new Bundle();
                b1.putString("screen", "ticketType");
                typeChooser.setArguments(b1);
                showChooser(typeChooser, "ChooseTicketType");
                break;
            case R.id.tv_priority:
                TicketOptionDialog priChooser = new TicketOptionDialog();
                Bundle b2 = new Bundle();
                b2.putString("screen", "ticketPriority");
                priChooser.setArguments(b2);
                showChooser(priChooser, "ChooseTicketPriority");
                break;
            case R.id.tv_agent_name:
                // Search fragments are added over the v_fragment container under one shared SEARCH
                // tag, which onBackPressed looks for.
                AssignGroupFragment agentChooser = new AssignGroupFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.v_fragment, agentChooser, "SEARCH").commit();
                break;
            case R.id.tv_involve:
                ContactSearchFragment involveChooser = new ContactSearchFragment();
                Bundle b3 = new Bundle();
                b3.putInt("searchType", 3);
                b3.putBoolean("ccAgents", true);
                b3.putInt("Ticket", 2);
                // The current CC ids are passed along so the search receives the existing
                // selection.
                if (ccList != null) {
                    b3.putSerializable("ccList", (Serializable) ccList);
                }
                involveChooser.setArguments(b3);
                getSupportFragmentManager().beginTransaction().add(R.id.v_fragment, involveChooser, "SEARCH").commit();

                break;
            case R.id.v_note_type:
                // The popup offers internal and public note types, and its two handlers store the
                // choice and dismiss it.
                View noteTypePopupView = getLayoutInflater().inflate(R.layout.fragment_note_type, null);

                TextView internalNote = noteTypePopupView.findViewById(R.id.tv_internal_note);
                TextView publicNote = noteTypePopupView.findViewById(R.id.tv_public_note);
                publicNote.setOnClickListener(this::onPublicNoteSelected);
                internalNote.setOnClickListener(this::onInternalNoteSelected);
                notePopup = new PopupWindow(noteTypePopupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                notePopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                // Outside touches close the popup. The drop-down is shifted 130 dp upward from its
                // default place below noteTypeLayout.
                notePopup.setOutsideTouchable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notePopup.setElevation(20);
                }
                notePopup.showAsDropDown(noteTypeLayout, 0, -ChatUtils.dpToPx(this, 130));
                break;
            case R.id.et_contact:
                ContactSearchFragment customerChooser = new ContactSearchFragment();
                Bundle b5 = new Bundle();
                b5.putInt("searchType", 2);
                b5.putBoolean("addCustomer", true);
                b5.putInt("Ticket", 2);
                customerChooser.setArguments(b5);
                getSupportFragmentManager().beginTransaction().add(R.id.v_fragment, customerChooser, "SEARCH").commit();
                break;
            case R.id.btn_add:
                validateAndSubmit();
                break;
        }
    }


    /**
     * Checks the contact, then the trimmed subject, then the agent, and shows only the first
     * missing one. A subject of only spaces counts as missing, and errorRes 0 means every check
     * passed.
     */
    private void validateAndSubmit() {
        int errorRes = 0;
        if (contactId == null || contactId.length() == 0) {
            errorRes = R.string.contact_missing;
        } else if (subjectInput.getText().toString().trim().equals("")) {
            errorRes = R.string.subject_missing;
        } else if (agentId == null || agentId.length() == 0) {
            errorRes = R.string.agent_missing;

        }
        if (errorRes != 0) {
            ChatUtils.showLongToastRes(this, errorRes);
        } else {
            submitTicket();
        }
    }

    /**
     * Sends the whole ticket, including the note text inside ticketNote, as one POST to the stored
     * base URL plus /v1/ticket with the auth token header. create_reason is a localized string,
     * in_call is fixed at 0, and ccs is always present, empty when no CC was chosen.
     */
    private void submitTicket() {
        ChatUtils.hideKeyboard(this);
        String endpoint = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/ticket";

        String subject = subjectInput.getText().toString();
        String note = noteInput.getText().toString();
        // noteType is only ever 1 or 2 in this class, so isInternalNote always follows the latest
        // popup choice.
        if (noteType == 1) isInternalNote = true;
        else if (noteType == 2) isInternalNote = false;

        JSONObject jo = new JSONObject();

        try {
            jo.put("create_reason", getString(R.string.create_manually));
            jo.put("subject", subject);
            jo.put("assigneeGroup", assigneeGroup);
            jo.put("assignee", agentId);
            jo.put("status", status);
            jo.put("contact", contactId);
            jo.put("type", type);
            jo.put("in_call", 0);
            jo.put("priority", priority);
            jo.put("isNew", true);

            if (ccList != null && ccList.size() > 0)
                jo.put("ccs", new JSONArray(ccList));
            else jo.put("ccs", new JSONArray());

            JSONObject jo2 = new JSONObject();
            jo2.put("is_internal_note", isInternalNote);
            jo2.put("note", note);
            jo2.put("task_type", 0);

            jo.put("ticketNote", jo2);
            jo.put("isToggleCall", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, endpoint, jo, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jo) {
                hideProgress();
                try {
                    int code = jo.getInt("r");
                    if (code == 0) {
                        if (!noteInput.getText().toString().equals("")) {
                            // getString throws if the response has no id; that lands in the catch
                            // and skips both the success toast and finish.
                            String tick_id = jo.getString("id");
                            postNote(tick_id);
                        }
                        ChatUtils.showLongToastRes(AddTicketActivity.this, R.string.create_ticket_success);
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        String message = jo.optString("msg");
                        ChatUtils.showLongToast(AddTicketActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Lives inside the listener, so this::onNoteError refers to the listener's own method.
            // note is the text captured when submitTicket ran, not the current field text.
            private void postNote(String ticketId) {
                String endpoint = PrefsHelper.getInstance(AddTicketActivity.this).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/ticketnote";
                Map<String, Object> dataObj = new HashMap<>();
                if (noteType == 1) {
                    dataObj.put("is_internal_note", true);
                } else if (noteType == 2) {
                    dataObj.put("is_internal_note", false);
                }
                dataObj.put("note", note);
                dataObj.put("task_type", 0);
                dataObj.put("ticket_id", ticketId);

                JSONObject jo = new JSONObject(dataObj);
                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, endpoint, jo, response -> onNoteResponse(response), this::onNoteError) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        String token = PrefsHelper.getInstance(AddTicketActivity.this).getString("com.milatro.softphone.authen_token", "");
                        headers.put("X-MILATRO-AUTH", token);
                        return headers;
                    }
                };

                RequestQueues.sharedQueue(AddTicketActivity.this).add(jsonRequest);
            }

            // Chooses its success message from isInternalNote, which submitTicket set from the
            // note type when the ticket was sent.
            private void onNoteResponse(JSONObject jo) {
                hideProgress();
                try {
                    int code = jo.getInt("r");
                    if (code == 0) {
                        if (isInternalNote) {
                            ChatUtils.showLongToastRes(AddTicketActivity.this, R.string.post_note_success);

                        } else {
                            ChatUtils.showLongToastRes(AddTicketActivity.this, R.string.reply_customer_success);
                        }
                    } else {
                        String message = jo.optString("msg");
                        ChatUtils.showLongToast(AddTicketActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void onNoteError(VolleyError error) {
                hideProgress();
                if (error.getMessage() != null) {
                    ChatUtils.showLongToast(AddTicketActivity.this, error.getMessage());
                }
            }

        }, (this::onTicketError)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PrefsHelper.getInstance(AddTicketActivity.this).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }
        };

        RequestQueues.sharedQueue(this).add(jsonRequest);
    }

    /**
     * Shows Volley's message when it has one, and the form stays open for another try.
     */
    private void onTicketError(VolleyError error) {
        hideProgress();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search fragment. Only when none is shown does it release all
        // audio players and leave the screen.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("SEARCH");
        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
        } else {
            AudioPlayerManager.getInstance(this).releaseAll();
            super.onBackPressed();
        }
    }

    //For selecting priority
    public void setPriority(View v) {
        // Maps the chosen option view to a priority code from 1 for low to 4 for urgent, then
        // closes the priority dialog and refreshes the labels. An unknown view keeps the old code.
        switch (v.getId()) {
            case R.id.tv_low:
                priority = 1;
                break;
            case R.id.tv_normal:
                priority = 2;
                break;
            case R.id.tv_high:
                priority = 3;
                break;
            case R.id.tv_urgent:
                priority = 4;
                break;
        }
        removeFragment("ChooseTicketPriority");
        updateLabels();
    }

    //For selecting status
    public void setStatus(View v) {
        // Codes are not in list order: new 0, processing 1, pending 2, closed 3, matching
        // updateLabels.
        switch (v.getId()) {
            case R.id.tv_new:
                status = 0;
                break;
            case R.id.tv_pending:
                status = 2;
                break;
            case R.id.tv_processing:
                status = 1;
                break;
            case R.id.tv_closed:
                status = 3;
                break;
        }
        removeFragment("ChooseTicketStatus");
        updateLabels();
    }

    //For selecting type
    public void setType(View v) {
        // Type codes run from 1 to 4, and the duty option's code 4 is shown with the type_mission
        // label.
        switch (v.getId()) {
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
        removeFragment("ChooseTicketType");
        updateLabels();
    }

    /**
     * A code outside 1 to 4 (0 to 3 for status) leaves its label unchanged.
     */
    private void updateLabels() {
        switch (status) {
            case 0:
                statusView.setText(R.string.status_new);
                break;
            case 1:
                statusView.setText(R.string.status_processing);
                break;
            case 2:
                statusView.setText(R.string.status_pending);
                break;
            case 3:
                statusView.setText(R.string.status_closed);
                break;
        }
        switch (type) {
            case 1:
                typeView.setText(R.string.type_question);
                break;
            case 2:
                typeView.setText(R.string.type_random);
                break;
            case 3:
                typeView.setText(R.string.type_problem);
                break;
            case 4:
                typeView.setText(R.string.type_mission);
                break;
        }
        switch (priority) {
            case 1:
                priorityView.setText(R.string.priority_low);
                break;
            case 2:
                priorityView.setText(R.string.priority_normal);
                break;
            case 3:
                priorityView.setText(R.string.priority_high);
                break;
            case 4:
                priorityView.setText(R.string.priority_critical);
                break;
        }
    }

    /**
     * Replaces the CC selection with the map's keys and shows their names separated by commas,
     * skipping null names and the literal text null. Example: entries a to Ann and b to Bob give
     * ccList [a, b] and the label Ann,Bob, in the map's iteration order.
     */
    public void onCcSelected(Map<String, Contact> tagMap) {
        if (ccList == null) {
            ccList = new ArrayList<>();
        } else {
            ccList.clear();
        }
        String ccNames = "";

        for (Map.Entry<String, Contact> entry : tagMap.entrySet()) {
            String id = entry.getKey();
            ccList.add(id);

            Contact customer = entry.getValue();
            String displayName = customer.getName();
            if (displayName != null && !displayName.equalsIgnoreCase("null"))
                ccNames += displayName + ",";
        }

        // Drops the trailing comma left by the loop, so an empty map gives an empty label.
        if (ccNames.length() > 0) ccNames = ccNames.substring(0, ccNames.length() - 1);
        involveView.setText(ccNames);
    }

    public void onContactSelected(Contact contact) {
        contactId = contact.getId();
        contactView.setText(contact.getName());
    }

    /**
     * The group id is kept for the assigneeGroup field, and the contact's id becomes the assignee.
     */
    public void onAgentSelected(String groupId, Contact contact) {
        assigneeGroup = groupId;
        agentId = contact.getId();
        agentName = contact.getName();
        agentView.setText(agentName);
    }

    private void removeFragment(String tag) {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }
    }

    /**
     * Removes any earlier dialog with the same tag in the same transaction before showing, so
     * repeated taps leave one copy. The back-stack entry lets back dismiss it.
     */
    private void showChooser(DialogFragment chooser, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        chooser.show(transaction, tag);
    }

    /**
     * Internal is noteType 1 with the note background color, and public is 2 with white; both
     * dismiss the popup first.
     */
    private void onInternalNoteSelected(View view) {
        notePopup.dismiss();
        noteTypeView.setText(R.string.internal_note);
        noteType = 1;
        noteInput.setHint(R.string.enter_internal_note);
        noteInput.setBackgroundColor(getResources().getColor(R.color.note));
    }

    private void onPublicNoteSelected(View view) {
        notePopup.dismiss();
        noteTypeView.setText(R.string.public_note);
        noteType = 2;
        noteInput.setBackgroundColor(getResources().getColor(R.color.white));
        noteInput.setHint(R.string.enter_public_note);
    }
}
