/*
 * Presents a search screen over four sources, picked by the "searchType" argument: call-log
 * records (1), remote customers (2), agents (3) and device contacts (4). Arguments are read in
 * onCreate, and onCreateView then shows either a ListView of call-log items or a RecyclerView of
 * contacts, starting from a full list held in contactList. For types 2 to 4, each text change is
 * pushed into a debounced RxJava subject whose subscriber calls performSearch; that runs a remote
 * Volley request or a local filter, and the matching parse method swaps in a fresh ContactAdapter.
 * Agent picks in CC mode collect in selectedContacts and reach the host activity when the next
 * button is pressed, after which resetSearch removes the fragment.
 */
package app.search;

import app.helpers.AppState;
import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;
import app.adapter.ContactAdapter;
import app.adapter.HistoryAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.softphone.activity.AddTicketActivity;
import com.milatro.softphone.activity.ContactDetailActivity;
import com.milatro.softphone.activity.TicketDetailActivity;
import com.milatro.stringeex.R;

import model.CallLogItem;
import model.Contact;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

public class ContactSearchFragment extends Fragment implements View.OnClickListener {

    private TextView noResultText;
    /**
     * Source selector read from arguments: 1 call log, 2 customers, 3 agents, 4 device contacts;
     * any other value shows neither list's data and sets no hint.
     */
    private int searchType;
    /**
     * When true, agent taps pick a single account manager rather than toggling CC checkboxes, and
     * agents come from loadAccounts instead of the shared agent list.
     */
    private boolean chooseAgentMode;
    /**
     * Enables multi-select of agents: the adapter shows check marks and taps add or remove entries
     * in selectedContacts.
     */
    private boolean ccAgentsEnabled;
    private ListView recentListView;
    private RecyclerView resultRecycler;
    private EditText searchInput;

    private List<CallLogItem> recentItems;
    private List<CallLogItem> filteredRecentItems;

    private HistoryAdapter recentAdapter;
    private ContactAdapter resultAdapter;
    private PublishSubject<String> searchSubject;
    private List<String> ccList;

    /**
     * Current account-manager choice in choose-agent mode; tapping the same agent again sets it
     * back to null, and the next button hands this value to the host.
     */
    private Contact accountManager;
    /**
     * Checked agents keyed by user id, so remote results, which are new Contact objects, can get
     * their checked state back by lookup in parseAgentsResponse.
     */
    private Map<String, Contact> selectedContacts = new HashMap<>();
    /**
     * Unfiltered starting list for types 2 to 4, shown again whenever the query becomes blank.
     */
    private List<Contact> contactList = new ArrayList<>();
    private boolean addCustomerMode;
    /**
     * Tells which host activity receives the result: 1 routes CC choices to TicketDetailActivity,
     * 2 routes CC choices and the chosen customer to AddTicketActivity.
     */
    private int ticketType;
    /**
     * Increments once per agent request; a response is used only if its captured value still
     * equals this field, so only the newest request updates the list.
     */
    private volatile int agentSearchSeq;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Completes the subject so the debounce chain subscribed in onCreate ends with the
        // fragment.
        if (searchSubject != null) {
            searchSubject.onCompleted();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Any key absent from the arguments keeps the field default (0, false or null), so with no
        // arguments at all searchType is 0 and no list is set up.
        if (bundle != null) {
            searchType = bundle.getInt("searchType");
            ccAgentsEnabled = bundle.getBoolean("ccAgents");
            chooseAgentMode = bundle.getBoolean("chooseAgent");
            addCustomerMode = bundle.getBoolean("addCustomer");
            ticketType = bundle.getInt("Ticket");
            accountManager = (Contact) bundle.getSerializable("accountManager");
            // Unchecked cast; the list holds user ids of agents that should start checked in CC
            // mode.
            ccList = (List<String>) bundle.getSerializable("ccList");
        }

        searchSubject = PublishSubject.create();
        // The debounce waits for 200 ms of quiet, so typing "a", "ab", "abc" quickly yields one
        // search for "abc"; distinctUntilChanged then drops a query equal to the previous one. The
        // debounce emits on an RxJava background scheduler, not the UI thread.
        searchSubject.debounce(200L, TimeUnit.MILLISECONDS).distinctUntilChanged().subscribe(query -> {
            performSearch(query);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_contacts, container, false);
        noResultText = view.findViewById(R.id.tv_no_result);

        ImageButton btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        ImageButton btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        // The next button matters only when there is a selection to hand back: CC agents or an
        // account manager.
        if (ccAgentsEnabled || chooseAgentMode) {
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.INVISIBLE);
        }

        searchInput = view.findViewById(R.id.et_search);
        // Focus goes to the field at once, and toggleKeyboard below shows the keyboard for it.
        searchInput.requestFocus();

        if (searchType == 1) {
            searchInput.setHint(R.string.search_call_log);
        } else if (searchType == 2) {
            searchInput.setHint(R.string.search_customer);
        } else if (searchType == 3) {
            searchInput.setHint(R.string.search_agent);
        } else if (searchType == 4) {
            searchInput.setHint(R.string.search_contact);
        }

        // The search action only hides the keyboard; the actual search is driven by the text
        // watcher.
        searchInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorSearchAction(textView, actionId, keyEvent));

