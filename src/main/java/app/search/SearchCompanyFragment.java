/*
 * Lets the user pick a company for the contact being added or edited: it loads a first page of
 * recent companies, then searches by name as the user types. Keystrokes feed an RxJava subject
 * that debounces them by 200 ms and drops repeated text, and the search then runs on the UI
 * thread. Each search clears the shared companies list, cancels in-flight requests tagged with
 * this fragment and appends the reply to the list. Picking a row removes the fragment tagged
 * SEARCH and passes the company to the hosting add-contact or update-contact activity.
 */
package app.search;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.net.Uri;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CompanyAdapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import com.milatro.softphone.activity.AddContactActivity;
import com.milatro.softphone.activity.UpdateContactActivity;
import com.milatro.stringeex.R;

import model.Company;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

public class SearchCompanyFragment extends Fragment implements View.OnClickListener {

   private EditText searchInput;
   private RecyclerView resultList;
   private CompanyAdapter companyAdapter;
   private ProgressBar loadingBar;
   private TextView noResultView;
   /**
    * This one list backs the adapter and receives both the initial load and search results;
    * onCompanySelected indexes it by adapter position.
    */
   private List<Company> companies = new ArrayList<>();
   private PublishSubject<String> querySubject;

   /**
    * The pipeline is wired in the constructor and stays subscribed until onDestroy completes the
    * subject. debounce emits on RxJava's computation scheduler, which is why dispatchSearch moves
    * back to the UI thread.
    */
   public SearchCompanyFragment() {
      querySubject = PublishSubject.create();
      // Debounce typed text before searching
      querySubject.debounce(200, TimeUnit.MILLISECONDS)
          .distinctUntilChanged()
          .subscribe(this::dispatchSearch);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_search_company, container, false);
      ImageButton backBtn = view.findViewById(R.id.btn_back);
      backBtn.setOnClickListener(this);
      searchInput = view.findViewById(R.id.et_search);
      searchInput.requestFocus();
      searchInput.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }

         @Override
         public void afterTextChanged(Editable s) {
            // Every edit is pushed, including clearing the field, and an empty query searches with
            // an empty name parameter.
            querySubject.onNext(s.toString());
         }
      });
      // The search key only hides the keyboard; the search itself is driven by the debounced text.
      searchInput.setOnEditorActionListener(this::onEditorAction);
      resultList = view.findViewById(R.id.lv_search);
      resultList.setLayoutManager(new LinearLayoutManager(getActivity()));
      companyAdapter = new CompanyAdapter(getActivity(), companies, this::onCompanySelected);
      resultList.setAdapter(companyAdapter);
      loadingBar = view.findViewById(R.id.prLoading);
      noResultView = view.findViewById(R.id.tv_no_result);
      // Setting a listener makes the root view clickable, so taps are consumed here instead of
      // falling through to views behind it.
      view.setOnClickListener(null);
      ChatUtils.toggleKeyboard(getActivity());

      // This request carries no tag, so search's cancelAll does not stop it, and its rows are
      // appended to whatever the list holds when it arrives.
      loadCompanies();
      return view;
   }

   private void loadCompanies() {
      // Asks for the first 20 companies, newest by creation time first.
      String requestUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example") + "/v1/company?page=1&limit=20&sort_by=created&sort_order=desc";
      RequestQueue requestQueue = RequestQueues.sharedQueue(getActivity());
      requestQueue.add(new JsonObjectRequest(Request.Method.GET, requestUrl, null,
          this::onCompaniesLoaded,
          this::onCompaniesError) {
         @Override
         public Map<String, String> getHeaders() {
            Map<String, String> params2 = new HashMap<>();
            params2.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
            return params2;
         }
      });
   }

   private void onCompaniesLoaded(JSONObject response) {
      // Replies that arrive after the fragment has been detached are dropped before any view is
      // touched.
      if (getActivity() == null) return;
      loadingBar.setVisibility(View.GONE);
      try {
         int r = response.getInt("r");
         if (r == 0) {
            JSONArray companyArray = response.getJSONObject("data").getJSONArray("rows");
            if (companyArray.length() > 0) {
               for (int i = 0; i < companyArray.length(); i++) {
                  JSONObject companyObj = companyArray.getJSONObject(i);

                  Company company = new Company();
                  company.setId(companyObj.optString("id"));
                  company.setName(companyObj.optString("name"));
                  company.setAbout(companyObj.optString("about"));
                  company.setPortal(companyObj.optString("portal"));
                  // The server sends seconds and the model stores milliseconds, so 1500 becomes
                  // 1500000. A missing field reads as 0, and missing strings read as "".
                  company.setCreated(companyObj.optLong("created") * 1000);
                  companies.add(company);
               }
            }

            // When the list is still empty, the no_company text is shown in place of rows.
            if (companies.size() > 0) {
               companyAdapter.notifyDataSetChanged();
            } else {
               noResultView.setVisibility(View.VISIBLE);
               noResultView.setText(R.string.no_company);
            }
         } else {
            ChatUtils.showLongToast(getActivity(), response.optString("msg"));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * Shows the error only when it has a message. Unlike onSearchError, it leaves the loading bar
    * as it was.
    */
   private void onCompaniesError(VolleyError error) {
      if (getActivity() != null) {
         if(error.getMessage() != null) {
            ChatUtils.showLongToast(getActivity(), error.getMessage());
         }
      }
   }

   private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
         ChatUtils.hideKeyboardAndResize(getActivity(), searchInput);
         return true;
      }
      return false;
   }

   /**
    * This runs on the debounce thread, where the fragment may already be detached, so the host is
    * checked before posting to the UI thread.
    */
   private void dispatchSearch(String query) {
      if (getActivity() != null) {
         getActivity().runOnUiThread(() -> onSearchQuery(query));
      }
   }

   private void onSearchQuery(String query) {
      query = query.trim();
      search(query);
   }

   private void search(String query) {
      // Clearing and notifying first removes stale rows right away, before the new reply arrives.
      companies.clear();
      companyAdapter.notifyDataSetChanged();

      loadingBar.setVisibility(View.VISIBLE);
      noResultView.setVisibility(View.GONE);

      // The query is URL-encoded, so "A&B" is sent as "A%26B" and is not split into a second
      // parameter.
      String requestUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example") + "/v1/company?page=1&limit=20&name=" + Uri.encode(query);
      RequestQueue requestQueue = RequestQueues.sharedQueue(getActivity());
      // Earlier requests still in flight are cancelled so their replies are not appended here.
      requestQueue.cancelAll(this);
      requestQueue.add(new JsonObjectRequest(Request.Method.GET, requestUrl, null,
          this::onSearchResults,
          this::onSearchError) {
         @Override
         public Map<String, String> getHeaders() {
            Map<String, String> params2 = new HashMap<>();
            params2.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
            return params2;
         }
      }.setTag(this));
   }

   /**
    * Parses the reply the same way as onCompaniesLoaded, but also hides a no-result message left
    * from an earlier search when rows come back.
    */
   private void onSearchResults(JSONObject response) {
      if (getActivity() == null) return;
      loadingBar.setVisibility(View.GONE);
      try {
         int r = response.getInt("r");
         if (r == 0) {
            JSONArray resultArray = response.getJSONObject("data").getJSONArray("rows");
            if (resultArray.length() > 0) {
               for (int i = 0; i < resultArray.length(); i++) {
                  JSONObject companyObj = resultArray.getJSONObject(i);

                  Company company = new Company();
                  company.setId(companyObj.optString("id"));
                  company.setName(companyObj.optString("name"));
                  company.setAbout(companyObj.optString("about"));
                  company.setPortal(companyObj.optString("portal"));
                  company.setCreated(companyObj.optLong("created") * 1000);
                  companies.add(company);
               }
            }

            if (companies.size() > 0) {
               noResultView.setVisibility(View.GONE);
               companyAdapter.notifyDataSetChanged();
            } else {
               // No matching rows shows no_result_found, which is a different text from the
               // initial load's no_company.
               noResultView.setVisibility(View.VISIBLE);
               noResultView.setText(R.string.no_result_found);
            }
         } else {
            ChatUtils.showLongToast(getActivity(), response.optString("msg"));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * Hides the loading bar even when there is no message to show.
    */
   private void onSearchError(VolleyError error) {
      if (getActivity() != null) {
         loadingBar.setVisibility(View.GONE);
         if(error.getMessage() != null) {
            ChatUtils.showLongToast(getActivity(), error.getMessage());
         }
      }
   }

   @Override
   public void onClick(View view) {
      // Only the back button is handled: it hides the keyboard and removes the fragment registered
      // under the SEARCH tag, if there is one.
      switch (view.getId()) {
         case R.id.btn_back:
            ChatUtils.hideKeyboard(getActivity());
            Fragment fragment = getActivity().getSupportFragmentManager()
                .findFragmentByTag("SEARCH");
            if (fragment != null) {
               getActivity().getSupportFragmentManager()
                   .beginTransaction()
                   .remove(fragment)
                   .commit();
            }
            break;
         default:
            break;
      }
   }

   /**
    * The position indexes companies, the list the adapter displays. The fragment is removed first,
    * and then the company is passed to whichever contact activity hosts it; any other host
    * receives nothing.
    */
   private void onCompanySelected(View view, int position, boolean isLongClick) {
      ChatUtils.hideKeyboard(getActivity());
      Fragment fragment = getActivity().getSupportFragmentManager()
          .findFragmentByTag("SEARCH");
      if (fragment != null) {
         getActivity().getSupportFragmentManager()
             .beginTransaction()
             .remove(fragment)
             .commit();
      }
      if (getActivity() instanceof UpdateContactActivity) {
         ((UpdateContactActivity) getActivity()).setCompany(companies.get(position));
      } else if (getActivity() instanceof AddContactActivity) {
         ((AddContactActivity) getActivity()).setCompany(companies.get(position));
      }
   }

   @Override
   public void onDestroy() {
      // Completing the subject ends the debounce subscription, so text arriving later no longer
      // starts a search.
      super.onDestroy();
      if (querySubject != null) {
         querySubject.onCompleted();
      }
   }
}
