/*
 * Shows three contact lists in sub-tabs and switches which one is visible: customers and agents
 * fetched page by page from the server, and contacts read from the device. onCreateView sets up
 * each RecyclerView with its pull-to-refresh and scroll listeners, then starts the first loads.
 * The load methods queue Volley requests, and their handlers parse the replies into Contact
 * objects appended to the static lists the adapters show. Per-list page counters, last-page flags,
 * touch flags and loading flags gate the infinite scroll. The static contactType records the
 * chosen tab for scrolling, the empty text and the detail screen.
 */
package app.search;

import app.helpers.AppState;
import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;
import app.client.ChatClient;
import app.adapter.ContactAdapter;
import app.permission.PermissionHelper;
import model.Contact;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;
import com.milatro.softphone.activity.AddContactActivity;
import com.milatro.softphone.activity.ContactDetailActivity;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection overlay fields container, statusText and progressBar come from
 * ConnectionStateFragment and are bound at the start of onCreateView.
 */
public class ContactsFragment extends ConnectionStateFragment implements View.OnClickListener {

    private RecyclerView customersList;
    private SwipeRefreshLayout customersRefresh;
    private RecyclerView agentsList;
    private SwipeRefreshLayout agentsRefresh;
    private RecyclerView devicesList;
    private SwipeRefreshLayout devicesRefresh;
    private TextView emptyText;
    private ProgressBar progressBar2;

    private ContactAdapter customersAdapter;
    private ContactAdapter agentsAdapter;
    private ContactAdapter devicesAdapter;
    /**
     * Static, so the lists outlive the view and are shared by every instance of this fragment; the
     * adapters are built from these same lists and are notified or replaced after the lists
     * change.
     */
    public static List<Contact> customers = new ArrayList<>();
    public static List<Contact> agents = new ArrayList<>();
    public static List<Contact> deviceContacts = new ArrayList<>();
    private View customerNav;
    private View agentNav;
    private View deviceNav;
    private TextView customerTab;
    private TextView agentTab;
    private TextView deviceTab;
    /**
     * Read by scrollListToTop, the empty-text checks in the response handlers and the detail
     * intents; it is set by the tab clicks in onClick.
     */
    public static int contactType = 2; // 2: customer, 3: agent, 4: device contact

    /**
     * Next page to request for each server list, starting at 1; a load with page 1 clears the list
     * before fetching.
     */
    private int agentsPage = 1;
    private int customersPage = 1;
    /**
     * Set once the fetched page reaches the server's totalPages, which stops scroll loading until
     * a refresh or a new view resets it.
     */
    private boolean agentsLastPage = false;
    private boolean customersLastPage = false;
    private ImageButton addContactButton;
    private BroadcastReceiver contactReceiver;
    private View deviceTabView;
    /**
     * Set by the customers list's touch listener, as agentsScrolled is by the agents list's. A
     * list loads more on scroll only after it has been touched, so an onScrolled call that comes
     * from layout alone does not fetch a page.
     */
    private boolean agentsTouched = false;
    /**
     * True while a page request for that list is in flight, so reaching the bottom again does not
     * queue a second request; the response and error handlers clear it.
     */
    private boolean customersLoading = false;
    private boolean agentsScrolled = false;
    private boolean agentsLoading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        // A new view shows the Customers sub-tab, whatever tab an earlier view left here.
        contactType = 2;
        // Inherited overlay views; the overlay is hidden at once when the shared client already
        // reports a connection.
        this.container = rootView.findViewById(R.id.v_connecting);
        statusText = rootView.findViewById(R.id.tv_no_connection);
        progressBar = rootView.findViewById(R.id.pr_loading);
        progressBar2 = rootView.findViewById(R.id.prLoading);
        ChatClient configStore = AppState.configStore;
        if (configStore != null && configStore.isConnected()) {
            this.container.setVisibility(View.GONE);
        }
        emptyText = rootView.findViewById(R.id.tv_no_contact);

