/*
 * Searches one of three server lists and shows the matches page by page in a RecyclerView.
 * searchType from the arguments picks contacts (1), agents (2) or companies (3). Text typed into
 * the search box is trimmed into keyword and pushed through a debounced subject that calls reload,
 * which resets paging to page 1. Scrolling to the bottom after a touch loads the next page, and
 * swipe-to-refresh fetches page 1 again. Each search sends a Volley request with the stored base
 * URL and auth token, and its handler fills the shared list, clears it on page 1, sets endReached
 * from totalPages and switches between the list and the no-result text. Tapping an item hands it
 * to the registered callback and removes the fragment tagged "SEARCH".
 */
package app.search;

import app.adapter.CompanyAdapter;
import app.adapter.ContactAdapter;
import app.helpers.ChatUtils;
import app.helpers.ItemCallback;
import app.helpers.PrefsHelper;
import app.helpers.ResultCallback;
import model.Company;
import model.Contact;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.milatro.stringeex.R;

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

import rx.Subscription;
import rx.subjects.PublishSubject;

public class SearchFragment extends Fragment implements View.OnClickListener {
    private EditText searchEditText;
    private ImageButton backButton;
    /**
     * Set only from the arguments in onCreate. Any value other than 1, 2 or 3 matches no switch
     * case, so no request is ever sent, and the contact adapter is used because only 3 selects the
     * company adapter.
     */
    private int searchType;
    /**
     * Filled by both the contact and the agent handlers; each change is followed by
     * notifyDataSetChanged on agentAdapter.
     */
    private List<Contact> agents = new ArrayList<>();
    private List<Company> companies = new ArrayList<>();
    private RecyclerView lvSearch;
    private ContactAdapter agentAdapter;
    private CompanyAdapter companyAdapter;
    private TextView tvNoResult;
    private SwipeRefreshLayout srl;
    private ProgressBar prLoading;
    /**
     * Starts at 1. The scroll listener increments it before sending a request, and reload and
     * onRefresh set it back to 1. Handlers read it to decide whether to clear the list and whether
     * the last page has arrived.
     */
    private int page = 1;

    /**
     * Set true before a request goes out and false when a response is handled; while true, the
     * scroll listener does not request another page.
     */
    private boolean loading = false;
    private boolean endReached = false;

    private ResultCallback agentListener;
    private ItemCallback companyListener;
    /**
     * Set on the first touch of the list and never reset, so scroll callbacks that fire before the
     * user touches the list do not load pages.
     */
    private boolean userTouched = false;
    private String keyword = "";
    /**
     * Receives every trimmed keyword from afterTextChanged; the subscription made in the
     * constructor turns this stream into reloads.
     */
    private PublishSubject<String> querySubject = PublishSubject.create();
    private Subscription querySubscription;
    /**
     * Incremented by reload. searchAgents captures the value when it sends a request, and the
     * agent response is dropped if the value has changed since. For example, a request sent at 2
     * is ignored once typing has moved the counter to 3.
     */
    private int searchGeneration = 0;

