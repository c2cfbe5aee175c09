package app.search;

import app.adapter.TicketAdapter;
import app.client.ChatClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.helpers.AppState;
import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import com.milatro.softphone.activity.AddTicketActivity;
import com.milatro.softphone.activity.TicketDetailActivity;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import com.android.volley.VolleyError;

import model.Company;
import model.Contact;
import model.Ticket;

import ui.TicketFilterFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the ticket list 20 rows per page, with filters, pull-to-refresh and more pages loaded at
 * the end of the list. Detail and add screens send their results back through onActivityResult.
 */
public class TicketListFragment extends ConnectionStateFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar loadingProgress;
    private ProgressBar loadingTicketsProgress;
    private TicketAdapter adapter;
    private TextView headerText;
    private TextView noTicketsText;
    private BroadcastReceiver ticketsReceiver;
    private TicketFilterFragment filterFragment;

    /**
     * The adapter holds this same list, so it is only ever cleared or appended in place and never
     * reassigned.
     */
    private List<Ticket> tickets = new ArrayList<>();
    /**
     * canScrollVertically(1) is also false when a short first page fits on screen. This flag keeps
     * that case from loading more pages until the list has been touched. Every reset to page 1
     * clears it.
     */
    private boolean userScrolled;
    private boolean reachedLastPage;
    private boolean isLoading;
    /**
     * Pages start at 1. Loading page 1 clears the list first; any higher page appends to it.
     */
    private int page = 1;

    /**
     * Each filter's default means "not set": "" or null for strings, 0 or -1 for ints, and null
     * for the objects. loadTickets skips a filter while it holds this value, and the broadcast
     * extras use the same defaults.
     */
    private String quickFilterId = "";
    private int ratingContact = 0;
    private int status = -1;
    private int priority = 0;
    private int type = -1;
    private int channel = -1;
    private List<Integer> ticketRoles = new ArrayList<>();
    private Contact selectedContact;
    private Contact selectedAgent;
    private Company selectedCompany;
    private String serial = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tickets, container, false);

        this.container = rootView.findViewById(R.id.v_connecting);
        statusText = rootView.findViewById(R.id.tv_no_connection);
        progressBar = rootView.findViewById(R.id.pr_loading);
        // The connecting banner is hidden at once if the connection is already up.
        if (AppState.configStore != null && ChatClient.isConnected(AppState.configStore)) {
            this.container.setVisibility(View.GONE);
        }

        headerText = rootView.findViewById(R.id.tv_header);

        ImageButton filterButton = (ImageButton) rootView.findViewById(R.id.menu_filter);
        filterButton.setOnClickListener(this);

        ImageButton addButton = (ImageButton) rootView.findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);

        loadingProgress = rootView.findViewById(R.id.prLoading);
        loadingTicketsProgress = rootView.findViewById(R.id.prLoadingTickets);
        noTicketsText = rootView.findViewById(R.id.tv_no_tickets);
        refreshLayout = rootView.findViewById(R.id.pullToRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadTickets();
            }
        });

        recyclerView = rootView.findViewById(R.id.ticketsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                userScrolled = true;
                // Returning false lets the touch go on to the RecyclerView, so scrolling still
                // works.
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Load the next page once the user has scrolled to the end of the list
                boolean lastVisibility = !recyclerView.canScrollVertically(1);
                // isLoading is set before the request so repeated scroll callbacks don't request
                // the same page twice. Both the response and error handlers clear it.
                if (lastVisibility && !isLoading && !reachedLastPage && userScrolled) {
                    isLoading = true;
                    loadingProgress.setVisibility(View.VISIBLE);
                    page++;
                    loadTickets();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // Until page 1 arrives this adapter has no click listener, so taps do nothing. The
        // response handler replaces it with one that opens the ticket detail.
        adapter = new TicketAdapter(getActivity(), tickets, null);
        recyclerView.setAdapter(adapter);

        loadingTicketsProgress.setVisibility(View.VISIBLE);
        loadTickets();

        ticketsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A filter broadcast restarts paging from page 1. The filters are replaced only
                // when the intent has extras; otherwise the current ones are reused. Missing
                // string or list extras come back null, and loadTickets allows for that.
                userScrolled = false;
                reachedLastPage = false;
                page = 1;
                headerText.setText(R.string.tab_ticket);

                if (intent.getExtras() != null) {
                    quickFilterId = intent.getStringExtra("quickFilterId");
                    ratingContact = intent.getIntExtra("ratingContact", 0);
                    status = intent.getIntExtra("status", -1);
                    priority = intent.getIntExtra("priority", 0);
                    type = intent.getIntExtra("type", -1);
                    channel = intent.getIntExtra("channel", -1);
                    ticketRoles = intent.getIntegerArrayListExtra("ticketRoles");
                    selectedContact = (Contact) intent.getSerializableExtra("selectedContact");
                    selectedAgent = (Contact) intent.getSerializableExtra("selectedAgent");
                    selectedCompany = (Company) intent.getSerializableExtra("selectedCompany");
                    serial = intent.getStringExtra("serial");
                }
                loadingTicketsProgress.setVisibility(View.VISIBLE);
                loadTickets();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(ticketsReceiver, new IntentFilter(BroadcastAction.UPDATE_TICKETS.getAction()));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TicketFilterFragment.getInstance().clearInstance();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration at the end of onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ticketsReceiver);
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results carry nothing to apply, and data is only read after this check.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                // Comes from openTicketDetail. The matching ticket is updated in place by id, only
                // for the fields copied below. If no ticket matches, nothing changes.
                Ticket ticket = (Ticket) data.getSerializableExtra("ticket");
                for (int i = 0; i < tickets.size(); i++) {
                    Ticket t = tickets.get(i);
                    if (t.getTicketId().equals(ticket.getTicketId())) {
                        t.setContactName(ticket.getCustomerName());
                        t.setSubject(ticket.getSubject());
                        t.setStatus(ticket.getStatus());
                        t.setType(ticket.getType());
                        t.setPriority(ticket.getPriority());
                        t.setAssigneeName(ticket.getAgentName());
                        t.setCcs(ticket.getCcs());
                        t.setMetadata(ticket.getCustomData());
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
            case 2:
                // Comes from the add button (request code 2). The list is requested again from page
                // 1 with the current filters, as pull-to-refresh does.
                loadingTicketsProgress.setVisibility(View.VISIBLE);
                reloadTickets();
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_filter:
                filterFragment = TicketFilterFragment.getInstance();
                Bundle args = new Bundle();
                args.putString("quickFilterId", quickFilterId);
                args.putInt("ratingContact", ratingContact);
                args.putInt("status", status);
                args.putInt("priority", priority);
                args.putInt("type", type);
                args.putInt("channel", channel);
                // The cast holds because ticketRoles is only ever given an ArrayList or null: the
                // initial value or getIntegerArrayListExtra.
                args.putIntegerArrayList("ticketRoles", (ArrayList<Integer>) ticketRoles);
                args.putSerializable("selectedContact", selectedContact);
                args.putSerializable("selectedAgent", selectedAgent);
                args.putSerializable("selectedCompany", selectedCompany);
                args.putString("serial", serial);
                filterFragment.setArguments(args);
                FragmentTransaction filterTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                filterTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                // The panel hides itself when closed, so a second open shows it again.
                if (filterFragment.isAdded()) {
                    filterTransaction.show(filterFragment).commit();
                } else {
                    filterTransaction.add(R.id.v_fragment, filterFragment, "FILTER").commit();
                }
                break;
            case R.id.btn_add:
                Intent addIntent = new Intent(getActivity(), AddTicketActivity.class);
                // Request code 2 matches the reload case in onActivityResult.
                addIntent.putExtra("ticket", 1);
                startActivityForResult(addIntent, 2);
                break;
        }
    }

    private void loadTickets() {
        if (page == 1) {
            tickets.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.softphone.example");

        // For page 2 this gives
        // "<base>/v1/ticket?page=2&limit=20&isListTicket=true&sort_order=desc". The filters below
        // are appended after it, e.g. status 3 with roles [1, 2] adds
        // "&status=3&ticket_role[]=1&ticket_role[]=2".
        String url = baseUrl + "/v1/ticket?page=" + page + "&limit=20&isListTicket=true&sort_order=desc";

        if (quickFilterId != null && !quickFilterId.isEmpty()) {
            url += "&filter_id=" + quickFilterId;
        }

        // Each filter is sent only when it differs from its "not set" default declared on the
        // fields.
        if (ratingContact != 0) url += "&contact_type=" + ratingContact;
        if (status != -1) url += "&status=" + status;
        if (priority != 0) url += "&priority=" + priority;
        if (type != -1) url += "&type=" + type;
        if (channel != -1) url += "&create_reason=" + channel;
        if (selectedContact != null) url += "&contact=" + selectedContact.getId();
        // The agent filter is sent by user id, while contact and company are sent by their own
        // ids.
        if (selectedAgent != null) url += "&assignee=" + selectedAgent.getUserId();
        if (selectedCompany != null) url += "&company=" + selectedCompany.getId();
        if (serial != null && !serial.isEmpty()) url += "&serial=" + serial;
        if (ticketRoles != null && ticketRoles.size() > 0) {
            for (int role : ticketRoles) {
                url += "&ticket_role[]=" + role;
            }
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> onTicketsResponse(response), error -> onTicketsError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The token is read on every request, and an empty string is sent if none is
                // stored.
                params.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TicketListFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", ""));
                return params;
            }
        };
        RequestQueues.sharedQueue(getActivity()).add(request);
    }

    private void onTicketsResponse(JSONObject response) {
        // Nothing below runs, and no view is touched, while g() is null.
        if (getActivity() == null) {
            return;
        }
        isLoading = false;
        refreshLayout.setRefreshing(false);
        loadingProgress.setVisibility(View.GONE);
        loadingTicketsProgress.setVisibility(View.GONE);
        try {
            // Only "r" == 0 is treated as success. Any other value shows the server's "msg" as a
            // toast and leaves the list as it is.
            if (response.getInt("r") == 0) {
                JSONObject data = response.getJSONObject("data");
                JSONArray ticketJsonArray = data.getJSONArray("rows");
                int totalPages = data.getInt("totalPages");
                // With totalPages 3, loading page 3 marks the end. A result with totalPages 0 also
                // marks it on page 1.
                if (page >= totalPages) {
                    reachedLastPage = true;
                }
                for (int i = 0; i < ticketJsonArray.length(); i++) {
                    JSONObject ticketJsonObject = ticketJsonArray.getJSONObject(i);
                    Ticket ticket = new Ticket();
                    ticket.setId(ticketJsonObject.optString("id", ""));
                    ticket.setSerial(ticketJsonObject.optInt("serial", 0));
                    ticket.setSubject(ticketJsonObject.optString("subject", ""));
                    ticket.setCreator(ticketJsonObject.optString("creator", ""));
                    ticket.setCreateReason(ticketJsonObject.optInt("create_reason", 0));
                    ticket.setContact(ticketJsonObject.optString("contact", ""));
                    ticket.setContactName(ticketJsonObject.optString("contact_name", ""));
                    ticket.setCompany(ticketJsonObject.optString("company", ""));
                    ticket.setCompanyName(ticketJsonObject.optString("company_name", ""));
                    ticket.setAssignee(ticketJsonObject.optString("assignee", ""));
                    ticket.setAssigneeGroup(ticketJsonObject.optString("assigneeGroup", ""));
                    ticket.setAssigneeName(ticketJsonObject.optString("assignee_name", ""));
                    ticket.setPriority(ticketJsonObject.optInt("priority", 0));
                    ticket.setStatus(ticketJsonObject.optInt("status", 0));
                    ticket.setType(ticketJsonObject.optInt("type", 0));
                    // "created" is converted from seconds to milliseconds, e.g. 1700000000 becomes
                    // 1700000000000. "updated" is stored unchanged.
                    ticket.setCreated(ticketJsonObject.optLong("created", 0) * 1000);
                    ticket.setUpdated(ticketJsonObject.optLong("updated", 0));
                    ticket.setTicketRole(ticketJsonObject.optInt("ticket_role", 0));
                    // Unlike the opt* reads above, this throws when "ccs" is absent. The catch
                    // below then ends parsing for the rest of the response.
                    JSONArray ccsJsonArray = ticketJsonObject.getJSONArray("ccs");
                    // An empty ccs array leaves the ticket's ccs unset rather than setting an
                    // empty list.
                    if (ccsJsonArray.length() > 0) {
                        List<String> ccs = new ArrayList<>();
                        for (int j = 0; j < ccsJsonArray.length(); j++) {
                            JSONObject ccJsonObject = ccsJsonArray.getJSONObject(j);
                            ccs.add(ccJsonObject.optString("account", ""));
                        }
                        ticket.setCcs(ccs);
                    }

                    Map<String, String> metadata = new HashMap<>();
                    // Tickets created from Facebook carry the contact's avatar and Facebook id
                    if (ticket.getChannelType() == 9) {
                        JSONObject graphObject = ticketJsonObject.optJSONObject("graph");
                        ticket.setAvatar(graphObject.optJSONObject("contact").optString("avatar"));
                        ticket.setFacebookId(graphObject.optJSONObject("facebook").optString("id"));
                    }
                    if (ticketJsonObject.has("haravan-call-rating")) {
                        String rating = ticketJsonObject.optString("haravan-call-rating", "");
                        // Metadata is attached only when the rating is non-empty. Otherwise the
                        // ticket has no metadata at all.
                        if (!TextUtils.isEmpty(rating)) {
                            metadata.put("haravan-call-rating", rating);
                            ticket.setMetadata(metadata);
                        }
                    }
                    tickets.add(ticket);
                }

                // Page 1 gets a new adapter that carries the click listener. Later pages were
                // appended to the same list, so they only need a refresh.
                if (page == 1) {
                    adapter = new TicketAdapter(getActivity(), tickets, (view, position, longClick) -> openTicketDetail(view, position, longClick));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                ChatUtils.showLongToast(getActivity(), response.optString("msg"));
            }
            // The empty-state text is updated after both successful and rejected responses.
            if (tickets.size() == 0) {
                noTicketsText.setVisibility(View.VISIBLE);
            } else {
                noTicketsText.setVisibility(View.GONE);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    private void onTicketsError(VolleyError error) {
        refreshLayout.setRefreshing(false);
        // Clearing isLoading, and stepping back from a failed next page, lets the next scroll to
        // the end try that page again.
        isLoading = false;
        if (page > 1) page--;
        loadingProgress.setVisibility(View.GONE);
        loadingTicketsProgress.setVisibility(View.GONE);
        if (tickets.size() == 0) {
            noTicketsText.setVisibility(View.VISIBLE);
        } else {
            noTicketsText.setVisibility(View.GONE);
        }
    }

    private void reloadTickets() {
        // Pull-to-refresh restarts from page 1 but keeps the current filters.
        userScrolled = false;
        reachedLastPage = false;
        page = 1;
        noTicketsText.setVisibility(View.GONE);
        loadTickets();
    }

    private void openTicketDetail(View view, int position, boolean isLongClick) {
        // The position indexes the same list the adapter shows. The result comes back under
        // request code 1.
        Ticket ticket = tickets.get(position);
        Intent ticketDetailIntent = new Intent(getActivity(), TicketDetailActivity.class);
        ticketDetailIntent.putExtra("ticket", ticket);
        startActivityForResult(ticketDetailIntent, 1);
    }
}
