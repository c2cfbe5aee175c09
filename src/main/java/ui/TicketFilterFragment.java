/*
 * Runs a ticket filter screen. Fields hold the chosen values, rows show them, and the done button
 * sends them as extras of a local UPDATE_TICKETS broadcast before hiding the screen. onCreate
 * seeds the fields from arguments. onCreateView binds the views, starts loading saved quick
 * filters from the server and paints the rows. Each edit path (built-in quick filter taps,
 * server-loaded filter rows, option dialogs, search fragments for contact, agent and company, and
 * the reset row) writes a field and then calls updateFilterViews, which repaints every row from
 * the fields; getInstance, hideFilter and clearInstance share one static instance.
 */
package ui;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.search.FilterOptionsDialog;
import app.search.SearchFragment;

import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import model.Company;
import model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves as the listener for every bound row and button and dispatches by view id;
 * server-loaded rows get their own lambdas instead.
 */
public class TicketFilterFragment extends Fragment implements View.OnClickListener {
    /**
     * Process-wide; getInstance creates it, hideFilter may fill it by looking up the fragment
     * tagged FILTER, and clearInstance resets it.
     */
    private static TicketFilterFragment instance;
    /**
     * Empty selects the built-in all filter and highlights tvAll; other values are the built-in
     * keys set in onClick or ids loaded from the server.
     */
    private String quickFilterId = "";
    private int ratingContact;
    /**
     * The reset row sets -1, which updateFilterViews shows with the all label.
     */
    private int status;
    /**
     * Unlike status, type and channel, the all value here is 0, both in the label switch and in
     * the reset row.
     */
    private int priority;
    private int type;
    private int channel;
    private Contact selectedContact;
    private Contact selectedAgent;
    private Company selectedCompany;
    private String serial;

    private ImageButton btnBack;
    private ImageButton btnDone;

    private LinearLayout quickFilterLayout;
    private TextView tvAll;
    private TextView tvUnresolved;
    private TextView tvUnassigned;
    private TextView tvAllUnresolved;
    private TextView tvResolved;

    private RatingBar ratingBar;
    private View contactRow;
    private TextView tvContact;
    private View contactPriorityRow;

    private View statusRow;
    private TextView tvStatus;

    private View priorityRow;
    private TextView tvPriority;

    private View typeRow;
    private TextView tvType;

    private View assignRow;
    private TextView tvAgent;

    private View channelRow;
    private TextView tvChannel;

    private View serialRow;
    private TextView tvSerial;

    private View companyRow;
    private TextView tvCompany;

    private View ticketRoleRow;
    private TextView tvTicketRole;

    private View refreshRow;

    /**
     * Ids of server-loaded filter rows; updateFilterViews finds each row by this id as its view
     * tag to set its highlight.
     */
    private List<String> quickFilterIds = new ArrayList<>();
    /**
     * An empty list shows the all label; applyFilter and showOptionDialog cast it to ArrayList, so
     * any list assigned here must be one.
     */
    private List<Integer> ticketRoles = new ArrayList<>();

    /**
     * Only hides the fragment, so it and its fields stay alive and reopening it shows the last
     * selections.
     */
    private void hideFilter() {
        if (instance == null) {
            instance = (TicketFilterFragment) getParentFragmentManager().findFragmentByTag("FILTER");
        }
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        // Slide animations must be set before hide is queued on the transaction to apply to it.
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        ft.hide(instance).commit();
    }

    /**
     * Receivers read the state under these extra keys, the same keys onCreate reads from its
     * arguments.
     */
    private void applyFilter() {
        Intent intent = new Intent(BroadcastAction.UPDATE_TICKETS.getAction());
        intent.putExtra("quickFilterId", quickFilterId);
        intent.putExtra("ratingContact", ratingContact);
        intent.putExtra("status", status);
        intent.putExtra("priority", priority);

        intent.putExtra("type", type);
        intent.putExtra("channel", channel);
        // putIntegerArrayListExtra takes an ArrayList, hence the cast.
        intent.putIntegerArrayListExtra("ticketRoles", (ArrayList<Integer>) ticketRoles);
        intent.putExtra("selectedContact", selectedContact);
        intent.putExtra("selectedAgent", selectedAgent);
        intent.putExtra("selectedCompany", selectedCompany);
        intent.putExtra("serial", serial);

        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // app's process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        hideFilter();
    }

    /**
     * Lazily creates the shared instance; after clearInstance the next call builds a fresh
     * fragment with no arguments.
     */
    public static TicketFilterFragment getInstance() {
        if (instance == null) {
            instance = new TicketFilterFragment();
        }

        return instance;
    }

