/*
 * Shows one contact's details and lets the user call, text, edit the contact and manage its
 * tickets, notes and tasks. onCreate reads the contact, its id and a contactType from the intent,
 * and initViews builds one of two layouts from them. When only an id arrives, fetchContact loads
 * the contact and onContactLoaded binds it later; ticket, note and task lists load through REST
 * requests that each send the stored auth token. CustomFieldPanel callbacks fill the phone-number
 * lists that startOutgoingCall reads, and the recent-call list is rebuilt through CallbackTask.
 * Two local broadcast receivers live from onCreate to onDestroy.
 */
package com.milatro.softphone.activity;

import app.helpers.AppState;
import app.helpers.CallbackTask;
import app.helpers.ChatUtils;
import app.helpers.CustomFieldPanel;
import app.helpers.PrefsHelper;
import app.helpers.TaskCallback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.search.ContactSearchFragment;
import app.search.NumberPickerDialog;
import app.search.SendSmsDialog;

import model.FieldValue;
import model.CallHistoryItem;
import model.Contact;
import model.Note;
import model.Task;
import model.Ticket;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapter.CallHistoryAdapter;
import app.adapter.NoteAdapter;
import app.adapter.TaskAdapter;
import app.adapter.TicketAdapter2;

import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

/**
 * Implements TaskCallback so that the CallbackTask started in loadRecents can hand the get_recents
 * tag back to runInBackground and then to onFinished.
 */
public class ContactDetailActivity extends BaseActivity implements TaskCallback {

    private TextView nameText;
    private TextView phoneText;
    private TextView phoneLabelText;
    private TextView emailText;
    private TextView companyText;
    private TextView titleText;
    private TextView accountManagerText;
    private TextView detailTab;
    private TextView ticketsTab;
    private TextView notesTab;
    private TextView tasksTab;
    private TextView noTicketsText;
    private TextView noNotesText;
    private TextView noTasksText;

    private View detailNavView;
    private View ticketsNavView;
    private View notesNavView;
    private View tasksNavView;
    private View ticketPanel;
    private View notePanel;
    private View taskPanel;
    private View emailView;
    private View phoneView;
    private View accountManagerView;
    private View freeCallView;
    private View smsCalloutView;
    private View dividerView;

    private ImageButton editButton;
    private ImageButton addButton;
    private LinearLayout customFieldLayout;
    private LinearLayout customerLayout;
    private Button voiceCallButton;
    private Button videoCallButton;
    private Button callOutButton;
    private Button smsButton;
    private ListView detailList;
    private ListView historyList;
    private RecyclerView ticketsList;
    private RecyclerView notesList;
    private RecyclerView tasksList;
    private SwipeRefreshLayout ticketsRefresh;
    private SwipeRefreshLayout notesRefresh;
    private SwipeRefreshLayout tasksRefresh;

    /**
     * Null while the screen was opened with only contact_id and the fetch is pending, so click
     * handlers, receivers and onResume test it before use; onContactLoaded and onContactSearched
     * replace it with a new object.
     */
    private Contact contact;
    /**
     * The id from the contact_id extra, used by fetchContact and by the refresh methods until
     * contact is set.
     */
    private String contactId;
    /**
     * Shared with ticketAdapter: loadTickets clears it in place and onTicketsLoaded appends to it,
     * and openTicket indexes it by adapter position, so it must never be swapped for another list
     * object.
     */
    private List<Ticket> tickets = new ArrayList<>();
    /**
     * Replaced by buildContactItems and read by setupRecentsAdapter, which runs only after
     * buildContactItems has returned.
     */
    private List<CallHistoryItem> recentItems = new ArrayList<>();
    private CallHistoryAdapter recentsAdapter;
    private BroadcastReceiver updateRecentsReceiver;
    private BroadcastReceiver contactFieldReceiver;
    TicketAdapter2 ticketAdapter;

    private List<Note> notes = new ArrayList<>();
    NoteAdapter noteAdapter;

    private List<Task> tasks = new ArrayList<>();
    TaskAdapter taskAdapter;

    /**
     * Read from the contact_type extra with 0 as default; initViews, setupRecentsAdapter and the
     * tab views only act on the values 2, 3 and 4, so any other value leaves the header views
     * unbound.
     */
    private int contactType;
    /**
     * All numbers reported by CustomFieldPanel for a source 2 contact; the two lists below are
     * subsets picked from it by applyPhoneNumbers, and startOutgoingCall reads all three.
     */
    private List<String> phoneNumbers = new ArrayList<>();
    private List<String> digitPhoneNumbers = new ArrayList<>();
    private List<String> videoPhoneNumbers = new ArrayList<>();

    /**
     * Only the tickets, notes and tasks tabs set this; the detail tab leaves the last value, but
     * it also hides the add button that reads it.
     */
    private int currentTab = 1; // 1 is tickets, 2 is notes, 3 is tasks