        customersList = rootView.findViewById(R.id.lv_customers);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(getActivity());
        customersList.setLayoutManager(layoutManager3);
        customersList.setHasFixedSize(true);
        customersList.setOnTouchListener((view, motionEvent) -> onCustomersTouch(view, motionEvent));
        customersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false only at the bottom of the list. Example: on page
                // 2 of 5, not loading and already touched, this shows the footer spinner, moves to
                // page 3 and fetches it.
                if (!recyclerView.canScrollVertically(1) && !customersLoading) {
                    if (!customersLastPage && agentsTouched) {
                        customersLoading = true;
                        progressBar2.setVisibility(View.VISIBLE);
                        customersPage++;
                        loadCustomers();
                    }
                }
            }
        });
        // Starts without a click listener; handleCustomersResponse swaps in an adapter with one
        // when page 1 arrives. It must exist before loadCustomers below, which notifies it when
        // clearing the list.
        customersAdapter = new ContactAdapter(getActivity(), customers, null);
        customersList.setAdapter(customersAdapter);

        customersRefresh = rootView.findViewById(R.id.customerPullToRefresh);
        // A pull restarts the customers list from page 1.
        customersRefresh.setOnRefreshListener(() -> refreshCustomers());

        agentsList = rootView.findViewById(R.id.lv_agents);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(getActivity());
        agentsList.setLayoutManager(layoutManager1);
        agentsList.setHasFixedSize(true);

        agentsRefresh = rootView.findViewById(R.id.agentPullToRefresh);
        agentsRefresh.setOnRefreshListener(() -> refreshAgents());

        agentsList.setOnTouchListener((view, motionEvent) -> onAgentsTouch(view, motionEvent));
        agentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollVertically(1) && !agentsLoading) {
                    if (!agentsLastPage && agentsScrolled) {
                        agentsLoading = true;
                        progressBar2.setVisibility(View.VISIBLE);
                        agentsPage++;
                        loadAgents();
                    }
                }
            }
        });
        // Also has no click listener until the first agents page replaces it.
        agentsAdapter = new ContactAdapter(getActivity(), agents, null);
        agentsList.setAdapter(agentsAdapter);

        devicesList = rootView.findViewById(R.id.lv_devices);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity());
        devicesList.setLayoutManager(layoutManager2);
        devicesList.setHasFixedSize(true);

        devicesRefresh = rootView.findViewById(R.id.devicePullToRefresh);
        devicesRefresh.setOnRefreshListener(() -> refreshDevices());
        // The device adapter gets its click listener now, because device loads only notify it and
        // never replace it.
        devicesAdapter = new ContactAdapter(getActivity(), deviceContacts, (view, position, isLongClick) -> onDeviceItemClick(view, position, isLongClick));
        devicesList.setAdapter(devicesAdapter);

        rootView.findViewById(R.id.v_agents).setOnClickListener(this);
        rootView.findViewById(R.id.v_customer).setOnClickListener(this);
        // Kept in a field so that the preference check below and handlePortalInfo can hide or show
        // the device tab later.
        deviceTabView = rootView.findViewById(R.id.v_device);
        deviceTabView.setOnClickListener(this);

        customerNav = rootView.findViewById(R.id.v_customer_nav);
        agentNav = rootView.findViewById(R.id.v_agents_nav);
        deviceNav = rootView.findViewById(R.id.v_device_nav);

        customerTab = rootView.findViewById(R.id.tv_customer);
        agentTab = rootView.findViewById(R.id.tv_agent);
        deviceTab = rootView.findViewById(R.id.tv_device);

        addContactButton = rootView.findViewById(R.id.btn_add_contact);
        addContactButton.setOnClickListener(this);
        registerContactReceiver();
        // The counters belong to this view while the lists are static, so paging restarts here and
        // each first load clears its list.
        customersPage = 1;
        customersLastPage = false;
        agentsPage = 1;
        agentsLastPage = false;
        loadCustomers();
        loadAgents();

        // Device contacts load now only when the tab is enabled and READ_CONTACTS is already
        // granted; otherwise they load when the device tab is opened or refreshed, after asking
        // for permission.
        if (PrefsHelper.getInstance(getActivity()).getBoolean("com.milatro.softphone.show_device_contacts", true)) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                loadDeviceContacts();
            }
        } else {
            // With the preference off, the tab and its list stay hidden unless handlePortalInfo
            // turns the tab back on.
            deviceTabView.setVisibility(View.GONE);
            devicesRefresh.setVisibility(View.GONE);
        }
        // The server's setting can hide or show the device tab and is stored for the next
        // onCreateView.
        loadPortalInfo();

        return rootView;
    }

    /**
     * Scrolls whichever list contactType selects; the null checks cover a call made before
     * onCreateView has bound the lists.
     */
    public void scrollListToTop() {
        if (contactType == 2) {
            if (customersList == null) {
                return;
            }
            customersList.smoothScrollToPosition(0);
        } else if (contactType == 3) {
            if (agentsList == null) {
                return;
            }
            agentsList.smoothScrollToPosition(0);
        } else if (contactType == 4) {
            if (devicesList == null) {
                return;
            }
            devicesList.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 4 is the same request code that onClick and refreshDevices pass to requestPermissions.
        if (requestCode == 4) {
            // granted only when every requested permission was granted
            boolean isGranted = false;
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0) {
                isGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }
                }
            }
            if (isGranted) {
                loadDeviceContacts();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each tab case shows one refresh layout and its underline, makes its own label white and
        // dims the other two, sets contactType, then shows the empty text if that list has no
        // rows.
        switch (view.getId()) {
            case R.id.btn_add_contact:
                Intent intent = new Intent(getActivity(), AddContactActivity.class);
                startActivity(intent);
                break;
            case R.id.v_customer:
                // The add-contact button is shown only on the customers tab.
                addContactButton.setVisibility(View.VISIBLE);
                contactType = 2;
                agentsRefresh.setVisibility(View.GONE);
                customersRefresh.setVisibility(View.VISIBLE);
                devicesRefresh.setVisibility(View.GONE);
                agentNav.setVisibility(View.INVISIBLE);
                customerNav.setVisibility(View.VISIBLE);
                deviceNav.setVisibility(View.INVISIBLE);
                customerTab.setTextColor(Color.WHITE);
                agentTab.setTextColor(Color.parseColor("#55ffffff"));
                deviceTab.setTextColor(Color.parseColor("#55ffffff"));
                if (customers.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.no_customers);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                break;
            case R.id.v_agents:
                addContactButton.setVisibility(View.GONE);
                contactType = 3;
                agentsRefresh.setVisibility(View.VISIBLE);
                customersRefresh.setVisibility(View.GONE);
                devicesRefresh.setVisibility(View.GONE);
                customerNav.setVisibility(View.INVISIBLE);
                deviceNav.setVisibility(View.INVISIBLE);
                agentNav.setVisibility(View.VISIBLE);
                agentTab.setTextColor(Color.WHITE);
                customerTab.setTextColor(Color.parseColor("#55ffffff"));
                deviceTab.setTextColor(Color.parseColor("#55ffffff"));

                if (agents.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.no_agents);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                break;
            case R.id.v_device:
                addContactButton.setVisibility(View.GONE);
                contactType = 4;
                agentsRefresh.setVisibility(View.GONE);
                customersRefresh.setVisibility(View.GONE);
                devicesRefresh.setVisibility(View.VISIBLE);
                agentNav.setVisibility(View.INVISIBLE);
                customerNav.setVisibility(View.INVISIBLE);
                deviceNav.setVisibility(View.VISIBLE);
                customerTab.setTextColor(Color.parseColor("#55ffffff"));
                agentTab.setTextColor(Color.parseColor("#55ffffff"));
                deviceTab.setTextColor(Color.WHITE);
                // The device list is loaded again below, which updates the empty text once it
                // finishes.
                if (deviceContacts == null || deviceContacts.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.no_device_contact);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                // On Marshmallow and later, without contact permission, loading waits for
                // onRequestPermissionsResult; earlier versions grant permissions at install, so
                // the load runs at once.
                if (ChatUtils.hasMarshmallow() && !PermissionHelper.hasContactPermissions(getActivity())) {
                    requestPermissions(PermissionHelper.CONTACT_PERMISSIONS, 4);
                } else {
                    loadDeviceContacts();
                }
                break;
            default:
                break;
        }
    }

    private void onCustomerItemClick(View view, int position, boolean isLongClick) {
        Contact contact = customersAdapter.getContact(position);
        // type -1 marks a date header row
        if (contact.getType() != -1) {
            Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
            intent.putExtra("contact", contact);
            // contactType is the selected tab at tap time, 2 for this list, sent along with the
            // contact to the detail screen.
            intent.putExtra("contact_type", contactType);
            getActivity().startActivity(intent);
        }
    }

    private void onAgentItemClick(View view, int position, boolean isLongClick) {
        Contact contact = agentsAdapter.getContact(position);
        if (contact.getType() != -1) {
            Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
            intent.putExtra("contact", contact);
            intent.putExtra("contact_type", contactType);
            getActivity().startActivity(intent);
        }
    }

    private void onDeviceItemClick(View view, int position, boolean isLongClick) {
        // Same flow as the customer and agent handlers, but for the device list, whose adapter has
        // this listener from the start.
        Contact contact = devicesAdapter.getContact(position);
        if (contact.getType() != -1) {
            Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
            intent.putExtra("contact", contact);
            intent.putExtra("contact_type", contactType);
            getActivity().startActivity(intent);
        }
    }

    private void registerContactReceiver() {
        // Applies an edited customer to its matching row by id, copying the name, company id and
        // name, and job title. Header rows are skipped before the id check, and only the first
        // match is updated before the adapter is notified.
        contactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (customers.size() > 0) {
                    // The cast expects the broadcast to carry a Contact under the key contact.
                    Contact receiveContact = (Contact) intent.getSerializableExtra("contact");
                    for (int i = 0; i < customers.size(); i++) {
                        Contact contact = customers.get(i);
                        if (contact.getType() != -1) {
                            if (contact.getId().equals(receiveContact.getId())) {
                                contact.setName(receiveContact.getName());
                                contact.setCompanyId(receiveContact.getCompanyId());
                                contact.setCompanyName(receiveContact.getCompanyName());
                                contact.setJobTitle(receiveContact.getJobTitle());
                                customersAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        };
        // Paired with the unregister in onDestroyView; each onCreateView registers a new receiver
        // on the UPDATE_CONTACT action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactReceiver, new IntentFilter(BroadcastAction.UPDATE_CONTACT.getAction()));
    }

    @Override
    public void onDestroyView() {
        // Clearing the field after unregistering means a repeated call does nothing.
        if (contactReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactReceiver);
            contactReceiver = null;
        }
        super.onDestroyView();
    }

    private void refreshDevices() {
        if (ChatUtils.hasMarshmallow()) {
            if (PermissionHelper.hasContactPermissions(getActivity())) {
                loadDeviceContacts();
            } else {
                requestPermissions(PermissionHelper.CONTACT_PERMISSIONS, 4);
            }
        } else {
            loadDeviceContacts();
        }
        // The device load runs synchronously here, so the spinner is stopped at once, also when
        // only a permission request was made.
        devicesRefresh.setRefreshing(false);
    }

    private boolean onAgentsTouch(View view, MotionEvent motionEvent) {
        agentsScrolled = true;
        // Returning false leaves the event to the RecyclerView, so scrolling still works.
        return false;
    }

    private void refreshAgents() {
        // Marked as loading before the request, so the scroll listener cannot add a page while the
        // list is rebuilt from page 1.
        agentsLoading = true;
        agentsLastPage = false;
        agentsPage = 1;
        emptyText.setVisibility(View.GONE);
        loadAgents();
    }

    private boolean onCustomersTouch(View view, MotionEvent motionEvent) {
        agentsTouched = true;
        return false;
    }

    private void refreshCustomers() {
        customersLoading = true;
        // Unlike refreshAgents, the customers list is emptied straight away by loadCustomers on
        // page 1.
        customersPage = 1;
        customersLastPage = false;
        emptyText.setVisibility(View.GONE);
        loadCustomers();
    }

    private void loadAgents() {
        if (agentsPage == 1) {
            // Page 1 starts the list over; later pages append to it.
            agents.clear();
        }
        String pccDomain = PrefsHelper.getInstance(getContext())
                .getString("com.milatro.softphone.url", "https://api.contacts.example");
        // Agents come through the /v1/pccconfig endpoint: the POSTed JSON body names the real path
        // and method, and the reply nests the result under resFromPccApi. Example: agentsPage 3
        // sends the uri v1/agent?limit=20&page=3 with method GET.
        String url = pccDomain + "/v1/pccconfig";
        Map<String, String> map = new HashMap<>();
        map.put("uri", "v1/agent?limit=20&page=" + agentsPage);
        map.put("method", "GET");
        JSONObject json = new JSONObject(map);
        RequestQueue queue = RequestQueues.sharedQueue(getActivity());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, response -> handleAgentsResponse(response), error -> onAgentsError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The auth token is read from preferences when Volley builds the request headers,
                // or is empty if none is stored.
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };
        queue.add(request);
    }

    private void onAgentsError(VolleyError error) {
        // Clears the flags set before the request, so pull-to-refresh and the scroll listener can
        // try again.
        agentsRefresh.setRefreshing(false);
        agentsLoading = false;
    }

    private void handleAgentsResponse(JSONObject json) {
        // Replies arrive later on the main thread; if the fragment is detached there is no
        // activity, and the views are left alone.
        if (getActivity() == null) {
            return;
        }
        agentsLoading = false;
        agentsRefresh.setRefreshing(false);
        progressBar2.setVisibility(View.GONE);
        try {
            int r = json.getInt("r");
            if (r == 0) {
                JSONObject resFromPccApi = json.getJSONObject("resFromPccApi");
                JSONObject data = resFromPccApi.getJSONObject("data");
                JSONArray agentArray = data.getJSONArray("agents");
                int totalPages = data.getInt("totalPages");
                // Example: totalPages 3 with agentsPage 3 marks the last page; an empty result
                // with totalPages 0 marks it on page 1.
                if (agentsPage >= totalPages) {
                    agentsLastPage = true;
                }
                for (int i = 0; i < agentArray.length(); i++) {
                    JSONObject jsonObject = agentArray.getJSONObject(i);
                    // The stored account id is compared with each agent's user id field.
                    String accountId = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.account_id", "");
                    String agentUserId = jsonObject.getString("milatro_user_id");
                    // skip the signed-in user
                    if (!agentUserId.equals(accountId)) {
                        Contact contact = new Contact();
                        contact.setId(jsonObject.getString("id"));
                        contact.setName(jsonObject.getString("name"));
                        contact.setPhone(jsonObject.getString("phone_number"));
                        contact.setSipExtension(jsonObject.getString("sip_phone_extension"));
                        contact.setUserId(jsonObject.getString("milatro_user_id"));
                        String email = jsonObject.optString("email");
                        contact.setEmail(email);
                        // Type 1 marks a real agent row, as opposed to -1 header rows.
                        contact.setType(1);
                        // An agent (source 1): the detail screen offers the app call and video.
                        contact.setSource(1);
                        agents.add(contact);
                    }
                }
                // Headers are added over the whole list, including the rows from earlier pages.
                ChatUtils.addAlphabetHeaders(agents);
                // Page 1 installs an adapter with the click handler; later pages only notify the
                // current one.
                if (agentsPage == 1) {
                    agentsAdapter = new ContactAdapter(getActivity(), agents, (view, position, isLongClick) -> onAgentItemClick(view, position, isLongClick));
                    agentsList.setAdapter(agentsAdapter);
                } else {
                    agentsAdapter.notifyDataSetChanged();
                }
                // The empty text is changed only while the agents tab is showing, so another tab's
                // message is kept.
                if (contactType == 3) {
                    if (agents.size() > 0) {
                        emptyText.setVisibility(View.GONE);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.no_agents);
                    }
                }
            } else {
                // A non-zero r shows the server's msg as a long toast, and the list is left
                // unchanged.
                String msg = json.optString("msg");
                ChatUtils.showLongToast(getActivity(), msg);
            }
        } catch (JSONException e) {
            // On a parse error the loading flags and spinners have already been reset above.
            e.printStackTrace();
        }
    }

    private void loadCustomers() {
        if (customersPage == 1) {
            // Notifying here empties the visible list at once while page 1 is fetched.
            customers.clear();
            customersAdapter.notifyDataSetChanged();
        }
        String localDomain = PrefsHelper.getInstance(getContext())
                .getString("com.milatro.softphone.url", "https://api.contacts.example");
        // Example: customersPage 2 gives
        // /v1/contact?page=2&limit=20&sort_by=created&sort_order=desc. Newest-first order keeps
        // each day's contacts together for addDateHeaders.
        String url = localDomain + "/v1/contact?page=" + customersPage + "&limit=20" + "&sort_by=created&sort_order=desc";
        RequestQueue queue = RequestQueues.sharedQueue(getActivity());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> handleCustomersResponse(response), error -> onCustomersError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };
        queue.add(request);
    }

    private void onCustomersError(VolleyError error) {
        customersRefresh.setRefreshing(false);
        customersLoading = false;
        progressBar2.setVisibility(View.GONE);
        // A failed later page steps the counter back, so the next bottom scroll asks for the same
        // page again. Example: page 3 fails, customersPage goes back to 2, and the next scroll
        // moves it to 3 again.
        if (customersPage > 1) {
            customersPage--;
        }
    }

    private void handleCustomersResponse(JSONObject json) {
        if (getActivity() == null) {
            return;
        }
        // The flags and spinners are reset before parsing, so they are cleared even if the JSON
        // turns out to be malformed.
        customersLoading = false;
        customersRefresh.setRefreshing(false);
        progressBar2.setVisibility(View.GONE);
        try {
            int r = json.getInt("r");
            if (r == 0) {
                JSONObject data = json.getJSONObject("data");
                JSONArray rows = data.getJSONArray("rows");
                int totalPages = data.getInt("totalPages");
                // Example: totalPages 4 with customersPage 4 stops further scroll loads.
                if (customersPage >= totalPages) {
                    customersLastPage = true;
                }
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject customerObj = rows.getJSONObject(i);
                    Contact contact = new Contact();
                    // Type 2 marks a customer row; only -1 rows are treated as date headers.
                    contact.setType(2);
                    // A server contact (source 2): the detail screen shows its custom fields.
                    contact.setSource(2);
                    contact.setId(customerObj.getString("id"));
                    // The name may be missing and defaults to empty. The getString and getInt
                    // fields must be present, or a JSONException ends the loop and keeps only the
                    // rows already added.
                    contact.setName(customerObj.optString("name", ""));
                    contact.setAvatar(customerObj.getString("avatar"));
                    contact.setContactType(customerObj.getInt("contact_type"));
                    contact.setJobTitle(customerObj.getString("job_title"));
                    contact.setCompanyName(customerObj.getString("company_name"));
                    // created arrives in seconds; multiplying by 1000 gives the milliseconds Date
                    // expects, so 90 becomes 90000.
                    contact.setCreated(customerObj.getLong("created") * 1000);
                    contact.setAccountManagerId(customerObj.getString("account_manager"));
                    contact.setAccountManagerName(customerObj.getString("account_manager_name"));
                    // Only the first phone and first email are kept, each with its field value id.
                    JSONArray jsonArrayPhones = customerObj.optJSONArray("phones");
                    if (jsonArrayPhones != null && jsonArrayPhones.length() > 0) {
                        JSONObject phoneObj = jsonArrayPhones.getJSONObject(0);
                        contact.setPhoneFieldId(phoneObj.getString("fieldvalue_id"));
                        contact.setPhone(phoneObj.getString("value"));
                    }
                    JSONArray jsonArrayEmails = customerObj.optJSONArray("emails");
                    if (jsonArrayEmails != null && jsonArrayEmails.length() > 0) {
                        JSONObject emailObj = jsonArrayEmails.getJSONObject(0);
                        contact.setEmailFieldId(emailObj.getString("fieldvalue_id"));
                        contact.setEmail(emailObj.getString("value"));
                    }
                    customers.add(contact);
                }
                // Runs over the whole list after every page; existing headers are skipped there.
                addDateHeaders();
                // Page 1 installs an adapter wired to onCustomerItemClick; later pages only
                // notify.
                if (customersPage == 1) {
                    customersAdapter = new ContactAdapter(getActivity(), customers, (view, position, isLongClick) -> onCustomerItemClick(view, position, isLongClick));
                    customersList.setAdapter(customersAdapter);
                } else {
                    customersAdapter.notifyDataSetChanged();
                }
                if (contactType == 2) {
                    if (customers.size() > 0) {
                        emptyText.setVisibility(View.GONE);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.no_customers);
                    }
                }
            } else {
                String msg = json.optString("msg");
                ChatUtils.showLongToast(getActivity(), msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Inserts a date header row wherever two neighbouring contacts were created on different days.
    private void addDateHeaders() {
        // With no rows there is nothing to label, and customers.get(0) below would fail.
        if (customers.size() == 0) {
            return;
        }
        // Walks from the end so that an insert at i shifts only rows already visited. Example:
        // rows created on days D, D and D-1 at 0 to 2: i=2 puts a D-1 header before the last row,
        // i=1 finds the same day, and the block below adds a D header at 0, giving header, D, D,
        // header, D-1.
        for (int i = customers.size() - 1; i > 0; i--) {
            Contact currentContact = customers.get(i);
            Contact previousContact = customers.get(i - 1);

            // Header rows from an earlier page are skipped, so later reruns add headers only at
            // new day boundaries.
            if (currentContact.getType() == -1 || previousContact.getType() == -1) {
                continue;
            }

            Date currentDate = new Date(currentContact.getCreated());
            Date previousDate = new Date(previousContact.getCreated());
            long daysBetween = ChatUtils.daysBetween(currentDate, previousDate);
            if (daysBetween >= 1) {
                Contact dateContact = new Contact();
                dateContact.setType(-1);
                // The header takes the time of the row after it, labelling the group it opens.
                dateContact.setCreated(currentContact.getCreated());
                String date = formatContactDate(dateContact);
                dateContact.setName(date);
                customers.add(i, dateContact);
            }
        }

        // The first row gets a header unless it already is one, as it is after the first page.
        Contact firstContact = customers.get(0);
        if (firstContact.getType() != -1) {
            Contact dateContact = new Contact();
            dateContact.setType(-1);
            dateContact.setCreated(customers.get(0).getCreated());
            String date = formatContactDate(dateContact);
            dateContact.setName(date);
            customers.add(0, dateContact);
        }
    }

    private String formatContactDate(Contact dateContact) {
        // Both patterns use the default locale: the shorter one for dates in the current year, the
        // other with the year added.
        SimpleDateFormat formatA = new SimpleDateFormat("dd MMM");
        SimpleDateFormat formatB = new SimpleDateFormat("dd MMM, yyyy");

        Date contactDate = new Date(dateContact.getCreated());
        Date currentDate = new Date(System.currentTimeMillis());
        long daysBetween = ChatUtils.daysBetween(contactDate, currentDate);
        String date = "";
        // 0 gives today and 1 gives yesterday; more than 1 gives a formatted date; any other value
        // leaves the empty string.
        if (daysBetween == 0) {
            date = getString(R.string.today);
        } else if (daysBetween == 1) {
            date = getString(R.string.yesterday);
        } else if (daysBetween > 1) {
            if (ChatUtils.isThisYear(dateContact.getCreated())) {
                date = formatA.format(contactDate);
            } else {
                date = formatB.format(contactDate);
            }
        }
        return date;
    }

    private void loadDeviceContacts() {
        // Reads the device address book synchronously through ChatUtils and refills the static
        // list in place, so devicesAdapter, built on that list, picks up the new rows when
        // notified.
        List<Contact> phoneContacts = ChatUtils.loadPhoneContacts(getContext());
        deviceContacts.clear();
        deviceContacts.addAll(phoneContacts);
        ChatUtils.addAlphabetHeaders(deviceContacts);
        if (deviceContacts.size() > 0) {
            // The empty text changes only while the device tab is showing.
            if (contactType == 4) {
                emptyText.setVisibility(View.GONE);
            }
            devicesAdapter.notifyDataSetChanged();
        } else {
            if (contactType == 4) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.no_device_contact);
            }
        }
    }

    /**
     * Fetches the portal settings once per view; only the phone-book flag is used.
     */
    private void loadPortalInfo() {
        String localDomain = PrefsHelper.getInstance(getContext())
                .getString("com.milatro.softphone.url", "https://api.contacts.example");
        String url = localDomain + "/v1/portal/info";
        RequestQueue queue = RequestQueues.sharedQueue(getActivity());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> handlePortalInfo(response), error -> onPortalInfoError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };
        queue.add(request);
    }

    /**
     * Errors are ignored, and the device tab keeps whatever the stored preference set.
     */
    private static void onPortalInfoError(VolleyError error) {
    }

    private void handlePortalInfo(JSONObject json) {
        try {
            if (getActivity() == null) {
                return;
            }
            int r = json.getInt("r");
            if (r == 0) {
                JSONObject portalInfo = json.getJSONObject("portalInfo");
                // show_phone_book 0 stores false and hides the tab and its list; any other value
                // stores true and shows the tab, while the list itself appears when the tab is
                // chosen.
                int show_phone_book = portalInfo.getInt("show_phone_book");
                if (show_phone_book == 0) {
                    PrefsHelper.getInstance(getActivity()).putBoolean("com.milatro.softphone.show_device_contacts", false);
                    deviceTabView.setVisibility(View.GONE);
                    devicesRefresh.setVisibility(View.GONE);
                } else {
                    PrefsHelper.getInstance(getActivity()).putBoolean("com.milatro.softphone.show_device_contacts", true);
                    deviceTabView.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