    private void loadQuickFilters() {
        // The base URL comes from preferences and falls back to the built-in default when none is
        // stored.
        String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.ticketdesk.example");
        // Asks for at most 15 active ticket filters, newest first.
        String url = baseUrl + "/v1/filter?sort_order=desc&sort_by=created&limit=15&active=1&type=ticket";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> onQuickFiltersLoaded(response),
                error -> onQuickFiltersError(error)) {
            // Overrides getHeaders() to attach the auth header to this single request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the token is read then; an
                // unset token yields an empty header value.
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TicketFilterFragment.this.getContext()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };

        // Volley's default delivery posts both callbacks to the main thread, so they may touch
        // views directly.
        RequestQueues.sharedQueue(getContext()).add(request);
    }

    /**
     * Must run before any updateFilterViews call, which dereferences each of these views without
     * null checks.
     */
    private void bindFilterViews(View view) {
        contactRow = view.findViewById(R.id.v_contact);
        contactRow.setOnClickListener(this);
        contactPriorityRow = view.findViewById(R.id.v_contact_priority);
        contactPriorityRow.setOnClickListener(this);
        companyRow = view.findViewById(R.id.v_company);
        companyRow.setOnClickListener(this);
        statusRow = view.findViewById(R.id.v_status);
        statusRow.setOnClickListener(this);
        priorityRow = view.findViewById(R.id.v_priority);
        priorityRow.setOnClickListener(this);
        typeRow = view.findViewById(R.id.v_type);
        typeRow.setOnClickListener(this);
        assignRow = view.findViewById(R.id.v_assign);
        assignRow.setOnClickListener(this);
        channelRow = view.findViewById(R.id.v_channel);
        channelRow.setOnClickListener(this);
        serialRow = view.findViewById(R.id.v_serial);
        serialRow.setOnClickListener(this);
        ticketRoleRow = view.findViewById(R.id.v_ticket_role);
        ticketRoleRow.setOnClickListener(this);

        ratingBar = view.findViewById(R.id.rb);
        tvContact = view.findViewById(R.id.tv_contact);
        tvCompany = view.findViewById(R.id.tv_company);
        tvStatus = view.findViewById(R.id.tv_status);
        tvPriority = view.findViewById(R.id.tv_priority);
        tvType = view.findViewById(R.id.tv_type);
        tvAgent = view.findViewById(R.id.tv_agent);
        tvChannel = view.findViewById(R.id.tv_channel);
        tvSerial = view.findViewById(R.id.tv_serial);
        tvTicketRole = view.findViewById(R.id.tv_ticket_role);
    }

    /**
     * bindQuickFilterViews also starts the quick filter load.
     */
    private void bindQuickFilterViews(View view) {
        quickFilterLayout = view.findViewById(R.id.v_quick_filter_options);
        tvAll = view.findViewById(R.id.tv_all);
        tvAll.setOnClickListener(this);
        tvUnassigned = view.findViewById(R.id.tv_unassigned);
        tvUnassigned.setOnClickListener(this);
        tvUnresolved = view.findViewById(R.id.tv_unresolved);
        tvUnresolved.setOnClickListener(this);
        tvAllUnresolved = view.findViewById(R.id.tv_all_unresolved);
        tvAllUnresolved.setOnClickListener(this);
        tvResolved = view.findViewById(R.id.tv_resolved);
        tvResolved.setOnClickListener(this);

        // The response is delivered later through a main-thread post, so bindFilterViews, which
        // onCreateView calls right after this returns, has already bound the views its repaint
        // needs.
        loadQuickFilters();
    }

    /**
     * Storing the id makes updateFilterViews highlight that row and clear the built-in ones, whose
     * keys differ from it.
     */
    private void selectQuickFilter(String filterId, View view) {
        quickFilterId = filterId;
        updateFilterViews();
    }

    private void onQuickFiltersLoaded(JSONObject response) {
        try {
            int r = response.getInt("r");
            // 0 means the request succeeded
            if (r == 0) {
                // Each row needs string fields id and name.
                JSONArray jsonArray = response.getJSONObject("data").getJSONArray("rows");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String filterId = jsonArray.getJSONObject(i).getString("id");
                        String filterName = jsonArray.getJSONObject(i).getString("name");

                        View view = getLayoutInflater().inflate(R.layout.extra_quick_filter_row, null);
                        TextView tvFiltername = view.findViewById(R.id.tv);
                        tvFiltername.setText(filterName);
                        // The tag lets updateFilterViews find this row again with findViewWithTag.
                        view.setTag(filterId);
                        view.setOnClickListener(v -> selectQuickFilter(filterId, v));
                        quickFilterLayout.addView(view);
                        quickFilterIds.add(filterId);

                        // Runs once per added row, so when the loop ends every row carries the
                        // right highlight.
                        updateFilterViews();
                    }
                }
            } else {
                // A nonzero r shows the server's msg in a long toast; optString yields an empty
                // string if msg is missing.
                String msg = response.optString("msg");
                ChatUtils.showLongToast(getContext(), msg);
            }
        } catch (JSONException e) {
            // A parse failure ends the loop at that row; rows already added stay in the layout.
            e.printStackTrace();
        }
    }

    private static void onQuickFiltersError(VolleyError error) {
    }

    /**
     * Called from the SearchFragment listener set in onClick.
     */
    private void onContactSelected(Contact contact) {
        selectedContact = contact;
        updateFilterViews();
    }

    private void onCompanySelected(Company company) {
        selectedCompany = company;
        updateFilterViews();
    }

    private void onAgentSelected(Contact contact) {
        selectedAgent = contact;
        updateFilterViews();
    }

    /**
     * Keys match the type strings passed to showOptionDialog; an unknown key changes nothing but
     * still repaints.
     */
    private void onOptionSelected(String key, Object value) {
        switch (key) {
            case "rating":
                // Casting an Object to int unboxes an Integer; a value of another type throws
                // ClassCastException.
                ratingContact = (int) value;
                break;
            case "status":
                status = (int) value;
                break;

            case "priority":
                priority = (int) value;
                break;
            case "type":
                type = (int) value;
                break;

            case "channel":
                channel = (int) value;
                break;
            case "role":
                // The list from the dialog replaces the field as is.
                ticketRoles = (List<Integer>) value;
                break;

            case "serial":
                serial = (String) value;
                break;
        }

        updateFilterViews();
    }

    /**
     * object must match type: an Integer for the numeric types, a String for serial and an
     * ArrayList of Integer for role.
     */
    private void showOptionDialog(String type, Object object) {
        // Dismissing any dialog still under this tag keeps only one options dialog open at a time.
        DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("filterOpstionFragment");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        FilterOptionsDialog optionsDialog = new FilterOptionsDialog();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        // The value goes in under the key value with a Bundle type fitting the option, so the
        // dialog can show the current selection.
        switch (type) {
            case "rating":
            case "status":
            case "priority":
            case "type":
            case "channel":
                bundle.putInt("value", (int) object);
                break;
            case "serial":
                bundle.putString("value", (String) object);
                break;
            case "role":
                bundle.putIntegerArrayList("value", (ArrayList<Integer>) object);
                break;
            default:
                break;
        }
        optionsDialog.setArguments(bundle);
        // The dialog's answer flows back through onOptionSelected, which stores it and repaints.
        optionsDialog.setListener((key, object1) -> {
            onOptionSelected(key, object1);
        });
        // Shown on the activity's fragment manager, not the parent one, with the same tag looked
        // up above.
        optionsDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "filterOpstionFragment");
    }

    /**
     * Rebuilds every label and highlight from the fields, so callers only need to change a field
     * first.
     */
    private void updateFilterViews() {
        // Each quick filter gets the selected color only when its key equals quickFilterId, so at
        // most one built-in row is highlighted.
        tvAll.setBackgroundResource(quickFilterId.isEmpty() ? R.color.filter_selected : R.drawable.bg_white_selector);
        tvUnassigned.setBackgroundResource(quickFilterId.equals("unassignee") ? R.color.filter_selected : R.drawable.bg_white_selector);
        tvUnresolved.setBackgroundResource(quickFilterId.equals("your_unresolved") ? R.color.filter_selected : R.drawable.bg_white_selector);
        tvAllUnresolved.setBackgroundResource(quickFilterId.equals("unresolved") ? R.color.filter_selected : R.drawable.bg_white_selector);
        tvResolved.setBackgroundResource(quickFilterId.equals("recent_resolved") ? R.color.filter_selected : R.drawable.bg_white_selector);

        // Server-loaded rows are restyled the same way; rows not found by tag are skipped.
        if (quickFilterIds.size() > 0) {
            for (String key : quickFilterIds) {
                View view = quickFilterLayout.findViewWithTag(key);
                if (view != null) {
                    view.setBackgroundResource(quickFilterId.equals(key) ? R.color.filter_selected : R.drawable.bg_white_selector);
                }
            }
        }

        // ratingBar shows ratingContact directly as its star count.
        ratingBar.setRating(ratingContact);
        tvContact.setText(selectedContact != null ? selectedContact.getName() : "");
        tvCompany.setText(selectedCompany != null ? selectedCompany.getName() : "");
        tvAgent.setText(selectedAgent != null ? selectedAgent.getName() : "");
        tvSerial.setText(serial);

        // Status -1 means all. A value without a case leaves the previous label in place.
        switch (status) {
            case -1:
                tvStatus.setText(getContext().getString(R.string.all));
                break;
            case 0:
                tvStatus.setText(getContext().getString(R.string.status_new));
                break;
            case 1:
                tvStatus.setText(getContext().getString(R.string.status_processing));
                break;
            case 2:
                tvStatus.setText(getContext().getString(R.string.status_pending));
                break;
            case 3:
                tvStatus.setText(getContext().getString(R.string.status_closed));
                break;
        }

        // As with status, an unmatched value keeps the label it had before.
        switch (priority) {
            case 0:
                tvPriority.setText(getContext().getString(R.string.all));
                break;
            case 1:
                tvPriority.setText(getContext().getString(R.string.priority_low));
                break;
            case 2:
                tvPriority.setText(getContext().getString(R.string.priority_normal));
                break;
            case 3:
                tvPriority.setText(getContext().getString(R.string.priority_high));
                break;
            case 4:
                tvPriority.setText(getContext().getString(R.string.priority_critical));
                break;
        }

        switch (type) {
            case -1:
                tvType.setText(getContext().getString(R.string.all));
                break;
            case 0:
                tvType.setText(getContext().getString(R.string.type_unknown));
                break;
            case 1:
                tvType.setText(getContext().getString(R.string.type_question));
                break;
            case 2:
                tvType.setText(getContext().getString(R.string.type_random));
                break;
            case 3:
                tvType.setText(getContext().getString(R.string.type_problem));
                break;
            case 4:
                tvType.setText(getContext().getString(R.string.type_mission));
                break;
        }

        // Only the listed values have labels; any other value leaves the previous text.
        switch (channel) {
            case -1:
                tvChannel.setText(getContext().getString(R.string.all));
                break;
            case 0:
                tvChannel.setText(getContext().getString(R.string.channel_new));
                break;
            case 1:
                tvChannel.setText(getContext().getString(R.string.channel_call_out));
                break;
            case 2:
                tvChannel.setText(getContext().getString(R.string.channel_call_in));
                break;

            case 5:
                tvChannel.setText(getContext().getString(R.string.channel_chat));
                break;

            case 6:
                tvChannel.setText(getContext().getString(R.string.channel_voice_mail));
                break;
            case 8:
                tvChannel.setText(getContext().getString(R.string.channel_missed_call));
                break;
            case 9:
                tvChannel.setText(getContext().getString(R.string.channel_fb_cmt));
                break;
            case 10:
                tvChannel.setText(getContext().getString(R.string.channel_fb_mess));
                break;
            case 12:
                tvChannel.setText(getContext().getString(R.string.channel_zalo));
                break;
            case 13:
                tvChannel.setText(getContext().getString(R.string.channel_email));
                break;
            case 14:
                tvChannel.setText(getContext().getString(R.string.channel_gmail));
                break;
        }

        // Builds a comma-separated label from the role values; roles without a case add nothing.
        if (ticketRoles.size() > 0) {
            String str = "";
            for (int i : ticketRoles) {
                switch (i) {
                    case 0:
                        str += getContext().getString(R.string.role_normal) + ", ";
                        break;
                    case 1:
                        str += getContext().getString(R.string.role_tracker) + ", ";
                        break;
                    case 2:
                        str += getContext().getString(R.string.role_linked) + ", ";
                        break;
                    case 3:
                        str += getContext().getString(R.string.role_parent) + ", ";
                        break;
                    case 4:
                        str += getContext().getString(R.string.role_child) + ", ";
                        break;
                }
            }

            // Drops the trailing separator: for roles 0 and 1 the string is "A, B, ", trim gives
            // "A, B," of length 5, and substring(0, 4) leaves "A, B".
            str = str.substring(0, str.trim().length() - 1);
            tvTicketRole.setText(str);
        } else {
            tvTicketRole.setText(getContext().getString(R.string.all));
        }
    }

    /**
     * Only clears the static reference; this fragment stays attached until something removes it.
     */
    public void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The contact priority row edits ratingContact, shown by ratingBar.
            case R.id.v_contact_priority:
                showOptionDialog("rating", ratingContact);
                break;
            case R.id.v_status:
                showOptionDialog("status", status);
                break;
            case R.id.v_priority:
                showOptionDialog("priority", priority);
                break;
            case R.id.v_type:
                showOptionDialog("type", type);
                break;

            case R.id.v_channel:
                showOptionDialog("channel", channel);
                break;
            case R.id.v_ticket_role:
                showOptionDialog("role", ticketRoles);
                break;
            case R.id.v_serial:
                showOptionDialog("serial", serial);
                break;

            // Opens a search screen with searchType 1 for contacts, 2 for agents and 3 for
            // companies, laid over R.id.v_fragment with tag SEARCH.
            case R.id.v_contact:
                SearchFragment contactFragment = new SearchFragment();
                Bundle contactBundle = new Bundle();
                contactBundle.putInt("searchType", 1);
                contactFragment.setArguments(contactBundle);
                // commit is asynchronous, so the listener set next is in place before the search
                // fragment attaches.
                getParentFragmentManager().beginTransaction().add(R.id.v_fragment, contactFragment, "SEARCH").commit();
                // Contact and agent searches both report through setAgentListener and differ only
                // in searchType and the handler.
                contactFragment.setAgentListener(contact -> onContactSelected(contact));
                break;
            case R.id.v_company:
                SearchFragment companyFragment = new SearchFragment();
                Bundle companyBundle = new Bundle();
                companyBundle.putInt("searchType", 3);
                companyFragment.setArguments(companyBundle);
                getParentFragmentManager().beginTransaction().add(R.id.v_fragment, companyFragment, "SEARCH").commit();
                companyFragment.setCompanyListener(company -> onCompanySelected(company));
                break;
            case R.id.v_assign:
                SearchFragment agentFragment = new SearchFragment();
                Bundle agentBundle = new Bundle();
                agentBundle.putInt("searchType", 2);
                agentFragment.setArguments(agentBundle);
                getParentFragmentManager().beginTransaction().add(R.id.v_fragment, agentFragment, "SEARCH").commit();
                agentFragment.setAgentListener(agent -> onAgentSelected(agent));
                break;

            // Back hides the screen without broadcasting, so changes stay only in the fields until
            // done is tapped.
            case R.id.btn_back:
                hideFilter();
                break;
            // Done broadcasts the current fields and then hides the screen.
            case R.id.btn_done:
                applyFilter();
                break;
            // The built-in quick filters map to fixed keys that updateFilterViews compares
            // against.
            case R.id.tv_all:
                quickFilterId = "";
                updateFilterViews();
                break;
            case R.id.tv_unresolved:
                quickFilterId = "your_unresolved";
                updateFilterViews();
                break;
            case R.id.tv_unassigned:
                quickFilterId = "unassignee";
                updateFilterViews();
                break;
            case R.id.tv_all_unresolved:
                quickFilterId = "unresolved";
                updateFilterViews();
                break;
            case R.id.tv_resolved:
                quickFilterId = "recent_resolved";
                updateFilterViews();
                break;
            // Resets every option to its all value, but quickFilterId keeps its selection.
            case R.id.v_refresh:
                ratingContact = 0;
                status = -1;
                priority = 0;
                type = -1;
                channel = -1;
                // Clears the list in place, so the same ArrayList object remains in use.
                ticketRoles.clear();
                selectedContact = null;
                selectedCompany = null;
                selectedAgent = null;

                // Reset sets an empty string, while a fresh fragment starts with null; both show
                // an empty label.
                serial = "";
                updateFilterViews();
                break;
        }
    }

    /**
     * Without arguments every field keeps its initial value: ints are 0, quickFilterId is empty,
     * other references are null and ticketRoles is the empty list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments use the same keys as applyFilter's extras.
        if (getArguments() != null) {
            quickFilterId = getArguments().getString("quickFilterId");
            ratingContact = getArguments().getInt("ratingContact");
            status = getArguments().getInt("status");
            priority = getArguments().getInt("priority");
            type = getArguments().getInt("type");
            channel = getArguments().getInt("channel");
            ticketRoles = getArguments().getIntegerArrayList("ticketRoles");
            selectedContact = (Contact) getArguments().getSerializable("selectedContact");
            selectedAgent = (Contact) getArguments().getSerializable("selectedAgent");
            selectedCompany = (Company) getArguments().getSerializable("selectedCompany");
            serial = getArguments().getString("serial");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching, as the fragment manager adds the view to its container.
        View rootView = inflater.inflate(R.layout.fragment_filter_ticket, container, false);
        btnBack = rootView.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        btnDone = rootView.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);

        refreshRow = rootView.findViewById(R.id.v_refresh);
        refreshRow.setOnClickListener(this);

        bindQuickFilterViews(rootView);
        bindFilterViews(rootView);
        // The first paint shows the values from onCreate before any server filters arrive.
        updateFilterViews();

        return rootView;
    }
}