    /**
     * Finds views and wires listeners, then starts loading; it must run after onCreate has read
     * contact, contactId and contactType, because both its layout choice and its loads depend on
     * them. Views that only one branch looks up stay null in the other branch.
     */
    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        editButton = findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);
        addButton = findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
        nameText = findViewById(R.id.tv_name);
        freeCallView = findViewById(R.id.v_free_call);
        smsCalloutView = findViewById(R.id.v_sms_callout);
        smsButton = findViewById(R.id.btn_sms);
        smsButton.setOnClickListener(this);
        voiceCallButton = findViewById(R.id.btn_voice_call);
        voiceCallButton.setOnClickListener(this);
        videoCallButton = findViewById(R.id.btn_video_call);
        videoCallButton.setOnClickListener(this);
        callOutButton = findViewById(R.id.btn_call_out);
        callOutButton.setOnClickListener(this);
        customerLayout = findViewById(R.id.v_customer);
        dividerView = findViewById(R.id.v_divider);
        historyList = findViewById(R.id.lv_history);

        // Full customer layout: a tabbed area with a detail list carrying a header, plus ticket,
        // note and task lists that each have their own pull-to-refresh and empty-text label.
        if (contactType == 2) {
            noTicketsText = findViewById(R.id.tv_no_tickets);
            noNotesText = findViewById(R.id.tv_no_notes);
            noTasksText = findViewById(R.id.tv_no_tasks);

            customerLayout.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
            detailList = findViewById(R.id.lv_detail);
            ticketsList = findViewById(R.id.lv_tickets);
            notesList = findViewById(R.id.lv_notes);
            tasksList = findViewById(R.id.lv_tasks);

            ticketsRefresh = findViewById(R.id.ticketsPullToRefresh);
            notesRefresh = findViewById(R.id.notesPullToRefresh);
            tasksRefresh = findViewById(R.id.tasksPullToRefresh);

            // Add header view.
            View headerView = getLayoutInflater().inflate(R.layout.contact_detail_header, null);
            // The header holds the contact fields and custom-field area; setupRecentsAdapter later
            // puts the recent calls into this same list, so they show below the header.
            detailList.addHeaderView(headerView);

            phoneView = headerView.findViewById(R.id.v_phone);
            phoneView.setOnClickListener(this);
            accountManagerView = headerView.findViewById(R.id.v_account_manager);
            accountManagerView.setOnClickListener(this);
            accountManagerView.setVisibility(View.VISIBLE);
            emailView = headerView.findViewById(R.id.v_email);
            phoneText = headerView.findViewById(R.id.tv_phone);
            phoneLabelText = headerView.findViewById(R.id.tv_phone_label);
            emailText = headerView.findViewById(R.id.tv_email);
            companyText = headerView.findViewById(R.id.tv_company_name);
            titleText = headerView.findViewById(R.id.tv_title);
            accountManagerText = headerView.findViewById(R.id.tv_account_manager);
            customFieldLayout = headerView.findViewById(R.id.v_custom_field);

            ticketsTab = findViewById(R.id.tv_tickets);
            notesTab = findViewById(R.id.tv_notes);
            detailTab = findViewById(R.id.tv_detail);
            tasksTab = findViewById(R.id.tv_tasks);
            ticketsNavView = findViewById(R.id.v_tickets_nav);
            notesNavView = findViewById(R.id.v_notes_nav);
            detailNavView = findViewById(R.id.v_detail_nav);
            tasksNavView = findViewById(R.id.v_tasks_nav);

            findViewById(R.id.v_tickets).setOnClickListener(this);
            findViewById(R.id.v_notes).setOnClickListener(this);
            findViewById(R.id.v_detail).setOnClickListener(this);
            findViewById(R.id.v_tasks).setOnClickListener(this);

            // Tickets
            ticketsList.setLayoutManager(new LinearLayoutManager(this));
            ticketsList.setHasFixedSize(true);
            // Adapters start on the shared lists; onTicketsLoaded, onNotesLoaded and onTasksLoaded
            // later build fresh adapters around the same list objects.
            ticketAdapter = new TicketAdapter2(this, tickets);
            ticketsList.setAdapter(ticketAdapter);
            ticketPanel = findViewById(R.id.v_ticket);

            // Notes
            notesList.setLayoutManager(new LinearLayoutManager(this));
            notesList.setHasFixedSize(true);
            noteAdapter = new NoteAdapter(this, notes);
            notesList.setAdapter(noteAdapter);
            notePanel = findViewById(R.id.v_note);

            // Task
            tasksList.setLayoutManager(new LinearLayoutManager(this));
            tasksList.setHasFixedSize(true);
            taskAdapter = new TaskAdapter(this, tasks);
            tasksList.setAdapter(taskAdapter);
            taskPanel = findViewById(R.id.v_task);

            // Pull-to-refresh reloads by contact.getId(), or by contactId while the contact loads.
            ticketsRefresh.setOnRefreshListener(ContactDetailActivity.this::refreshTickets);
            notesRefresh.setOnRefreshListener(ContactDetailActivity.this::refreshNotes);
            tasksRefresh.setOnRefreshListener(ContactDetailActivity.this::refreshTasks);

            // Only an id was given: the contact fetch and the three list loads start together,
            // using contactId for the lists, and the method returns before binding.
            // onContactLoaded binds the views once the contact arrives. With neither extra,
            // nothing loads.
            if (contact == null) {
                if (contactId != null) {
                    showProgress(R.string.loading);
                    fetchContact();
                    loadTickets(contactId);
                    loadNotes(contactId);
                    loadTasks(contactId);
                }
                return;
            }

            bindContactViews();
            loadRecents();
            loadTickets(contact.getId());
            loadNotes(contact.getId());
            loadTasks(contact.getId());

            // For source 2 or 3, an id that is null, empty or the text null in any case means the
            // contact must be found by phone; searchPhoneField does this and onContactSearched
            // replaces contact. The list loads above have already been sent with that id.
            if (contact.getSource() == 2 || contact.getSource() == 3) {
                String contactId = contact.getId();
                if (contactId == null || contactId.length() <= 0 || contactId.equalsIgnoreCase("null")) {
                    String phone = contact.getPhone();
                    if (phone != null && phone.length() > 0) {
                        showProgress(R.string.loading);
                        searchPhoneField(phone);
                    }
                }
            }
        } else if (contactType == 3 || contactType == 4) {
            // History-only layout: no tabs or lists, so the ticket, note and task fields stay
            // null, and editing and adding are hidden. The same header is placed on historyList
            // instead.
            customerLayout.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);

            editButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);

            // Add header view.
            View headerView = getLayoutInflater().inflate(R.layout.contact_detail_header, null);
            historyList.addHeaderView(headerView);
            phoneView = headerView.findViewById(R.id.v_phone);
            emailView = headerView.findViewById(R.id.v_email);
            customFieldLayout = headerView.findViewById(R.id.v_custom_field);
            accountManagerText = headerView.findViewById(R.id.tv_account_manager);
            phoneView.setOnClickListener(this);
            phoneText = headerView.findViewById(R.id.tv_phone);
            phoneLabelText = headerView.findViewById(R.id.tv_phone_label);
            emailText = headerView.findViewById(R.id.tv_email);
            companyText = headerView.findViewById(R.id.tv_company_name);
            titleText = headerView.findViewById(R.id.tv_title);

            // Same id-only path as above, but without any list loads, since this layout has none.
            if (contact == null) {
                if (contactId != null) {
                    showProgress(R.string.loading);
                    fetchContact();
                }
                return;
            }

            bindContactViews();
            loadRecents();

            // Only source 2 triggers the phone lookup in this layout, unlike the source 2 or 3
            // test in the customer branch.
            if (contact.getSource() == 2) {
                String contactId = contact.getId();
                if (contactId == null || contactId.length() <= 0 || contactId.equalsIgnoreCase("null")) {
                    String phone = contact.getPhone();
                    if (phone != null && phone.length() > 0) {
                        showProgress(R.string.loading);
                        searchPhoneField(phone);
                    }
                }
            }
        }
    }

    /**
     * Left empty; all setup runs in onCreate through initViews.
     */
    @Override
    public void start() {

    }

    /**
     * One listener serves every view registered in initViews, chosen by view id. The tab and
     * account-manager ids are only registered in the contactType 2 layout, so their cases run only
     * there.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // Passes the whole contact; the edited copy returns to onActivityResult with request
            // code 1.
            case R.id.btn_edit: {
                if (contact != null) {
                    Intent intent = new Intent(ContactDetailActivity.this, UpdateContactActivity.class);
                    intent.putExtra("contact", contact);
                    startActivityForResult(intent, 1);
                }
            }
            break;
            // Any earlier SMS dialog under the same tag is removed in the same transaction, so one
            // copy shows; the back-stack entry lets back close it. The target number is normalized
            // by ChatUtils.normalizePhone.
            case R.id.btn_sms: {
                if (contact == null) break;
                SendSmsDialog dialog = new SendSmsDialog();
                Bundle data = new Bundle();
                data.putString("to", ChatUtils.normalizePhone(contact.getPhone()));
                dialog.setArguments(data);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("SendSMSFragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                dialog.show(ft, "SendSMSFragment");
            }
            break;
            // Voice and video pass false for isOutgoingCall and call-out passes true;
            // startOutgoingCall uses that flag to pick which numbers may be dialled.
            case R.id.btn_voice_call:
                startOutgoingCall(false, false);
                break;
            case R.id.btn_video_call:
                startOutgoingCall(false, true);
                break;
            case R.id.btn_call_out:
                startOutgoingCall(true, false);
                break;
            // Each tab case sets the same four groups: text colors, the underline nav views, the
            // content panels and the add/edit buttons. Hidden panels use INVISIBLE, so they keep
            // their place in the layout.
            case R.id.v_tickets: {
                ticketsTab.setTextColor(getResources().getColor(R.color.colorPrimary));
                notesTab.setTextColor(getResources().getColor(R.color.text_hint));
                detailTab.setTextColor(getResources().getColor(R.color.text_hint));
                tasksTab.setTextColor(getResources().getColor(R.color.text_hint));

                ticketsNavView.setVisibility(View.VISIBLE);
                notesNavView.setVisibility(View.INVISIBLE);
                detailNavView.setVisibility(View.INVISIBLE);
                tasksNavView.setVisibility(View.INVISIBLE);

                ticketPanel.setVisibility(View.VISIBLE);
                notePanel.setVisibility(View.INVISIBLE);
                detailList.setVisibility(View.INVISIBLE);
                taskPanel.setVisibility(View.INVISIBLE);

                addButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                currentTab = 1;
            }
            break;
            case R.id.v_notes: {
                notesTab.setTextColor(getResources().getColor(R.color.colorPrimary));
                ticketsTab.setTextColor(getResources().getColor(R.color.text_hint));
                detailTab.setTextColor(getResources().getColor(R.color.text_hint));
                tasksTab.setTextColor(getResources().getColor(R.color.text_hint));

                ticketsNavView.setVisibility(View.INVISIBLE);
                notesNavView.setVisibility(View.VISIBLE);
                detailNavView.setVisibility(View.INVISIBLE);
                tasksNavView.setVisibility(View.INVISIBLE);

                ticketPanel.setVisibility(View.INVISIBLE);
                notePanel.setVisibility(View.VISIBLE);
                detailList.setVisibility(View.INVISIBLE);
                taskPanel.setVisibility(View.INVISIBLE);

                addButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                currentTab = 2;
            }
            break;
            // The detail tab does not change currentTab; it shows edit and hides add, so the stale
            // value is never read from here.
            case R.id.v_detail: {
                detailTab.setTextColor(getResources().getColor(R.color.colorPrimary));
                notesTab.setTextColor(getResources().getColor(R.color.text_hint));
                ticketsTab.setTextColor(getResources().getColor(R.color.text_hint));
                tasksTab.setTextColor(getResources().getColor(R.color.text_hint));

                ticketsNavView.setVisibility(View.INVISIBLE);
                notesNavView.setVisibility(View.INVISIBLE);
                detailNavView.setVisibility(View.VISIBLE);
                tasksNavView.setVisibility(View.INVISIBLE);

                ticketPanel.setVisibility(View.INVISIBLE);
                notePanel.setVisibility(View.INVISIBLE);
                detailList.setVisibility(View.VISIBLE);
                taskPanel.setVisibility(View.INVISIBLE);

                addButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.v_tasks: {
                detailTab.setTextColor(getResources().getColor(R.color.text_hint));
                notesTab.setTextColor(getResources().getColor(R.color.text_hint));
                ticketsTab.setTextColor(getResources().getColor(R.color.text_hint));
                tasksTab.setTextColor(getResources().getColor(R.color.colorPrimary));

                ticketsNavView.setVisibility(View.INVISIBLE);
                notesNavView.setVisibility(View.INVISIBLE);
                detailNavView.setVisibility(View.INVISIBLE);
                tasksNavView.setVisibility(View.VISIBLE);

                ticketPanel.setVisibility(View.INVISIBLE);
                notePanel.setVisibility(View.INVISIBLE);
                detailList.setVisibility(View.INVISIBLE);
                taskPanel.setVisibility(View.VISIBLE);

                addButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                currentTab = 3;
            }
            break;
            // Request codes 2, 3 and 4 match the reload branches in onActivityResult for tickets,
            // notes and tasks. The add screens get the contact id, and the ticket screen also the
            // name plus a ticket extra of 2.
            case R.id.btn_add: {
                if (contact == null) break;
                if (currentTab == 1) {
                    Intent intent = new Intent(ContactDetailActivity.this, AddTicketActivity.class);
                    intent.putExtra("contact", contact.getName());
                    intent.putExtra("contact_id", contact.getId());
                    intent.putExtra("ticket", 2);
                    startActivityForResult(intent, 2);
                } else if (currentTab == 2) {
                    Intent intent = new Intent(ContactDetailActivity.this, AddNoteActivity.class);
                    intent.putExtra("contact_id", contact.getId());
                    startActivityForResult(intent, 3);
                } else if (currentTab == 3) {
                    Intent intent = new Intent(ContactDetailActivity.this, AddTaskActivity.class);
                    intent.putExtra("contact_id", contact.getId());
                    startActivityForResult(intent, 4);
                }
            }
            break;
            // Opens the agent search over the v_fragment container, added rather than replaced,
            // under tag SEARCH. The current account manager is sent as a Contact holding only a
            // name and a user id.
            case R.id.v_account_manager: {
                ContactSearchFragment fragment = new ContactSearchFragment();
                Bundle args = new Bundle();
                args.putInt("searchType", 3);
                args.putBoolean("chooseAgent", true);
                Contact accountManager = new Contact();
                accountManager.setName(contact.getAccountManagerName());
                accountManager.setUserId(contact.getAccountManagerId());
                args.putSerializable("accountManager", accountManager);
                fragment.setArguments(args);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.v_fragment, fragment, "SEARCH")
                        .commit();
                break;
            }
            // Only for a source 2 contact with a real number: opens the system insert-contact
            // screen prefilled with the phone and, when present, the name.
            case R.id.v_phone: {
                if (contact != null && contact.getSource() == 2) {
                    String num = contact.getPhone();
                    if (num != null && num.length() > 0 && !num.equalsIgnoreCase("null")) {
                        Intent contactIntent = new Intent(Intent.ACTION_INSERT);
                        contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, num);
                        String name = contact.getName();
                        if (name != null && name.length() > 0) {
                            contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getName());
                        }
                        startActivity(contactIntent);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * loadRecents passes the tag get_recents in the first slot; any other tag is ignored. The cast
     * fails if the first item is not a String.
     */
    @Override
    public void runInBackground(Object... params) {
        if (((String) params[0]).equals("get_recents")) {
            buildContactItems();
        }
    }

    /**
     * Runs after runInBackground for the same tag, so recentItems already holds the new result
     * when the adapter is built.
     */
    @Override
    public void onFinished(Object[] result) {
        if (((String) result[0]).equals("get_recents")) {
            setupRecentsAdapter();
        }
    }

    /**
     * Sends a PUT to the contact's endpoint whose account_manager field is the chosen agent's user
     * id, or an empty string when the choice is null. onAccountManagerUpdated changes the local
     * contact only after the server answers with r equal to 0.
     */
    public void onAccountManagerSelected(Contact accountManager) {
        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        url += "/v1/contact/" + contact.getId();
        RequestQueue queue = RequestQueues.sharedQueue(this);

        JSONObject params = new JSONObject();
        try {
            params.put("account_manager", accountManager != null ? accountManager.getUserId() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every request in this class uses an anonymous JsonObjectRequest that overrides
        // getHeaders to add the auth token, read from preferences when the request is sent, with
        // an empty default.
        queue.add(new JsonObjectRequest(Request.Method.PUT, url, params,
                response -> onAccountManagerUpdated(accountManager, response), error -> onAccountManagerError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(ContactDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    /**
     * Only RESULT_OK results are handled. Request code 1 copies name, company and job title from
     * the returned contact, updates the texts that are not null or the text null, then broadcasts
     * UPDATE_CONTACT locally with the updated contact so listeners elsewhere can refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Contact c = (Contact) data.getSerializableExtra("contact");
                contact.setName(c.getName());
                contact.setCompanyName(c.getCompanyName());
                contact.setJobTitle(c.getJobTitle());
                if (c.getName() != null && !c.getName().equalsIgnoreCase("null")) {
                    nameText.setText(c.getName());
                }
                if (c.getCompanyName() != null && !c.getCompanyName().equalsIgnoreCase("null")) {
                    companyText.setText(c.getCompanyName());
                }
                if (c.getJobTitle() != null && !c.getJobTitle().equalsIgnoreCase("null")) {
                    titleText.setText(c.getJobTitle());
                }
                Intent broadcastIntent = new Intent(BroadcastAction.UPDATE_CONTACT.getAction());
                broadcastIntent.putExtra("contact", contact);
                LocalBroadcastManager.getInstance(ContactDetailActivity.this).sendBroadcast(broadcastIntent);
            }
            // After adding a ticket, note or task, the matching list is cleared and fetched again
            // from the server rather than updated locally.
            if (requestCode == 2) {
                loadTickets(contact.getId());
            }
            if (requestCode == 3) {
                loadNotes(contact.getId());
            }
            if (requestCode == 4) {
                loadTasks(contact.getId());
            }
        }
    }

    /**
     * The extras must be read before initViews, which branches on contactType and contact;
     * receivers are registered after the views exist because their handlers write to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        contact = (Contact) getIntent().getSerializableExtra("contact");
        contactId = getIntent().getStringExtra("contact_id");
        contactType = getIntent().getIntExtra("contact_type", 0);

        initViews();
        registerReceivers();
    }

    /**
     * Consumes every menu item; only the home item acts, as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Unregisters both local receivers added in onCreate, so they stop touching this screen's
     * views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    /**
     * Adapters exist only in the contactType 2 layout, hence the null checks; the note and task
     * adapters restore whatever they saved in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (noteAdapter != null) {
            noteAdapter.restoreStates(savedInstanceState);
        }
        if (taskAdapter != null) {
            taskAdapter.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The contact is still null here while it is being loaded by id.
        if (contact != null && contact.getSource() == 2) {
            phoneView.setVisibility(View.GONE);
            emailView.setVisibility(View.GONE);
            // A new CustomFieldPanel is built on every resume for source 2, so custom fields and
            // phone numbers reload each time; on first start bindContactViews has already done the
            // same.
            CustomFieldPanel fieldPanel = new CustomFieldPanel().setup(ContactDetailActivity.this, this, "contact", contact.getId(), contact.getName(), customFieldLayout);
            fieldPanel.loadFields(ContactDetailActivity::onFieldValuesMapResume);
            fieldPanel.setPhoneCallback(ContactDetailActivity.this::applyPhoneNumbersResume);
        }
    }

    /**
     * Stores the contact and lets the note and task adapters save their own states under this
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("contact", contact);
        if (noteAdapter != null) {
            noteAdapter.saveStates(outState);
        }
        if (taskAdapter != null) {
            taskAdapter.saveState(outState);
        }
    }

    /**
     * Sends a GET for the contact with contactId appended to the query as is, without encoding.
     * Both handlers hide the progress shown by initViews.
     */
    private void fetchContact() {
        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        url += "/v1/contact?id=" + contactId;
        RequestQueue queue = RequestQueues.sharedQueue(this);
        queue.add(new JsonObjectRequest(Request.Method.GET, url, null,
                response -> ContactDetailActivity.this.onContactLoaded(response), (VolleyError error) -> ContactDetailActivity.this.onContactError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(ContactDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    private void loadNotes(String contactId) {
        // Clearing and notifying first removes stale rows at once; onNotesLoaded then appends the
        // new rows to the same list.
        notes.clear();
        if (noteAdapter != null) {
            noteAdapter.notifyDataSetChanged();
        }

        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        // Notes and tasks share one endpoint; task_type 0 selects notes here and loadTasks asks
        // for task_type 1.
        url += "/v1/notecontact?contact=" + contactId + "&task_type=0";
        RequestQueue queue = RequestQueues.sharedQueue(this);
        queue.add(new JsonObjectRequest(Request.Method.GET, url, null,
                response -> ContactDetailActivity.this.onNotesLoaded(response), error -> ContactDetailActivity.this.onNotesError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(ContactDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    private void loadTasks(String contactId) {
        tasks.clear();
        if (taskAdapter != null) {
            taskAdapter.notifyDataSetChanged();
        }

        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        url += "/v1/notecontact?contact=" + contactId + "&task_type=1";
        RequestQueue queue = RequestQueues.sharedQueue(this);
        queue.add(new JsonObjectRequest(Request.Method.GET, url, null,
                response -> ContactDetailActivity.this.onTasksLoaded(response), error -> ContactDetailActivity.this.onTasksError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(ContactDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    /**
     * Same clear-then-fetch pattern as loadNotes, for the tickets endpoint filtered by contact.
     */
    private void loadTickets(String contactId) {
        tickets.clear();
        if (ticketAdapter != null) {
            ticketAdapter.notifyDataSetChanged();
        }

        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        url += "/v1/ticket?contact=" + contactId;
        RequestQueue queue = RequestQueues.sharedQueue(this);
        queue.add(new JsonObjectRequest(Request.Method.GET, url, null,
                response -> ContactDetailActivity.this.onTicketsLoaded(response), error -> ContactDetailActivity.this.onTicketsError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(ContactDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    /**
     * Posts to the config endpoint a body naming a uri and a method; the uri asks for at most 20
     * agents whose name matches the URL-encoded search text. onAgentsLoaded reads the result under
     * resFromPccApi.data.agents.
     */
    private void searchAgents(String search) {
        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        url += "/v1/pccconfig";

        Map<String, String> messageBody = new HashMap<>();
        try {
            // UTF-8 is a charset every Java platform supports, so the encoding exception is not
            // expected here.
            messageBody.put("uri", "v1/agent?limit=20&name=" + URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        messageBody.put("method", "GET");
        JSONObject params = new JSONObject(messageBody);

        RequestQueue queue = RequestQueues.sharedQueue(this);
        queue.add(new JsonObjectRequest(Request.Method.POST, url, params, response -> {
            ContactDetailActivity.this.onAgentsLoaded(response);
        }, error -> {
            ContactDetailActivity.this.onAgentsError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(ContactDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });

    }

    /**
     * The contact parameter is the chosen agent and shadows the field; this.contact is the
     * screen's contact. A null choice stores empty strings for both the name and the id before the
     * views are rebound.
     */
    private void onAccountManagerUpdated(Contact contact, JSONObject response) {
        hideProgress();
        try {
            if (response.getInt("r") == 0) {
                this.contact.setAccountManagerName(contact != null ? contact.getName() : "");
                this.contact.setAccountManagerId(contact != null ? contact.getUserId() : "");
                bindContactViews();
            } else {
                ChatUtils.showLongToast(ContactDetailActivity.this, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onAccountManagerError(VolleyError error) {
        hideProgress();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    /**
     * Compares trimmed names, so every agent whose name equals the contact's name overwrites the
     * contact's ids, phone, extension and email, and the last match wins. contact.getName must be
     * non-null here; bindContactViews only calls searchAgents when the name is set.
     */
    private void onAgentsLoaded(JSONObject response) {
        try {
            if (response.getInt("r") == 0) {
                JSONObject resFromPccApi = response.getJSONObject("resFromPccApi");
                JSONObject data = resFromPccApi.getJSONObject("data");
                JSONArray agents = data.getJSONArray("agents");
                for (int i = 0; i < agents.length(); i++) {
                    JSONObject agent = agents.getJSONObject(i);
                    String name = agent.getString("name").trim();
                    if (contact.getName().trim().equals(name)) {
                        contact.setId(agent.getString("id"));
                        contact.setUserId(agent.getString("milatro_user_id"));
                        contact.setName(agent.getString("name"));
                        contact.setPhone(agent.getString("phone_number"));
                        contact.setSipExtension(agent.getString("sip_phone_extension"));
                        contact.setUserId(agent.getString("milatro_user_id"));
                        contact.setEmail(agent.optString("email"));
                        // Marks the contact as source 1 after a match, which changes which
                        // branches bindContactViews and startOutgoingCall take the next time they
                        // run.
                        contact.setSource(1);
                    }
                }
            } else {
                ChatUtils.showLongToast(ContactDetailActivity.this, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onAgentsError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }

    /**
     * Reads data.rows and builds a new source 2 contact from the first row, taking only the first
     * phone and first email entries. Required keys use getString, getInt or getLong, which throw
     * when a key is missing; the exception is only logged.
     */
    private void onContactLoaded(JSONObject response) {
        hideProgress();
        try {
            if (response.getInt("r") == 0) {
                JSONObject data = response.getJSONObject("data");
                JSONArray rows = data.getJSONArray("rows");
                if (rows.length() > 0) {
                    JSONObject jObj = rows.getJSONObject(0);
                    contact = new Contact();
                    contact.setSource(2);
                    contact.setId(jObj.getString("id"));
                    contact.setName(jObj.getString("name"));
                    contact.setAvatar(jObj.getString("avatar"));
                    contact.setContactType(jObj.getInt("contact_type"));
                    contact.setJobTitle(jObj.getString("job_title"));
                    contact.setCompanyName(jObj.getString("company_name"));
                    // The server value is multiplied by 1000, so 12 becomes 12000; tickets do the
                    // same for created.
                    contact.setCreated(jObj.getLong("created") * 1000);
                    contact.setAccountManagerId(jObj.getString("account_manager"));
                    contact.setAccountManagerName(jObj.getString("account_manager_name"));
                    JSONArray phones = jObj.optJSONArray("phones");
                    if (phones != null && phones.length() > 0) {
                        JSONObject phone = phones.getJSONObject(0);
                        contact.setPhoneFieldId(phone.getString("fieldvalue_id"));
                        contact.setPhone(phone.getString("value"));
                    }
                    JSONArray emails = jObj.optJSONArray("emails");
                    if (emails != null && emails.length() > 0) {
                        JSONObject email = emails.getJSONObject(0);
                        contact.setEmailFieldId(email.getString("fieldvalue_id"));
                        contact.setEmail(email.getString("value"));
                    }
                    bindContactViews();
                    loadRecents();
                } else {
                    // An answer with no rows closes the screen after a toast, since there is no
                    // contact to show.
                    ChatUtils.showLongToastRes(ContactDetailActivity.this, R.string.cannot_view_contact);
                    finish();
                }
            } else {
                ChatUtils.showLongToast(ContactDetailActivity.this, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onContactError(VolleyError error) {
        hideProgress();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(ContactDetailActivity.this, error.getMessage());
        }
    }

    /**
     * Unlike onContactLoaded, the rows are the data array itself. The searched phone is set first
     * and is replaced when the row carries a phones entry. An empty result keeps the existing
     * contact and shows nothing.
     */
    private void onContactSearched(String phone, JSONObject response) {
        hideProgress();
        try {
            if (response.getInt("r") == 0) {
                JSONArray rows = response.getJSONArray("data");
                if (rows.length() > 0) {
                    JSONObject jObj = rows.getJSONObject(0);
                    contact = new Contact();
                    contact.setPhone(phone);
                    contact.setSource(2);
                    contact.setId(jObj.getString("id"));
                    contact.setName(jObj.getString("name"));
                    contact.setAvatar(jObj.getString("avatar"));
                    contact.setContactType(jObj.getInt("contact_type"));
                    contact.setJobTitle(jObj.getString("job_title"));
                    contact.setCompanyId(jObj.getString("company"));
                    contact.setCompanyName(jObj.optString("company_name"));
                    contact.setAccountManagerId(jObj.getString("account_manager"));
                    // A missing account manager name becomes null rather than an empty string, so
                    // bindContactViews leaves that text unchanged.
                    contact.setAccountManagerName(jObj.optString("account_manager_name", null));
                    JSONArray phones = jObj.optJSONArray("phones");
                    if (phones != null && phones.length() > 0) {
                        JSONObject p = phones.getJSONObject(0);
                        contact.setPhoneFieldId(p.getString("fieldvalue_id"));
                        contact.setPhone(p.getString("value"));
                    }
                    JSONArray emails = jObj.optJSONArray("emails");
                    if (emails != null && emails.length() > 0) {
                        JSONObject email = emails.getJSONObject(0);
                        contact.setEmailFieldId(email.getString("fieldvalue_id"));
                        contact.setEmail(email.getString("value"));
                    }
                    bindContactViews();
                    loadRecents();
                }
            } else {
                ChatUtils.showLongToast(ContactDetailActivity.this, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onSearchError(VolleyError error) {
        hideProgress();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(ContactDetailActivity.this, error.getMessage());
        }
    }

    /**
     * Stops the pull-to-refresh spinner, then appends each row to the notes list that loadNotes
     * cleared. A fresh adapter around the same list is set for each row, so the last one shows all
     * rows; the empty label is set even after a non-zero r.
     */
    private void onNotesLoaded(JSONObject response) {
        notesRefresh.setRefreshing(false);
        try {
            if (response.getInt("r") == 0) {
                JSONObject data = response.getJSONObject("data");
                JSONArray rows = data.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject jObj = rows.getJSONObject(i);
                    Note note = new Note();
                    note.setId(jObj.getString("id"));
                    note.setContactId(jObj.getString("contact_id"));
                    note.setTitle(jObj.getString("title"));
                    note.setNote(jObj.getString("note"));
                    // created is stored as received, while onContactLoaded and onTicketsLoaded
                    // multiply their created values by 1000.
                    note.setCreated(jObj.getLong("created"));
                    note.setCreator(jObj.getString("creator"));
                    note.setStatus(jObj.getInt("status"));
                    note.setTaskType(jObj.getInt("task_type"));
                    note.setCreatorName(jObj.getString("creator_name"));
                    notes.add(note);
                    noteAdapter = new NoteAdapter(ContactDetailActivity.this, notes);
                    notesList.setAdapter(noteAdapter);
                }
            } else {
                ChatUtils.showLongToast(ContactDetailActivity.this, response.optString("msg"));
            }
            if (notes.size() == 0) {
                noNotesText.setVisibility(View.VISIBLE);
            } else {
                noNotesText.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps whatever rows are present and shows the empty label only when none are.
     */
    private void onNotesError(VolleyError error) {
        notesRefresh.setRefreshing(false);
        noNotesText.setVisibility(notes.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Same flow as onNotesLoaded for rows with task_type 1, adding the due date and reminder time,
     * which are also stored as received.
     */
    private void onTasksLoaded(JSONObject response) {
        tasksRefresh.setRefreshing(false);
        try {
            if (response.getInt("r") == 0) {
                JSONObject data = response.getJSONObject("data");
                JSONArray rows = data.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject jObj = rows.getJSONObject(i);
                    Task task = new Task();
                    task.setId(jObj.getString("id"));
                    task.setContactId(jObj.getString("contact_id"));
                    task.setTitle(jObj.getString("title"));
                    task.setNote(jObj.getString("note"));
                    task.setCreated(jObj.getLong("created"));
                    task.setCreator(jObj.getString("creator"));
                    task.setDueDate(jObj.getLong("task_due_date"));
                    task.setReminderTime(jObj.getLong("task_reminder_time"));
                    task.setStatus(jObj.getInt("status"));
                    task.setTaskType(jObj.getInt("task_type"));
                    task.setCreatorName(jObj.getString("creator_name"));
                    tasks.add(task);
                    taskAdapter = new TaskAdapter(ContactDetailActivity.this, tasks);
                    tasksList.setAdapter(taskAdapter);
                }
            } else {
                ChatUtils.showLongToast(ContactDetailActivity.this, response.optString("msg"));
            }
            if (tasks.size() == 0) {
                noTasksText.setVisibility(View.VISIBLE);
            } else {
                noTasksText.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as onNotesError, for the task list and its label.
     */
    private void onTasksError(VolleyError error) {
        tasksRefresh.setRefreshing(false);
        noTasksText.setVisibility(tasks.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Ticket fields use optString, optInt and optLong with defaults, so missing ones do not throw;
     * ccs is read with getJSONArray, so a row without it throws and the rows after it are not
     * added. The adapter built here passes a click listener that opens the ticket, unlike the one
     * from initViews.
     */
    private void onTicketsLoaded(JSONObject response) {
        ticketsRefresh.setRefreshing(false);
        try {
            if (response.getInt("r") == 0) {
                JSONObject data = response.getJSONObject("data");
                JSONArray rows = data.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject jTicket = rows.getJSONObject(i);
                    Ticket ticket = new Ticket();
                    ticket.setId(jTicket.optString("id", ""));
                    ticket.setSerial(jTicket.optInt("serial", 0));
                    ticket.setSubject(jTicket.optString("subject", ""));
                    ticket.setCreator(jTicket.optString("creator", ""));
                    ticket.setCreateReason(jTicket.optInt("create_reason", 0));
                    ticket.setContact(jTicket.optString("contact", ""));
                    ticket.setContactName(jTicket.optString("contact_name", ""));
                    ticket.setCompany(jTicket.optString("company", ""));
                    ticket.setCompanyName(jTicket.optString("company_name", ""));
                    ticket.setAssignee(jTicket.optString("assignee", ""));
                    ticket.setAssigneeGroup(jTicket.optString("assigneeGroup", ""));
                    ticket.setAssigneeName(jTicket.optString("assignee_name", ""));
                    ticket.setPriority(jTicket.optInt("priority", 0));
                    ticket.setStatus(jTicket.optInt("status", 0));
                    ticket.setType(jTicket.optInt("type", 0));
                    // created is multiplied by 1000 while updated is kept as received.
                    ticket.setCreated(jTicket.optLong("created", 0) * 1000);
                    ticket.setUpdated(jTicket.optLong("updated", 0));
                    ticket.setTicketRole(jTicket.optInt("ticket_role", 0));

                    // ccs are set only when the array has entries, keeping the account of each
                    // entry; an empty array leaves the ticket's own default.
                    JSONArray jCcs = jTicket.getJSONArray("ccs");
                    if (jCcs.length() > 0) {
                        List<String> ccs = new ArrayList<>();
                        for (int j = 0; j < jCcs.length(); j++) {
                            JSONObject jCc = jCcs.getJSONObject(j);
                            ccs.add(jCc.getString("account"));
                        }
                        ticket.setCcs(ccs);
                    }
                    tickets.add(ticket);
                    ticketAdapter = new TicketAdapter2(ContactDetailActivity.this, tickets,
                            (View view, int position, boolean longClick) -> {
                                ContactDetailActivity.this.openTicket(view, position, longClick);
                            });
                    ticketsList.setAdapter(ticketAdapter);
                }
            } else {
                ChatUtils.showLongToast(ContactDetailActivity.this, response.optString("msg"));
            }
            if (tickets.size() == 0) {
                noTicketsText.setVisibility(View.VISIBLE);
            } else {
                noTicketsText.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as onNotesError, for the ticket list and its label.
     */
    private void onTicketsError(VolleyError error) {
        ticketsRefresh.setRefreshing(false);
        noTicketsText.setVisibility(tickets.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the empty label while the reload runs; the id comes from the contact when it is loaded
     * and from contactId before that. The two methods below do the same for notes and tasks.
     */
    private void refreshTickets() {
        noTicketsText.setVisibility(View.GONE);
        loadTickets(contact != null ? contact.getId() : contactId);
    }

    private void refreshNotes() {
        noNotesText.setVisibility(View.GONE);
        loadNotes(contact != null ? contact.getId() : contactId);
    }

    private void refreshTasks() {
        noTasksText.setVisibility(View.GONE);
        loadTasks(contact != null ? contact.getId() : contactId);
    }

    /**
     * position indexes the same tickets list the adapter shows; view and longClick are not used,
     * so a long press also opens the ticket.
     */
    private void openTicket(View view, int position, boolean longClick) {
        Ticket ticket = tickets.get(position);
        Intent intent = new Intent(ContactDetailActivity.this, TicketDetailActivity.class);
        intent.putExtra("ticket", ticket);
        startActivityForResult(intent, 1);
    }

    /**
     * Passed to CustomFieldPanel.loadFields from onResume; the map it receives is not used.
     */
    private static void onFieldValuesMapResume(Map fieldValueMap) {
        // Field values are not used on this screen.
    }

    /**
     * Rebuilds the three number lists from the panel's values and picks which call sections show.
     * Exactly one number hides SMS and divider only when it contains video_. With several, for
     * example video_a and +123, only the video list fills, so just the free-call section shows;
     * video_a and 111 fill both lists and show everything. When neither list fills, the views keep
     * their earlier state.
     */
    private void applyPhoneNumbersResume(List<FieldValue> fieldValues) {
        phoneNumbers.clear();
        videoPhoneNumbers.clear();
        digitPhoneNumbers.clear();
        for (FieldValue fieldValue : fieldValues) {
            phoneNumbers.add(fieldValue.getFieldValue());
        }
        if (phoneNumbers.size() == 1) {
            if (phoneNumbers.get(0).contains("video_")) { // has only a video number
                smsCalloutView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                freeCallView.setVisibility(View.VISIBLE);
            }
        } else {
            for (String phoneNumber : phoneNumbers) {
                if (phoneNumber.contains("video_")) {
                    videoPhoneNumbers.add(phoneNumber);
                }
                if (TextUtils.isDigitsOnly(phoneNumber)) {
                    digitPhoneNumbers.add(phoneNumber);
                }
            }
            if (digitPhoneNumbers.size() > 0 && videoPhoneNumbers.size() > 0) {
                smsCalloutView.setVisibility(View.VISIBLE);
                freeCallView.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                // These two checks run only when at most one list has entries, so at most one of
                // them applies.
                if (videoPhoneNumbers.size() > 0) {
                    smsCalloutView.setVisibility(View.GONE);
                    freeCallView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.GONE);
                }
                if (digitPhoneNumbers.size() > 0) {
                    smsCalloutView.setVisibility(View.VISIBLE);
                    freeCallView.setVisibility(View.GONE);
                    dividerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Passed to CustomFieldPanel.loadFields from bindContactViews; the map it receives is not
     * used.
     */
    private static void onFieldValuesMap(Map fieldValueMap) {
        // Field values are not used on this screen.
    }

    /**
     * Same rules as applyPhoneNumbersResume, called from the panel that bindContactViews builds;
     * only the order of the visibility calls differs in the both-lists case, with the same result,
     * so any change must go into both methods.
     */
    private void applyPhoneNumbers(List<FieldValue> fieldValues) {
        phoneNumbers.clear();
        videoPhoneNumbers.clear();
        digitPhoneNumbers.clear();
        for (FieldValue fieldValue : fieldValues) {
            phoneNumbers.add(fieldValue.getFieldValue());
        }
        if (phoneNumbers.size() == 1) {
            if (phoneNumbers.get(0).contains("video_")) { // has only a video number
                smsCalloutView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                freeCallView.setVisibility(View.VISIBLE);
            }
        } else {
            for (String phoneNumber : phoneNumbers) {
                if (phoneNumber.contains("video_")) {
                    videoPhoneNumbers.add(phoneNumber);
                }
                if (TextUtils.isDigitsOnly(phoneNumber)) {
                    digitPhoneNumbers.add(phoneNumber);
                }
            }
            if (digitPhoneNumbers.size() > 0 && videoPhoneNumbers.size() > 0) {
                freeCallView.setVisibility(View.VISIBLE);
                smsCalloutView.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                if (videoPhoneNumbers.size() > 0) {
                    smsCalloutView.setVisibility(View.GONE);
                    freeCallView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.GONE);
                }
                if (digitPhoneNumbers.size() > 0) {
                    smsCalloutView.setVisibility(View.VISIBLE);
                    freeCallView.setVisibility(View.GONE);
                    dividerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called when a number is picked in the dialog; that number becomes both user_id and the phone
     * extra.
     */
    private void startCallWithUser(Intent data, boolean isOutgoingCall, boolean isVideoCall, String userId) {
        data.putExtra("user_id", userId);
        launchCall(data, userId, isOutgoingCall, isVideoCall);
    }

    /**
     * isOutgoingCall is true only for the call-out button; the voice and video buttons pass false.
     * With source 2, a single known number is used for every kind of call. With several numbers,
     * app calls draw from videoPhoneNumbers and call-out draws from the digits-only numbers. Other
     * sources dial the Milatro user id and show the contact's phone.
     */
    private void startOutgoingCall(boolean isOutgoingCall, boolean isVideoCall) {
        // The buttons can be pressed before a fetched contact arrives, so a null contact ends the
        // call attempt here.
        if (contact == null) {
            return;
        }
        Intent data;
        // Video calls go to OutgoingCallActivity2; voice and call-out calls go to
        // OutgoingCallActivity with FLAG_ACTIVITY_NEW_TASK.
        if (isVideoCall) {
            data = new Intent(this, OutgoingCallActivity2.class);
        } else {
            data = new Intent(this, OutgoingCallActivity.class);
            data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        String phone;
        if (contact.getSource() == 2) {
            List<String> numbers = phoneNumbers;
            // A single number is dialled for any call kind, whether it is digits or a video_
            // number.
            if (phoneNumbers.size() == 1) {
                phone = numbers.get(0);
            } else {
                // App calls take the first video number without asking; get(0) below needs
                // videoPhoneNumbers to hold at least one entry.
                if (!isOutgoingCall) {
                    numbers = videoPhoneNumbers;
                } else if (phoneNumbers.size() != 1) {
                    numbers = new ArrayList<>();
                    for (String n : phoneNumbers) {
                        if (TextUtils.isDigitsOnly(n)) {
                            numbers.add(n);
                        }
                    }
                    // With several numbers, call-out keeps only digits-only ones. Exactly one
                    // digits-only number is dialled at once; for example video_a, 111 and 222
                    // leave 111 and 222, which go to the picker.
                    if (numbers.size() != 1) {
                        Fragment prev = getSupportFragmentManager().findFragmentByTag("ChooseContactNumber");
                        if (prev != null) {
                            getSupportFragmentManager().beginTransaction().remove(prev).commit();
                        }
                        NumberPickerDialog dialog = new NumberPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("numberList", (Serializable) numbers);
                        dialog.setArguments(bundle);
                        // The listener captures this Intent, so the picked number is added to the
                        // same intent that already names the call activity.
                        dialog.setListener((String num) -> {
                            startCallWithUser(data, isOutgoingCall, isVideoCall, num);
                        });
                        showFragment(dialog, "ChooseContactNumber");
                        return;
                    }
                }
                phone = numbers.get(0);
            }
            // For source 2 the chosen number is sent as user_id and also as phone through
            // launchCall.
            data.putExtra("user_id", phone);
        } else {
            // Other sources send the contact's user id and show its stored phone.
            data.putExtra("user_id", contact.getUserId());
            phone = contact.getPhone();
        }
        launchCall(data, phone, isOutgoingCall, isVideoCall);
    }

    /**
     * Adds the shared extras and starts the call screen; the company goes along only for call-out
     * calls.
     */
    private void launchCall(Intent data, String phone, boolean isOutgoingCall, boolean isVideoCall) {
        data.putExtra("name", contact.getName());
        if (isOutgoingCall) {
            data.putExtra("company", contact.getCompanyName());
        }
        data.putExtra("phone", phone);
        data.putExtra("extension", contact.getExtension());
        data.putExtra("callout", isOutgoingCall);
        data.putExtra("video_call", isVideoCall);

        startActivity(data);
    }

    /**
     * Both receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach
     * them. UPDATE_RECENTS reloads the call history once a contact is known; UPDATE_CONTACT_FIELD
     * copies a new email or phone into the text views and, when loaded, into the contact.
     */
    private void registerReceivers() {
        IntentFilter updateRecentsFilter = new IntentFilter(BroadcastAction.UPDATE_RECENTS.getAction());
        updateRecentsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (contact != null) {
                    ContactDetailActivity.this.loadRecents();
                }
            }
        };
        LocalBroadcastManager.getInstance(ContactDetailActivity.this).registerReceiver(updateRecentsReceiver, updateRecentsFilter);

        // Receiver for updated email and phone fields of the contact.
        IntentFilter updateContactFieldFilter = new IntentFilter(BroadcastAction.UPDATE_CONTACT_FIELD.getAction());
        contactFieldReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either extra may be absent; each field changes only when its extra is present.
                String newEmail = intent.getStringExtra("email");
                String newPhone = intent.getStringExtra("phone");
                if (newEmail != null) {
                    emailText.setText(newEmail);
                    if (contact != null) {
                        contact.setEmail(newEmail);
                    }
                }
                if (newPhone != null) {
                    phoneText.setText(newPhone);
                    if (contact != null) {
                        contact.setPhone(newPhone);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(ContactDetailActivity.this).registerReceiver(contactFieldReceiver, updateContactFieldFilter);
    }

    /**
     * Must match registerReceivers one to one, using the same receiver instances.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(ContactDetailActivity.this).unregisterReceiver(updateRecentsReceiver);
        LocalBroadcastManager.getInstance(ContactDetailActivity.this).unregisterReceiver(contactFieldReceiver);
    }

    /**
     * Asks the server for a contact whose system phone field matches the normalized phone.
     * onContactSearched receives the phone as given, not the normalized one, and sets it on the
     * new contact.
     */
    private void searchPhoneField(String phone) {
        String url = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        url += "/v1/search_fieldvalue";

        RequestQueue queue = RequestQueues.sharedQueue(this);

        JSONObject cObj = new JSONObject();
        try {
            cObj.put("object_type", "contact");
            cObj.put("is_system_field", 1);
            cObj.put("field_key", "phone");
            cObj.put("field_value", ChatUtils.normalizePhone(phone));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue.add(new JsonObjectRequest(Request.Method.POST, url, cObj, response -> {
            ContactDetailActivity.this.onContactSearched(phone, response);
        }, error -> {
            ContactDetailActivity.this.onSearchError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(ContactDetailActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    /**
     * Starts the recent-call rebuild; the get_recents tag routes the work to buildContactItems and
     * the result to setupRecentsAdapter.
     */
    private void loadRecents() {
        Object[] args = new Object[]{"get_recents"};
        CallbackTask task = new CallbackTask(ContactDetailActivity.this, this);
        task.execute(args);
    }

    /**
     * Treats null and the text null as missing for phone, extension and user id, and falls back to
     * the phone when the name is null. For example a null name with phone null gives an empty
     * name, number and user id for the lookup in AppState.sDataSink.
     */
    private void buildContactItems() {
        String mPhone = contact.getPhone();
        String phone = mPhone == null || mPhone.equalsIgnoreCase("null") ? "" : mPhone;
        String mNumber = contact.getExtension();
        String number = mNumber == null || mNumber.equalsIgnoreCase("null") ? "" : mNumber;
        String mUserId = contact.getUserId();
        String userId = mUserId != null && !mUserId.equalsIgnoreCase("null") ? mUserId : "";
        String name = contact.getName() != null ? contact.getName() : phone;
        recentItems = AppState.sDataSink.findByFullNames(name, number, userId);
    }

    /**
     * Type 2 puts the recent calls under the header in detailList, types 3 and 4 in historyList;
     * other types attach nothing.
     */
    private void setupRecentsAdapter() {
        recentsAdapter = new CallHistoryAdapter(ContactDetailActivity.this, recentItems);
        if (contactType == 2) {
            detailList.setAdapter(recentsAdapter);
        } else if (contactType == 3 || contactType == 4) {
            historyList.setAdapter(recentsAdapter);
        }
    }

    /**
     * An existing dialog with the same tag is dismissed before the new one shows, and the
     * back-stack entry lets back close it.
     */
    private void showFragment(DialogFragment fragment, String fTag) {
        DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag(fTag);
        if (prev != null) {
            prev.dismiss();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        fragment.show(ft, fTag);
    }

    /**
     * Copies the contact into the header and call sections, and may run several times, after a
     * load, after a search and after an account manager change. For source 1 each run also calls
     * searchAgents again; for source 2 each run builds a new CustomFieldPanel.
     */
    private void bindContactViews() {
        String contactPhone = contact.getPhone();
        String title = contact.getName();

        // Source 1 contacts show the extension instead of the phone, under the extension label,
        // and are looked up by name among agents.
        if (contact.getSource() == 1) {
            phoneLabelText.setText(R.string.extension);
            if (title != null && title.length() > 0 && !title.equalsIgnoreCase("null")) {
                searchAgents(contact.getName());
            }
            contactPhone = contact.getExtension();
        }
        // A missing name, or the text null, falls back to the phone or extension; if that is
        // missing too, the name text is left unchanged.
        if (title == null || title.length() <= 0 || title.equalsIgnoreCase("null")) {
            title = contactPhone;
        }
        if (title != null && title.length() > 0 && !title.equalsIgnoreCase("null")) {
            nameText.setText(title);
        }
        // Source 1 shows only the free-call section; all others show SMS and call-out until the
        // phone-number callbacks adjust them.
        if (contact.getSource() == 1) {
            freeCallView.setVisibility(View.VISIBLE);
            smsCalloutView.setVisibility(View.GONE);
        } else {
            freeCallView.setVisibility(View.GONE);
            smsCalloutView.setVisibility(View.VISIBLE);
        }
        if (contactPhone != null && !contactPhone.equalsIgnoreCase("null")) {
            // Sources 1 and 3 show the number in a plain fixed color, and only when ChatUtils sees
            // it as a phone number or digits. Other sources show it underlined in a different
            // fixed color, reformatted by ChatUtils.normalizePhoneLocal.
            if (contact.getSource() == 1 || contact.getSource() == 3) {
                phoneText.setTextColor(Color.parseColor("#323B45"));
                if (ChatUtils.isPhoneNumber(contactPhone) || ChatUtils.isDigits(contactPhone)) {
                    phoneText.setText(contactPhone);
                }
            } else {
                phoneText.setTextColor(Color.parseColor("#1f5c93"));
                phoneText.setPaintFlags(phoneText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                contactPhone = ChatUtils.normalizePhoneLocal(contactPhone);
                phoneText.setText(contactPhone);
            }
        }

        String email = contact.getEmail();
        // The same check, skipping null and the text null, guards the email, company, job title
        // and account manager texts, so a missing value leaves whatever the view showed before.
        if (email != null && !email.equalsIgnoreCase("null")) {
            emailText.setText(email);
        }

        String company = contact.getCompanyName();
        if (company != null && !company.equalsIgnoreCase("null")) {
            companyText.setText(company);
        }

        String jobTitle = contact.getJobTitle();
        if (jobTitle != null && !jobTitle.equalsIgnoreCase("null")) {
            titleText.setText(jobTitle);
        }

        String accountManager = contact.getAccountManagerName();
        if (accountManager != null && !accountManager.equalsIgnoreCase("null")) {
            accountManagerText.setText(accountManager);
        }

        // customFieldLayout, emailView and phoneView come from the header found in initViews;
        // emailView and customFieldLayout are assigned in both the contactType 2 and 3/4 branches.
        if (contact.getSource() == 2) {
            // Source 2 hides the fixed phone and email rows because CustomFieldPanel fills
            // customFieldLayout with the contact's fields instead.
            phoneView.setVisibility(View.GONE);
            emailView.setVisibility(View.GONE);
            CustomFieldPanel fieldPanel = new CustomFieldPanel().setup(ContactDetailActivity.this, this, "contact", contact.getId(), contact.getName(), customFieldLayout);
            fieldPanel.loadFields(ContactDetailActivity::onFieldValuesMap);
            fieldPanel.setPhoneCallback(ContactDetailActivity.this::applyPhoneNumbers);
        }
    }
}
