/*
 * Lets the user pick an agent in two steps. onCreateView inflates the layout, wires the back
 * button and two RecyclerViews, then loadGroups sends an authenticated GET through the shared
 * Volley queue. onGroupsLoaded parses the reply into groups and shows it through a GroupAdapter.
 * Tapping a group swaps in a ContactAdapter over that group's agents and hides the group list.
 * Tapping an agent removes the fragment tagged "SEARCH" and hands the group id and chosen Contact
 * to the host activity, while the back button steps from agents to groups before leaving.
 */
package app.search;

import app.helpers.PrefsHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ContactAdapter;
import app.adapter.GroupAdapter;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import com.milatro.softphone.activity.AddTicketActivity;
import com.milatro.softphone.activity.TicketDetailActivity;
import com.milatro.stringeex.R;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import model.AgentGroup;
import model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignGroupFragment extends Fragment implements View.OnClickListener {
    private TextView titleText;
    private TextView emptyText;
    private ProgressBar loadingBar;
    private RecyclerView groupsList;
    private GroupAdapter groupAdapter;
    private RecyclerView agentsList;
    private ContactAdapter agentAdapter;

    /**
     * Filled only by onGroupsLoaded and indexed by onGroupSelected with the adapter position, so
     * its order must match the list handed to GroupAdapter.
     */
    private List<AgentGroup> groups = new ArrayList<>();

    public AssignGroupFragment() {
    }

    private void loadGroups() {
        // The base URL comes from stored preferences, with a fixed default when none is saved, and
        // the path is appended as is.
        String url = PrefsHelper.getInstance(this.getContext()).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/agent/agentsingroup";
        RequestQueue requestQueue = RequestQueues.sharedQueue(this.getActivity());
        // The body is null, so this is a plain GET; Volley delivers both callbacks on the main
        // thread, after the view may already be gone.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, response -> this.onGroupsLoaded(response), error -> this.onGroupsError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when Volley prepares the request, so the token is read then; a
                // missing token sends an empty header value.
                Map<String, String> headers = new HashMap();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(AssignGroupFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };
        requestQueue.add(req);
    }

    /**
     * position comes from the ContactAdapter built over this same agents list, so it maps straight
     * to the tapped Contact; view and longClick are unused, so a long press selects like a tap.
     */
    private void onAgentSelected(AgentGroup group, List agents, View view, int position, boolean longClick) {
        // Removes the fragment tagged "SEARCH", if present, before the result is handed to the
        // activity.
        Fragment searchFragment = this.getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH");
        if (searchFragment != null) {
            this.getActivity().getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
        }

        // Any other host gets no result, though the "SEARCH" fragment has still been removed.
        if (this.getActivity() instanceof TicketDetailActivity) {
            ((TicketDetailActivity) this.getActivity()).onAssigneeChosen(group.getId(), (Contact) agents.get(position));
        } else if (this.getActivity() instanceof AddTicketActivity) {
            ((AddTicketActivity) this.getActivity()).onAgentSelected(group.getId(), (Contact) agents.get(position));
        }
    }

    /**
     * Does nothing when getAgents returns null; onGroupsLoaded calls setAgents only for a
     * non-empty "agents" array.
     */
    private void onGroupSelected(View view, int position, boolean longClick) {
        AgentGroup group = this.groups.get(position);
        List agents = group.getAgents();
        if (agents != null) {
            this.titleText.setText(R.string.select_agent);
            // A new adapter is made on each tap, capturing this group and its list so the agent
            // callback knows which group the chosen agent belongs to.
            this.agentAdapter = new ContactAdapter(this.getActivity(), agents, (view1, selectedPosition, longClickAgent) -> {
                this.onAgentSelected(group, agents, view1, selectedPosition, longClickAgent);
            });
            this.agentsList.setAdapter(this.agentAdapter);
            // 8 and 0 are View.GONE and View.VISIBLE: the agent list takes the group list's place,
            // and onClick reverses this on back.
            this.groupsList.setVisibility(8);
            this.agentsList.setVisibility(0);
            if (agents.size() == 0) {
                this.emptyText.setVisibility(0);
                this.emptyText.setText(R.string.no_agent);
            } else {
                this.emptyText.setVisibility(8);
            }
        }

    }

    /**
     * The loading bar is hidden whatever the outcome. "id", "name" and "agents" are required for
     * each group. "agent_id" and "milatro_user_id" are required for each agent, while
     * "agent_name" may be missing and becomes "". A missing required key throws and aborts the
     * parse. Groups already added stay in the list, but no adapter is set.
     */
    private void onGroupsLoaded(JSONObject response) {
        // The reply may arrive after the fragment is detached; getActivity() is then null and no
        // view is touched.
        if (this.getActivity() == null) {
            return;
        }

        this.loadingBar.setVisibility(8);

        try {
            // r is the server's result code; only 0 fills the list, any other value leaves it and
            // the adapter untouched with the loading bar already hidden.
            int r = response.getInt("r");
            if (r == 0) {
                JSONArray data = response.getJSONArray("data");
                // An empty data array skips the loop but still reaches the adapter step, which
                // then shows the no-group text.
                if (data != null && data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject groupJson = data.getJSONObject(i);
                        String groupId = groupJson.getString("id");
                        String groupName = groupJson.getString("name");
                        AgentGroup group = new AgentGroup();
                        group.setId(groupId);
                        group.setName(groupName);
                        JSONArray agentJsonArray = groupJson.getJSONArray("agents");
                        if (agentJsonArray != null && agentJsonArray.length() > 0) {
                            List<Contact> agents = new ArrayList<>();
                            for (int j = 0; j < agentJsonArray.length(); j++) {
                                JSONObject agentJson = agentJsonArray.getJSONObject(j);
                                Contact agent = new Contact();
                                agent.setId(agentJson.getString("agent_id"));
                                agent.setUserId(agentJson.getString("milatro_user_id"));
                                agent.setName(agentJson.optString("agent_name"));
                                agents.add(agent);
                            }
                            group.setAgents(agents);
                        }
                        this.groups.add(group);
                    }
                }
                // The adapter is given the same groups list, so the index onGroupSelected reads
                // from groups matches the tapped row.
                this.groupAdapter = new GroupAdapter(this.getActivity(), this.groups, (view, position, longClick) -> {
                    this.onGroupSelected(view, position, longClick);
                });
                this.groupsList.setAdapter(this.groupAdapter);
                if (this.groups.size() == 0) {
                    this.emptyText.setVisibility(0);
                    this.emptyText.setText(R.string.no_group);
                } else {
                    this.emptyText.setVisibility(8);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed request only hides the loading bar: no message or empty text is shown and nothing
     * retries.
     */
    private void onGroupsError(VolleyError error) {
        this.loadingBar.setVisibility(8);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Back from the agent list returns to the group list first
                if (this.agentsList.getVisibility() == View.VISIBLE) {
                    this.agentsList.setVisibility(8);
                    this.groupsList.setVisibility(0);
                    this.titleText.setText(R.string.select_group);
                } else {
                    // On the group list, back is handed to the activity's own back handling.
                    this.getActivity().onBackPressed();
                }
                break;
            default:
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before loadGroups runs, because its callbacks write to loadingBar,
        // groupsList and emptyText.
        View view = inflater.inflate(R.layout.fragment_assign_group, container, false);
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);
        this.titleText = (TextView) view.findViewById(R.id.tv_title);
        this.groupsList = (RecyclerView) view.findViewById(R.id.groupsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        this.groupsList.setLayoutManager(layoutManager);
        this.groupsList.setHasFixedSize(true);
        this.agentsList = (RecyclerView) view.findViewById(R.id.agentsRecyclerView);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this.getActivity());
        this.agentsList.setLayoutManager(layoutManager2);
        this.agentsList.setHasFixedSize(true);
        this.emptyText = (TextView) view.findViewById(R.id.tv_no_result);
        this.loadingBar = (ProgressBar) view.findViewById(R.id.pr_loading);
        this.loadGroups();
        // Setting any listener, even null, makes the root clickable, so taps on empty space stop
        // here instead of reaching views behind the fragment.
        view.setOnClickListener((View.OnClickListener) null);
        return view;
    }
}