        resultRecycler = view.findViewById(R.id.lv_search);
        resultRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultRecycler.setHasFixedSize(true);

        recentListView = view.findViewById(R.id.lv_recents);

        // Types 2 to 4 show contacts in the RecyclerView; type 1 uses the ListView in the else
        // branch instead.
        if (searchType == 3 || searchType == 2
                || searchType == 4) {
            resultRecycler.setVisibility(View.VISIBLE);
            recentListView.setVisibility(View.GONE);

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String searchTerm = s.toString();
                    // Every edit, blank ones included, goes to the debounced subject, so a blank
                    // query still reaches performSearch after the delay.
                    searchSubject.onNext(searchTerm);

                    // A blank or whitespace-only query shows the starting contactList again right
                    // away, without waiting for the debounced search.
                    if (s.toString().trim().length() == 0) {
                        if (searchType == 3) {
                            showAgentResults(contactList);
                            // The new adapter loses check mode and highlight, so both are set
                            // again before it is attached.
                            resultAdapter.setCheckMode(ccAgentsEnabled);
                            resultAdapter.setHighlight(chooseAgentMode, accountManager);
                        } else if (searchType == 2) {
                            showCustomerResults(contactList);
                        } else if (searchType == 4) {
                            showContactResults(contactList);
                        }
                        resultRecycler.setAdapter(resultAdapter);
                    }
                }
            });

            if (searchType == 3) {
                // Choose-agent mode lists accounts fetched over the network, so contactList stays
                // empty and the list appears only when parseAccountsResponse runs.
                if (chooseAgentMode) {
                    loadAccounts();
                } else {
                    // Builds the starting list from the shared agent list, skipping entries of
                    // type -1; agents whose user id is in ccList are marked selected and stored in
                    // selectedContacts. setSelected changes the shared objects, which is why
                    // resetSearch clears the flag on every shared agent.
                    for (int i = 0; i < ContactsFragment.agents.size(); i++) {
                        Contact contact = ContactsFragment.agents.get(i);
                        if (contact.getType() != -1) {
                            if (ccAgentsEnabled && ccList != null) {
                                for (int j = 0; j < ccList.size(); j++) {
                                    if (contact.getUserId().equals(ccList.get(j))) {
                                        contact.setSelected(true);
                                        selectedContacts.put(contact.getUserId(), contact);
                                        break;
                                    }
                                }
                            }
                            contactList.add(contact);
                        }
                    }
                    showAgentResults(contactList);
                }
            } else if (searchType == 2) {
                for (int i = 0; i < ContactsFragment.customers.size(); i++) {
                    Contact contact = ContactsFragment.customers.get(i);
                    if (contact.getType() != -1) {
                        contactList.add(contact);
                    }
                }
                showCustomerResults(contactList);
            } else if (searchType == 4) {
                for (int i = 0; i < ContactsFragment.deviceContacts.size(); i++) {
                    Contact contact = ContactsFragment.deviceContacts.get(i);
                    if (contact.getType() != -1) {
                        contactList.add(contact);
                    }
                }
                showContactResults(contactList);
            }
            // Check mode is set after the show method has built the adapter, because each show
            // call makes a new adapter without it.
            if (ccAgentsEnabled) {
                resultAdapter.setCheckMode(true);
            }
            resultRecycler.setAdapter(resultAdapter);
        } else if (searchType == 1) {
            resultRecycler.setVisibility(View.GONE);
            recentListView.setVisibility(View.VISIBLE);
            // Call-log records are fetched once; filtering works on this in-memory list and never
            // fetches again.
            recentItems = AppState.sDataSink.getAllRecords();
            recentAdapter = new HistoryAdapter(getActivity(), recentItems);
            recentListView.setAdapter(recentAdapter);

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String query = s.toString();
                    if (query.length() > 0) {
                        // A whitespace-only query returns early and leaves whatever list is on
                        // screen, while an empty string shows every record again.
                        if (query.trim().length() <= 0) {
                            return;
                        }
                        filteredRecentItems = filterRecentItems(query.trim());

                        // A new HistoryAdapter is built for each filtered result instead of
                        // updating the old one.
                        recentAdapter = new HistoryAdapter(getActivity(), filteredRecentItems);
                        recentListView.setAdapter(recentAdapter);
                    } else {
                        recentAdapter = new HistoryAdapter(getActivity(), recentItems);
                        recentListView.setAdapter(recentAdapter);
                    }
                }
            });
        }

        // Setting a null listener still makes the root view clickable on Android, so taps on empty
        // parts of the search screen are consumed rather than passed to views beneath it.
        view.setOnClickListener(null);
        ChatUtils.toggleKeyboard(getActivity());
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The casts below need the host activity to be of the matching type; with
                // chooseAgentMode false and ticketType neither 1 nor 2, nothing is handed back
                // before the search closes.
                if (chooseAgentMode) {
                    ContactDetailActivity contactDetailActivity = (ContactDetailActivity) getActivity();
                    contactDetailActivity.onAccountManagerSelected(accountManager);
                } else if (ticketType == 1) {
                    TicketDetailActivity ticketDetailActivity = (TicketDetailActivity) getActivity();
                    ticketDetailActivity.onCcChosen(selectedContacts);
                } else if (ticketType == 2) {
                    AddTicketActivity addTicketActivity = (AddTicketActivity) getActivity();
                    addTicketActivity.onCcSelected(selectedContacts);
                }
                // fall through: both buttons close the search
            case R.id.btn_back:
                // Reached from both buttons, so the selection is always cleared and the fragment
                // removed after any hand-off above.
                resetSearch();
                break;
            default:
                break;
        }
    }

    private void loadAccounts() {
        // Accounts are gathered into this list by parseAccountsResponse on success; it is never
        // put into contactList.
        List<Contact> managers = new ArrayList<>();

        PrefsHelper pref = PrefsHelper.getInstance(getContext());
        // The base URL comes from preferences, with a built-in default when none is stored, and
        // the query asks only for accounts that are not removed.
        String url = pref.getString("com.milatro.softphone.url", "https://api.stringeex.com") + "/v1/account/list?removed=0";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> parseAccountsResponse(managers, response), error -> onAccountsError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PrefsHelper pref = PrefsHelper.getInstance(ContactSearchFragment.this.getActivity());
                String authToken = pref.getString("com.milatro.softphone.authen_token", "");
                params.put("X-MILATRO-AUTH", authToken);
                return params;
            }
        };
        RequestQueues.sharedQueue(getActivity()).add(request);
    }

    private void parseAccountsResponse(List accounts, JSONObject response) {
        // The response can arrive after the fragment has left its activity; then nothing is
        // touched.
        if (getActivity() == null) {
            return;
        }
        try {
            int r = response.getInt("r");
            // Only r == 0 counts as success; any other value shows the server's "msg" as a toast
            // and leaves the list unchanged.
            if (r == 0) {
                JSONArray rows = response.getJSONObject("data").getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject accountObject = rows.getJSONObject(i);
                    Contact contact = new Contact();
                    // getString throws when a key is missing, which aborts the whole parse into
                    // the catch below; email uses optString and so becomes an empty string when
                    // absent.
                    contact.setId(accountObject.getString("id"));
                    contact.setUserId(accountObject.getString("account_id"));
                    contact.setName(accountObject.getString("name"));
                    contact.setEmail(accountObject.optString("email"));
                    contact.setType(1);
                    accounts.add(contact);
                }
                // An empty result hides the list and shows the no-result text without changing its
                // wording.
                if (accounts.size() == 0) {
                    noResultText.setVisibility(View.VISIBLE);
                    resultRecycler.setVisibility(View.GONE);
                } else {
                    noResultText.setVisibility(View.GONE);
                    resultRecycler.setVisibility(View.VISIBLE);
                    showAgentResults(accounts);
                    // Highlights the current accountManager in the fresh adapter so the existing
                    // choice is visible.
                    resultAdapter.setHighlight(chooseAgentMode, accountManager);
                    resultRecycler.setAdapter(resultAdapter);
                }
            } else {
                ChatUtils.showLongToast(getActivity(), response.optString("msg"));
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }

    private void onAccountsError(VolleyError error) {
        // Errors without a message are silently ignored.
        if (getActivity() != null && error.getMessage() != null) {
            ChatUtils.showLongToast(getActivity(), error.getMessage());
        }
    }

    private void resetSearch() {
        ChatUtils.hideKeyboardAndResize(getActivity(), searchInput);
        // The fragment removes itself by looking up the "SEARCH" tag, so the host must have added
        // it under that tag or the removal is skipped.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH");
        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

        selectedContacts.clear();
        // Clears the selected flag on the shared agent objects, which onCreateView and the CC taps
        // set directly.
        for (int i = 0; i < ContactsFragment.agents.size(); i++) {
            Contact contact = ContactsFragment.agents.get(i);
            contact.setSelected(false);
        }
    }

    private void performSearch(String query) {
        // Customer and agent queries are trimmed before the remote search; anything other than
        // types 2 to 4 does nothing here, so type 1 relies only on its own text watcher.
        if (searchType == 2) {
            searchRemoteCustomers(query.trim());
        } else if (searchType == 3) {
            searchRemoteAgents(query.trim());
        } else if (searchType == 4) {
            if (getActivity() != null) {
                // The subscriber runs off the UI thread, so the local filter, which touches views,
                // is posted to it; a detached fragment skips the search.
                getActivity().runOnUiThread(() -> searchLocalTrimmed(query));
            }
        }
    }

    private void searchLocalTrimmed(String query) {
        searchLocalContacts(query.trim());
    }

    /**
     * Matches a name case-insensitively and a phone number as an exact substring, skipping
     * contacts of type -1. For query "an", a contact named "Joanna" matches, and for "090" a phone
     * "0901234" matches.
     */
    private void searchLocalContacts(String query) {
        List<Contact> results = new ArrayList<>();
        for (int i = 0; i < ContactsFragment.deviceContacts.size(); i++) {
            Contact contact = ContactsFragment.deviceContacts.get(i);
            if (contact.getType() != -1) {
                String name = contact.getName();
                String phoneNo = contact.getPhone();
                if ((name != null && name.toLowerCase().contains(query.toLowerCase()))
                        || (phoneNo != null && phoneNo.contains(query))) {
                    results.add(contact);
                }
            }
        }
        // Unlike the remote paths, an empty local result also resets the no-result text to the
        // standard string.
        if (results.size() == 0) {
            noResultText.setVisibility(View.VISIBLE);
            resultRecycler.setVisibility(View.GONE);
            noResultText.setText(R.string.no_result_found);
        } else {
            noResultText.setVisibility(View.GONE);
            resultRecycler.setVisibility(View.VISIBLE);
            showContactResults(results);
            resultRecycler.setAdapter(resultAdapter);
        }
    }

    private void searchRemoteCustomers(String query) {
        // Results are collected here by parseCustomersResponse; the list is never merged into
        // contactList.
        List<Contact> remoteCustomers = new ArrayList<>();

        PrefsHelper pref = PrefsHelper.getInstance(getContext());
        String baseUrl = pref.getString("com.milatro.softphone.url", "https://api.stringeex.com");
        String encodedQuery = query;
        // If UTF-8 encoding fails, the raw query is sent unencoded.
        try {
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Asks for the first page of 20 contacts matching the full-text query, newest first.
        String url = baseUrl + "/v1/contact?page=1&limit=20&full_text_search=" + encodedQuery + "&sort_by=created&sort_order=desc";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> parseCustomersResponse(remoteCustomers, response), error -> onCustomersError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PrefsHelper pref = PrefsHelper.getInstance(ContactSearchFragment.this.getActivity());
                String authToken = pref.getString("com.milatro.softphone.authen_token", "");
                params.put("X-MILATRO-AUTH", authToken);
                return params;
            }
        };
        RequestQueues.sharedQueue(getActivity()).add(request);
    }

    private void parseCustomersResponse(List customers, JSONObject response) {
        if (getActivity() == null) {
            return;
        }
        try {
            int r = response.getInt("r");
            if (r == 0) {
                // A missing key in any row, read with getString or getInt, throws and drops the
                // whole response, rows already added included; phones and emails are optional
                // arrays.
                JSONArray rows = response.getJSONObject("data").getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject customerObject = rows.getJSONObject(i);
                    Contact contact = new Contact();
                    contact.setType(2);
                    contact.setSource(2);
                    contact.setId(customerObject.getString("id"));
                    contact.setName(customerObject.getString("name"));
                    contact.setAvatar(customerObject.getString("avatar"));
                    contact.setContactType(customerObject.getInt("contact_type"));
                    contact.setJobTitle(customerObject.getString("job_title"));
                    contact.setCompanyName(customerObject.getString("company_name"));
                    // The server gives "created" in seconds; multiplying by 1000 gives
                    // milliseconds, so 1700000000 becomes 1700000000000.
                    contact.setCreated(customerObject.getLong("created") * 1000L);
                    contact.setAccountManagerId(customerObject.getString("account_manager"));
                    contact.setAccountManagerName(customerObject.getString("account_manager_name"));
                    JSONArray contactPhones = customerObject.optJSONArray("phones");
                    if (contactPhones != null && contactPhones.length() > 0) {
                        // Only the first phone and the first email of each contact are kept, each
                        // with the id of its field value.
                        JSONObject phoneObject = contactPhones.getJSONObject(0);
                        contact.setPhoneFieldId(phoneObject.getString("fieldvalue_id"));
                        contact.setPhone(phoneObject.getString("value"));
                    }
                    JSONArray contactEmails = customerObject.optJSONArray("emails");
                    if (contactEmails != null && contactEmails.length() > 0) {
                        JSONObject emailObject = contactEmails.getJSONObject(0);
                        contact.setEmailFieldId(emailObject.getString("fieldvalue_id"));
                        contact.setEmail(emailObject.getString("value"));
                    }
                    customers.add(contact);
                }
                if (customers.size() == 0) {
                    noResultText.setVisibility(View.VISIBLE);
                    resultRecycler.setVisibility(View.GONE);
                } else {
                    noResultText.setVisibility(View.GONE);
                    resultRecycler.setVisibility(View.VISIBLE);
                    showCustomerResults(customers);
                    resultRecycler.setAdapter(resultAdapter);
                }
            } else {
                ChatUtils.showLongToast(getActivity(), response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onCustomersError(VolleyError error) {
        if (getActivity() != null && error.getMessage() != null) {
            ChatUtils.showLongToast(getActivity(), error.getMessage());
        }
    }

    private void searchRemoteAgents(String query) {
        List<Contact> agents = new ArrayList<>();

        PrefsHelper pref = PrefsHelper.getInstance(getContext());
        String baseUrl = pref.getString("com.milatro.softphone.url", "https://api.stringeex.com");
        // The agent search is a POST to a relay endpoint whose JSON body names the real GET call:
        // "uri" carries the agent path with the encoded name and a limit of 20, and "method" is
        // "GET".
        String url = baseUrl + "/v1/pccconfig";
        Map<String, String> params = new HashMap<>();
        try {
            params.put("uri", "v1/agent?limit=20&name=" + URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("method", "GET");
        JSONObject jsonObject = new JSONObject(params);
        // Captures this request's number. For example, typing "ab" then "abc" gives seq 1 and 2;
        // if the reply for 1 comes back after request 2 was sent, 1 != 2 and it is dropped, so a
        // slow early reply cannot replace newer results. Errors are not gated this way.
        final int seq = ++agentSearchSeq;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {
            if (seq == agentSearchSeq) {
                parseAgentsResponse(agents, response);
            }
        }, error -> onAgentsError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PrefsHelper pref = PrefsHelper.getInstance(ContactSearchFragment.this.getActivity());
                String authToken = pref.getString("com.milatro.softphone.authen_token", "");
                params.put("X-MILATRO-AUTH", authToken);
                return params;
            }
        };
        RequestQueues.sharedQueue(getActivity()).add(request);
    }

    private void parseAgentsResponse(List agents, JSONObject response) {
        if (getActivity() == null) {
            return;
        }
        try {
            int r = response.getInt("r");
            if (r == 0) {
                // Agent rows sit inside the nested "resFromPccApi" object, under data.agents, not
                // at the top level as in the other responses.
                JSONArray jsonArray = response.getJSONObject("resFromPccApi")
                        .getJSONObject("data")
                        .getJSONArray("agents");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject agentObject = jsonArray.getJSONObject(i);
                    Contact contact = new Contact();
                    contact.setId(agentObject.getString("id"));
                    contact.setUserId(agentObject.getString("milatro_user_id"));
                    contact.setName(agentObject.getString("name"));
                    contact.setPhone(agentObject.getString("phone_number"));
                    contact.setSipExtension(agentObject.getString("sip_phone_extension"));
                    contact.setUserId(agentObject.getString("milatro_user_id"));
                    contact.setEmail(agentObject.optString("email"));
                    contact.setType(1);
                    contact.setSource(1);
                    // Each remote agent is a new object, so its checked state is taken from
                    // selectedContacts by user id; for example, an agent checked earlier and found
                    // again under another query comes back already checked.
                    if (selectedContacts.get(contact.getUserId()) != null) {
                        contact.setSelected(true);
                    } else {
                        contact.setSelected(false);
                    }
                    agents.add(contact);
                }
                if (agents.size() == 0) {
                    noResultText.setVisibility(View.VISIBLE);
                    resultRecycler.setVisibility(View.GONE);
                } else {
                    noResultText.setVisibility(View.GONE);
                    resultRecycler.setVisibility(View.VISIBLE);
                    showAgentResults(agents);
                    // A new adapter from showAgentResults lacks both settings, so check mode and
                    // the account-manager highlight are applied again before attaching.
                    resultAdapter.setCheckMode(ccAgentsEnabled);
                    resultAdapter.setHighlight(chooseAgentMode, accountManager);
                    resultRecycler.setAdapter(resultAdapter);
                }
            } else {
                ChatUtils.showLongToast(getActivity(), response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onAgentsError(VolleyError error) {
        if (getActivity() != null && error.getMessage() != null) {
            ChatUtils.showLongToast(getActivity(), error.getMessage());
        }
    }

    private boolean onEditorSearchAction(TextView textView, int id, KeyEvent event) {
        // Returning true consumes the search action so the keyboard stays hidden; other actions
        // keep their default handling.
        if (id == EditorInfo.IME_ACTION_SEARCH) {
            ChatUtils.hideKeyboardAndResize(getActivity(), searchInput);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same matching rules as searchLocalContacts: case-insensitive name, exact number substring;
     * the caller has already trimmed the query.
     */
    private List<CallLogItem> filterRecentItems(String query) {
        List<CallLogItem> filteredItems = new ArrayList<>();
        for (int i = 0; i < recentItems.size(); i++) {
            CallLogItem item = recentItems.get(i);
            String name = item.getName();
            String number = item.getNumber();
            if ((name != null && name.toLowerCase().contains(query.toLowerCase()))
                    || (number != null && number.contains(query))) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    /**
     * Each call builds a new adapter that is not attached to the recycler. Callers call setAdapter
     * themselves, the afterTextChanged path included.
     */
    private void showAgentResults(List<Contact> agents) {
        // Skipped when the fragment is detached; resultAdapter then keeps its old value, and
        // callers that attach it show that adapter again.
        if (getActivity() == null) {
            return;
        }
        noResultText.setVisibility(View.GONE);
        resultRecycler.setVisibility(View.VISIBLE);
        // The click callback reads the tapped item back from resultAdapter, so the adapter stored
        // here has to be the one attached to the recycler.
        resultAdapter = new ContactAdapter(getActivity(), agents,
                (v, position, isLongClick) -> onAgentResultClick(v, position, isLongClick));
    }

    private void showCustomerResults(List<Contact> customers) {
        if (getActivity() == null) {
            return;
        }
        noResultText.setVisibility(View.GONE);
        resultRecycler.setVisibility(View.VISIBLE);
        // Taps in this adapter go to onCustomerResultClick, which either returns the customer to
        // the host or opens its detail screen.
        resultAdapter = new ContactAdapter(getActivity(), customers,
                (v, position, isLongClick) -> onCustomerResultClick(v, position, isLongClick));
    }

    private void showContactResults(List<Contact> contacts) {
        if (getActivity() == null) {
            return;
        }
        noResultText.setVisibility(View.GONE);
        resultRecycler.setVisibility(View.VISIBLE);
        // Device-contact taps always open the detail screen; there is no selection mode for this
        // source.
        resultAdapter = new ContactAdapter(getActivity(), contacts,
                (v, position, isLongClick) -> onContactResultClick(v, position, isLongClick));
    }

    private void onAgentResultClick(View v, int position, boolean isLongClick) {
        // The position is resolved against the current resultAdapter; entries of type -1 ignore
        // taps.
        Contact agent = resultAdapter.getContact(position);
        if (agent.getType() == -1) {
            return;
        }
        if (chooseAgentMode) {
            ChatUtils.hideKeyboard(getActivity());
            resultAdapter.selectContact(agent);
            // Tapping the agent that is already the account manager clears the choice; tapping any
            // other agent replaces it. Agents are compared by user id, not by object.
            if (accountManager != null && agent.getUserId().equals(accountManager.getUserId())) {
                accountManager = null;
            } else {
                accountManager = agent;
            }
        } else {
            if (ccAgentsEnabled) {
                ChatUtils.hideKeyboard(getActivity());
                // Toggles the agent's flag and keeps selectedContacts in step, keyed by user id,
                // so the next button hands back exactly the checked agents.
                boolean checked = !agent.isSelected();
                agent.setSelected(checked);

                if (agent.isSelected()) {
                    selectedContacts.put(agent.getUserId(), agent);
                } else {
                    selectedContacts.remove(agent.getUserId());
                }

                resultAdapter.notifyDataSetChanged();
            } else {
                // The detail screen gets "contact_type" 3 along with the tapped agent.
                searchType = 3;
                Intent i = new Intent(getActivity(), ContactDetailActivity.class);
                i.putExtra("contact", agent);
                i.putExtra("contact_type", searchType);
                getActivity().startActivity(i);
            }
        }
    }

    private void onCustomerResultClick(View v, int position, boolean isLongClick) {
        Contact customer = resultAdapter.getContact(position);
        if (customer.getType() == -1) {
            return;
        }

        // In add-customer mode the search closes itself before handing over the customer; only
        // ticketType 2 receives it, and other ticket types just close the search.
        if (addCustomerMode) {
            ChatUtils.hideKeyboard(getActivity());
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH");
            if (fragment != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            if (ticketType == 2) {
                AddTicketActivity addTicketActivity = (AddTicketActivity) getActivity();
                addTicketActivity.onContactSelected(customer);
            }
        } else {
            // The detail screen gets "contact_type" 2 along with the tapped customer.
            searchType = 2;
            Intent i = new Intent(getActivity(), ContactDetailActivity.class);
            i.putExtra("contact", customer);
            i.putExtra("contact_type", searchType);
            getActivity().startActivity(i);
        }
    }

    private void onContactResultClick(@SuppressWarnings("unused") View v, int position, @SuppressWarnings("unused") boolean isLongClick) {
        Contact contact = resultAdapter.getContact(position);
        if (contact.getType() == -1) {
            return;
        }
        Intent i = new Intent(getActivity(), ContactDetailActivity.class);
        // searchType is 4 on this path, so the detail screen gets "contact_type" 4.
        i.putExtra("contact_type", searchType);
        i.putExtra("contact", contact);
        getActivity().startActivity(i);
    }

}