    /**
     * debounce with a time window delivers on a background scheduler, which is why onQueryChanged
     * posts reload to the main thread. distinctUntilChanged drops a value equal to the previous
     * one; typing "abc" and deleting back to "ab" within 200ms after "ab" was emitted causes no
     * reload.
     */
    public SearchFragment() {
        // Typed queries are debounced before the list is reloaded
        querySubscription = querySubject.debounce(200L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .subscribe(query -> onQueryChanged(query));
    }

    /**
     * Reads the item from the adapter and ignores contacts whose type is -1; the handlers here set
     * only 1 or 2.
     */
    private void onAgentClicked(View view, int position, boolean longClick) {
        Contact agent = agentAdapter.getItem(position);
        if (agent.getType() != -1) {
            agentListener.onResult(agent);
            closeSearch();
        }
    }

    /**
     * Takes the item from companies by position, so the list must still match what the adapter
     * shows.
     */
    private void onCompanyClicked(View view, int position, boolean longClick) {
        Company company = companies.get(position);
        companyListener.onItemSelected(company);
        closeSearch();
    }

    /**
     * Expects r == 0 for success, with resFromPccApi.data holding totalPages and agents. Required
     * fields are read with getString, so a row missing one throws JSONException: rows added before
     * it stay in the list, and the notify and empty-state update are skipped.
     */
    private void handleAgentResponse(JSONObject response) {
        loading = false;
        srl.setRefreshing(false);
        prLoading.setVisibility(View.GONE);
        try {
            if (response.getInt("r") == 0) {
                JSONObject data = response.getJSONObject("resFromPccApi").getJSONObject("data");
                int totalPage = data.getInt("totalPages");
                if (page == 1) {
                    agents.clear();
                }
                // With totalPages 3, the response for page 3 (or later) sets endReached, which
                // stops further scroll paging until a reset.
                if (page >= totalPage) {
                    endReached = true;
                }
                JSONArray dataArray = data.getJSONArray("agents");
                if (dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        Contact agent = new Contact();
                        agent.setId(object.getString("id"));
                        agent.setUserId(object.getString("milatro_user_id"));
                        agent.setName(object.getString("name"));
                        agent.setPhone(object.getString("phone_number"));
                        agent.setSipExtension(object.getString("sip_phone_extension"));
                        // Email is optional; optString gives an empty string when the field is
                        // absent.
                        agent.setEmail(object.optString("email"));
                        agent.setType(1);
                        agents.add(agent);
                    }
                }
                agentAdapter.notifyDataSetChanged();
                // The no-result text is shown only when the whole accumulated list is empty, not
                // when just this page is empty.
                if (agents.size() == 0) {
                    tvNoResult.setVisibility(View.VISIBLE);
                    srl.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.GONE);
                    srl.setVisibility(View.VISIBLE);
                }
            } else {
                // A non-zero r shows the server's msg and leaves the list as it was.
                ChatUtils.showLongToast(getActivity(), response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the loading flags and shows the list again, so a later scroll can retry the same page
     * number.
     */
    private void handleAgentError(VolleyError error) {
        loading = false;
        srl.setRefreshing(false);
        prLoading.setVisibility(View.GONE);
        srl.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            // No toast is shown when the error carries no message.
            if (error.getMessage() != null) {
                ChatUtils.showLongToast(getActivity(), error.getMessage());
            }
        }
    }

    /**
     * Same flow as the agent handler, but rows are read with optString and optLong, so missing
     * fields become empty strings or 0 instead of aborting the page.
     */
    private void handleCompanyResponse(JSONObject response) {
        loading = false;
        srl.setRefreshing(false);
        prLoading.setVisibility(View.GONE);
        try {
            if (response.getInt("r") == 0) {
                // This response carries no totalPages, so endReached is never set here. The
                // company list is emptied by reload() and when page 1 arrives.
                JSONObject data = response.getJSONObject("data");
                JSONArray dataArray = data.getJSONArray("rows");
                if (page == 1) {
                    companies.clear();
                }
                if (dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        Company company = new Company();
                        company.setId(object.optString("id"));
                        company.setName(object.optString("name"));
                        company.setAbout(object.optString("about"));
                        company.setPortal(object.optString("portal"));
                        // The server sends seconds; multiplying by 1000 gives milliseconds, for
                        // example 1500 becomes 1500000.
                        company.setCreated(object.optLong("created") * 1000);
                        companies.add(company);
                    }
                }
                companyAdapter.notifyDataSetChanged();
                if (companies.size() == 0) {
                    tvNoResult.setVisibility(View.VISIBLE);
                    srl.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.GONE);
                    srl.setVisibility(View.VISIBLE);
                }
            } else {
                ChatUtils.showLongToast(getActivity(), response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reports the error; getActivity is checked because the fragment may already be detached
     * when the response arrives.
     */
    private void handleCompanyError(VolleyError error) {
        if (getActivity() != null) {
            if (error.getMessage() != null) {
                ChatUtils.showLongToast(getActivity(), error.getMessage());
            }
        }
    }

    /**
     * Parses customers for searchType 1 into the same agents list, marked with type 2. created is
     * converted from seconds to milliseconds as for companies.
     */
    private void handleContactResponse(JSONObject response) {
        loading = false;
        srl.setRefreshing(false);
        prLoading.setVisibility(View.GONE);
        try {
            if (response.getInt("r") == 0) {
                JSONObject data = response.getJSONObject("data");
                JSONArray dataArray = data.getJSONArray("rows");
                int totalPage = data.getInt("totalPages");
                if (page == 1) {
                    agents.clear();
                }
                if (page >= totalPage) {
                    endReached = true;
                }
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object = dataArray.getJSONObject(i);
                    Contact customer = new Contact();
                    customer.setType(2);
                    customer.setId(object.getString("id"));
                    customer.setName(object.getString("name"));
                    customer.setAvatar(object.getString("avatar"));
                    customer.setContactType(object.getInt("contact_type"));
                    customer.setJobTitle(object.getString("job_title"));
                    customer.setCompanyName(object.getString("company_name"));
                    customer.setCreated(object.getLong("created") * 1000);
                    customer.setAccountManagerId(object.getString("account_manager"));
                    customer.setAccountManagerName(object.getString("account_manager_name"));
                    // Only the first phone and first email entry are kept; when the array is
                    // missing, optJSONArray returns null and the field is left unset.
                    JSONArray phones = object.optJSONArray("phones");
                    if (phones != null && phones.length() > 0) {
                        JSONObject phone = phones.getJSONObject(0);
                        customer.setPhoneFieldId(phone.getString("fieldvalue_id"));
                        customer.setPhone(phone.getString("value"));
                    }
                    JSONArray emails = object.optJSONArray("emails");
                    if (emails != null && emails.length() > 0) {
                        JSONObject email = emails.getJSONObject(0);
                        customer.setEmailFieldId(email.getString("fieldvalue_id"));
                        customer.setEmail(email.getString("value"));
                    }
                    agents.add(customer);
                }
                agentAdapter.notifyDataSetChanged();
                if (agents.size() == 0) {
                    tvNoResult.setVisibility(View.VISIBLE);
                    srl.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.GONE);
                    srl.setVisibility(View.VISIBLE);
                }
            } else {
                ChatUtils.showLongToast(getActivity(), response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleContactError(VolleyError error) {
        if (getActivity() != null) {
            if (error.getMessage() != null) {
                ChatUtils.showLongToast(getActivity(), error.getMessage());
            }
        }
    }

    /**
     * Sends a POST whose JSON body carries the real request as "uri" and "method". With page 2 and
     * keyword "ann lee", the uri becomes
     * v1/agent?limit=20&page=2&name=ann+lee&sort_by=created&sort_order=desc, because URLEncoder
     * encodes a space as "+".
     */
    private void searchAgents() {
        final String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        String url = baseUrl + "/v1/pccconfig";
        Map<String, String> params = new HashMap<>();
        try {
            String name = URLEncoder.encode(keyword, "UTF-8");
            // UTF-8 is a charset every Java platform must support, so the catch is not reached in
            // practice; if it were, the body would have no "uri".
            params.put("uri", "v1/agent?limit=20&page=" + page + "&name=" + name + "&sort_by=created&sort_order=desc");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("method", "GET");
        JSONObject body = new JSONObject(params);
        // The agent list is fetched through the POST proxy endpoint
        final int generation = searchGeneration;
        RequestQueues.sharedQueue(getActivity()).add(new JsonObjectRequest(Request.Method.POST, url, body, response -> {
            // Only successful responses are checked against the generation; errors are always
            // handled.
            if (generation == searchGeneration) {
                handleAgentResponse(response);
            }
        }, error -> {
            handleAgentError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The saved auth token is sent under X-MILATRO-AUTH, or "" when none is stored.
                // The other two searches do the same.
                String token = PrefsHelper.getInstance(SearchFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", "");
                params.put("X-MILATRO-AUTH", token);
                return params;
            }
        });
    }

    /**
     * If encoding failed, the raw keyword would be placed in the URL instead.
     */
    private void searchCompanies() {
        final String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        String query = keyword;
        try {
            query = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The company search requests the current page with up to 20 rows.
        String url = baseUrl + "/v1/company?page=" + page + "&limit=20&name=" + query;
        RequestQueues.sharedQueue(getActivity()).add(new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            handleCompanyResponse(response);
        }, error -> {
            handleCompanyError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String token = PrefsHelper.getInstance(SearchFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", "");
                params.put("X-MILATRO-AUTH", token);
                return params;
            }
        });
    }

    /**
     * Sends the keyword as full_text_search, asks for 20 rows per page and sorts by created,
     * newest first.
     */
    private void searchContacts() {
        final String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        String query = keyword;
        try {
            query = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = baseUrl + "/v1/contact?page=" + page + "&limit=20&full_text_search=" + query + "&sort_by=created&sort_order=desc";
        RequestQueues.sharedQueue(getActivity()).add(new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            handleContactResponse(response);
        }, error -> {
            handleContactError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String token = PrefsHelper.getInstance(SearchFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", "");
                params.put("X-MILATRO-AUTH", token);
                return params;
            }
        });
    }

    /**
     * Requires an attached activity. It hides the keyboard and then removes the fragment
     * registered as "SEARCH", so it only closes this screen when the screen was added under that
     * tag.
     */
    private void closeSearch() {
        ChatUtils.hideKeyboardAndResize(getActivity(), searchEditText);
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH");
        if (f != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    public void setCompanyListener(ItemCallback companyListener) {
        this.companyListener = companyListener;
    }

    public void setAgentListener(ResultCallback agentListener) {
        this.agentListener = agentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            searchType = bundle.getInt("searchType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filter_search, container, false);
        tvNoResult = v.findViewById(R.id.tv_no_result);
        prLoading = v.findViewById(R.id.prLoading);
        backButton = v.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        searchEditText = v.findViewById(R.id.et_search);
        searchEditText.requestFocus();
        // This listener is replaced by the second setOnEditorActionListener call below, since a
        // TextView keeps only one editor action listener.
        searchEditText.setOnEditorActionListener((v1, actionId, event) -> onSubmitKey(v1, actionId, event));
        lvSearch = v.findViewById(R.id.lv_search);
        lvSearch.setLayoutManager(new LinearLayoutManager(getActivity()));
        lvSearch.setHasFixedSize(true);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimming means that adding a trailing space to "ann" emits "ann" again, and
                // distinctUntilChanged drops it.
                keyword = editable.toString().trim();
                querySubject.onNext(keyword);
            }
        });
        // This is the editor listener that stays active: the search key only hides the keyboard,
        // because typing already triggers the search.
        searchEditText.setOnEditorActionListener((v1, actionId, event) -> onSubmitKeyAlt(v1, actionId, event));
        srl = v.findViewById(R.id.srl);
        srl.setOnRefreshListener(() -> onRefresh());
        lvSearch.setOnTouchListener((v1, event) -> onListTouch(v1, event));
        lvSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Load the next page once the user has scrolled to the bottom
                if (!recyclerView.canScrollVertically(1)
                        && !loading
                        && !endReached && userTouched) {
                    loading = true;
                    prLoading.setVisibility(View.VISIBLE);
                    // Incremented before the request so the handler sees the new page number when
                    // deciding on clearing and endReached.
                    page++;
                    switch (searchType) {
                        case 1:
                            searchContacts();
                            break;
                        case 2:
                            searchAgents();
                            break;
                        case 3:
                            searchCompanies();
                            break;
                    }
                }

            }
        });
        RecyclerView.Adapter adapter;
        // Any searchType except 3 uses the contact adapter bound to agents.
        if (searchType != 3) {
            agentAdapter = new ContactAdapter(getContext(), agents, (view, pos, lon) -> onAgentClicked(view, pos, lon));
            adapter = agentAdapter;
        } else {
            companyAdapter = new CompanyAdapter(getActivity(), companies, (view, pos, lon) -> onCompanyClicked(view, pos, lon));
            adapter = companyAdapter;
        }
        lvSearch.setAdapter(adapter);
        // Initial page-1 load for the chosen type, together with the matching hint.
        switch (searchType) {
            case 1:
                searchEditText.setHint(R.string.search_customer);
                searchContacts();
                break;
            case 2:
                searchEditText.setHint(R.string.search_agent);
                searchAgents();
                break;
            case 3:
                searchEditText.setHint(R.string.search_company);
                searchCompanies();
                break;
        }
        ChatUtils.toggleKeyboard(getContext());
        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            closeSearch();
        }
    }

    /**
     * Bumps the generation so in-flight agent responses are ignored, resets paging, and empties
     * the list before fetching page 1. The list view stays hidden behind the progress bar until a
     * handler shows it again.
     */
    private void reload() {
        searchGeneration++;
        loading = true;
        page = 1;
        endReached = false;
        srl.setVisibility(View.GONE);
        prLoading.setVisibility(View.VISIBLE);
        switch (searchType) {
            case 1:
                agents.clear();
                searchContacts();
                break;
            case 2:
                agents.clear();
                searchAgents();
                break;
            case 3:
                companies.clear();
                searchCompanies();
                break;
        }
    }

    /**
     * The argument is not read; reload uses the keyword field, which by then holds the same latest
     * text.
     */
    private void onQueryChanged(String query) {
        ChatUtils.runOnMainThread(() -> reload());
    }

    private boolean onSubmitKey(TextView v1, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ChatUtils.hideKeyboardAndResize(getActivity(), searchEditText);
            return true;
        }
        return false;
    }

    /**
     * Returning true consumes the search action; any other action is left to the default handling.
     */
    private boolean onSubmitKeyAlt(TextView v1, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ChatUtils.hideKeyboardAndResize(getActivity(), searchEditText);
            return true;
        }
        return false;
    }

    /**
     * Unlike reload, this keeps the current items and the generation; the page-1 response clears
     * the list in its handler.
     */
    private void onRefresh() {
        loading = true;
        page = 1;
        endReached = false;
        tvNoResult.setVisibility(View.GONE);
        switch (searchType) {
            case 1:
                searchContacts();
                break;
            case 2:
                searchAgents();
                break;
            case 3:
                searchCompanies();
                break;
        }
    }

    /**
     * Returning false lets the RecyclerView still receive the touch and scroll normally.
     */
    private boolean onListTouch(View v1, MotionEvent event) {
        userTouched = true;
        return false;
    }

    /**
     * Unsubscribing stops debounced queries from calling reload after the fragment is gone, and
     * completing the subject ends the stream.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (querySubscription != null) {
            querySubscription.unsubscribe();
        }
        if (querySubject != null) {
            querySubject.onCompleted();
        }
    }
}
