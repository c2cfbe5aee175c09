package app.search;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import app.adapter.ContactAdapter;
import app.adapter.QueueAdapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import com.milatro.softphone.activity.IncomingCallActivity;
import com.milatro.softphone.activity.OutgoingCallActivity;
import com.milatro.stringeex.R;

import model.Contact;
import model.Queue2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists either online agents or queues, chosen by the "is_choose_agent" argument. A picked agent
 * is added to the call or receives a transfer depending on "isAddParticipant". A picked queue
 * always receives a transfer.
 */
public class ChooseAgentDialogFragment extends DialogFragment {

   private ContactAdapter agentAdapter;
   private QueueAdapter queueAdapter;
   private List<Contact> agents = new ArrayList<>();
   private List<Contact> filteredAgents = new ArrayList<>();
   private List<Queue2> queues = new ArrayList<>();
   private List<Queue2> filteredQueues = new ArrayList<>();
   private boolean chooseAgent;
   private boolean addParticipantMode; // true = add participant mode, false = transfer mode
   private BaseActivity callActivity;
   private EditText searchInput;
   private RecyclerView agentList;
   private ProgressDialog progressDialog;

   @NonNull
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle args = getArguments();
      // Both flags default to false, so with neither set the dialog shows queues and transfers.
      chooseAgent = args.getBoolean("is_choose_agent", false);
      addParticipantMode = args.getBoolean("isAddParticipant", false);

      // The host must be a BaseActivity or this cast throws. Call ids are read only when it is an
      // outgoing or incoming call activity, and otherwise the requests carry a null callId.
      callActivity = (BaseActivity) getActivity();
      View view = callActivity.getLayoutInflater().inflate(R.layout.fragment_choose_agent, null);
      searchInput = view.findViewById(R.id.et_search);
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
            RecyclerView.Adapter adapter = null;
            // Empty text restores the full list. Text of only spaces is trimmed to nothing and
            // returns early, leaving the current adapter in place.
            if (query.length() > 0) {
               query = query.trim();
               if (query.length() > 0) {
                  if (!chooseAgent) {
                     // The queue adapter is rebuilt with a click handler that matches its list.
                     // Filtered results use onFilteredQueueClicked, so position indexes
                     // filteredQueues, while the full list uses queues.
                     filteredQueues = filterQueues(query);
                     queueAdapter = new QueueAdapter(getActivity(), filteredQueues, ChooseAgentDialogFragment.this::onFilteredQueueClicked);
                     adapter = queueAdapter;
                  } else {
                     filteredAgents = filterAgents(query);
                     // Agent clicks read agentAdapter.getItem, so the rebuilt adapter alone
                     // decides which contact a position maps to.
                     updateAgentList(filteredAgents);
                     adapter = agentAdapter;
                  }
               } else {
                  return;
               }
            } else {
               if (!chooseAgent) {
                  queueAdapter = new QueueAdapter(getActivity(), queues, ChooseAgentDialogFragment.this::onQueueItemClicked);
                  adapter = queueAdapter;
               } else {
                  updateAgentList(agents);
                  adapter = agentAdapter;
               }
            }

            // A new adapter is attached on every edit, and nothing carries over from the previous
            // one.
            agentList.setAdapter(adapter);
         }
      });
      agentList = view.findViewById(R.id.lv_agents);
      agentList.setLayoutManager(new LinearLayoutManager(getActivity()));
      agentList.setHasFixedSize(true);
      // The adapter is created before the load starts because the success handlers refresh it. It
      // holds the same list that the handler fills.
      if (chooseAgent) {
         updateAgentList(agents);
         agentList.setAdapter(agentAdapter);
         loadOnlineAgents();
      } else {
         queueAdapter = new QueueAdapter(callActivity, queues, ChooseAgentDialogFragment.this::onQueueClicked);
         agentList.setAdapter(queueAdapter);
         loadQueues();
      }

      String title = getString(R.string.choose_agent);
      if (!chooseAgent) title = getString(R.string.choose_queue);
      return new AlertDialog.Builder(callActivity).setTitle(title)
          .setView(view)
          .create();
   }

   private void loadOnlineAgents() {
      String requestUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example") + "/v1/agent/listonline";
      RequestQueue requestQueue = RequestQueues.sharedQueue(getContext());
      requestQueue.add(new JsonObjectRequest(Request.Method.GET, requestUrl, null,
          this::onAgentsLoaded,
          ChooseAgentDialogFragment::onAgentsError) {
         @Override
         public Map<String, String> getHeaders() {
            Map<String, String> params2 = new HashMap<>();
            params2.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
            return params2;
         }
      });
   }

   private void loadQueues() {
      // Queues come from a POST whose body names the path and method to use. The reply wraps the
      // queue data under resFromPccApi.
      String requestUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example") + "/v1/pccconfig";
      Map<String, String> params = new HashMap<>();
      params.put("uri", "v1/queue");
      params.put("method", "GET");
      JSONObject data = new JSONObject(params);
      RequestQueue requestQueue = RequestQueues.sharedQueue(getActivity());
      requestQueue.add(new JsonObjectRequest(Request.Method.POST, requestUrl, data,
          this::onQueuesLoaded,
          ChooseAgentDialogFragment::onQueuesError) {
         @Override
         public Map<String, String> getHeaders() {
            Map<String, String> params2 = new HashMap<>();
            params2.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
            return params2;
         }
      });
   }

   private void updateAgentList(List<Contact> agentList) {
      // This only builds the adapter, so callers must still attach it to the list themselves.
      agentAdapter = new ContactAdapter(getActivity(), agentList, this::onAgentClicked);
   }

   /**
    * This is a case-insensitive substring match that keeps the order of agents, e.g. "AN" matches
    * "Dan" and "Anna". Names that are null never match.
    */
   private List<Contact> filterAgents(String query) {
      List<Contact> filteredAgents = new ArrayList<>();
      for (int i = 0; i < agents.size(); i++) {
         String name = agents.get(i).getName();
         if (name != null && name.toLowerCase().contains(query.toLowerCase())) {
            filteredAgents.add(agents.get(i));
         }
      }

      return filteredAgents;
   }

   private List<Queue2> filterQueues(String query) {
      List<Queue2> filteredQueues = new ArrayList<>();
      for (int i = 0; i < queues.size(); i++) {
         String name = queues.get(i).getName();
         if (name != null && name.toLowerCase().contains(query.toLowerCase())) {
            filteredQueues.add(queues.get(i));
         }
      }

      return filteredQueues;
   }

   private void onAgentsLoaded(JSONObject response) {
      if (getActivity() == null) return;
      try {
         int r = response.getInt("r");
         if (r == 0) {
            JSONArray agentArray = response.getJSONArray("data");
            for (int i = 0; i < agentArray.length(); i++) {
               JSONObject obj = agentArray.getJSONObject(i);
               // Skip the signed-in account itself
               if (!obj.getString("id").equals(PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.account_id", ""))) {
                  Contact contact = new Contact();
                  // getString throws when id, name, email or extension is missing. The loop stops
                  // there, the sort and refresh are skipped, and rows added so far stay in agents.
                  contact.setId(obj.getString("id"));
                  contact.setName(obj.getString("name"));
                  contact.setEmail(obj.getString("email"));
                  contact.setSipExtension(obj.getString("sip_phone_extension"));
                  contact.setType(1);
                  agents.add(contact);
               }
            }

            // String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
            Collections.sort(agents, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            agentAdapter.notifyDataSetChanged();
         } else {
            ChatUtils.showLongToast(getActivity(), response.optString("msg"));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   private static void onAgentsError(VolleyError error) {

   }

   private void onQueuesLoaded(JSONObject response) {
      if (getActivity() == null) return;
      try {
         int r = response.getInt("r");
         if (r == 0) {
            // Any missing level in resFromPccApi.data.queues throws and is only logged, so the
            // queue list stays empty.
            JSONArray queueArray = response.getJSONObject("resFromPccApi").getJSONObject("data").getJSONArray("queues");
            for (int i = 0; i < queueArray.length(); i++) {
               JSONObject obj = queueArray.getJSONObject(i);
               Queue2 queue2 = new Queue2(obj.getString("id"), obj.getString("name"));
               queues.add(queue2);
            }

            Collections.sort(queues, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            queueAdapter.notifyDataSetChanged();
         } else {
            ChatUtils.showLongToast(getActivity(), response.optString("msg"));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   private static void onQueuesError(VolleyError error) {

   }

   private void onAgentClicked(View view, int position, boolean isLongClick) {
      Contact contact = agentAdapter.getItem(position);
      if (addParticipantMode) {
         addParticipant(contact);
      } else {
         transferToAgent(contact);
      }
   }

   private void onQueueClicked(View view, int position, boolean isLongClick) {
      // This handler and onQueueItemClicked are attached only while the full list is shown, so
      // position indexes queues.
      Queue2 queue2 = queues.get(position);
      transferToQueue(queue2);
   }

   private void onQueueItemClicked(View view, int position, boolean isLongClick) {
      Queue2 queue2 = queues.get(position);
      transferToQueue(queue2);
   }

   private void onFilteredQueueClicked(View view, int position, boolean isLongClick) {
      Queue2 queue2 = filteredQueues.get(position);
      transferToQueue(queue2);
   }

   private void transferToAgent(Contact agent) {
      // The dialog is kept in a field so the result handler can dismiss it. It can be cancelled,
      // which does not stop the request.
      progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.transfering));
      progressDialog.setCancelable(true);
      dismiss();

      String requestUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example") + "/v1/call/transfer";
      RequestQueue requestQueue = RequestQueues.sharedQueue(getActivity());
      Map<String, Object> params = new HashMap<>();

      JSONObject to = new JSONObject();
      try {
         // An agent target uses type "internal" with its number. A queue target uses type "queue"
         // with the queue id as the number.
         to.put("type", "internal");
         to.put("number", agent.getExtension());
         to.put("alias", agent.getName());
      } catch (JSONException e) {
         e.printStackTrace();
      }

      String callId = null;
      if (callActivity instanceof OutgoingCallActivity) {
         callId = ((OutgoingCallActivity) callActivity).getCallId();
      } else if (callActivity instanceof IncomingCallActivity) {
         callId = ((IncomingCallActivity) callActivity).getCallId();
      }

      params.put("callId", callId);
      params.put("to", to);
      JSONObject data = new JSONObject(params);

      requestQueue.add(new JsonObjectRequest(Request.Method.POST, requestUrl, data,
          this::onTransferResult,
          this::onTransferError) {
         @Override
         public Map<String, String> getHeaders() {
            Map<String, String> params2 = new HashMap<>();
            params2.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
            return params2;
         }
      });
   }

   private void onTransferResult(JSONObject response) {
      // The user may already have cancelled the dialog, so it is dismissed only while showing.
      if (progressDialog != null && progressDialog.isShowing()) {
         progressDialog.dismiss();
      }
      try {
         int r = response.getInt("r");
         // An r of 0 means success. Otherwise the server text is read from "message", not from
         // "msg" as the list handlers do.
         if (r == 0) {
            ChatUtils.showLongToastRes(callActivity, R.string.transfer_success);
         } else {
            ChatUtils.showLongToast(callActivity, response.optString("message"));
         }

         dismiss();
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   private void onTransferError(VolleyError error) {
      if (progressDialog != null && progressDialog.isShowing()) {
         progressDialog.dismiss();
      }
      ChatUtils.showLongToast(callActivity, error.toString());
   }

   private void transferToQueue(Queue2 queue) {
      progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.transfering));
      progressDialog.setCancelable(true);
      dismiss();

      String requestUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example") + "/v1/call/transfer";
      RequestQueue requestQueue = RequestQueues.sharedQueue(getActivity());
      Map<String, Object> params = new HashMap<>();

      JSONObject to = new JSONObject();
      try {
         to.put("type", "queue");
         to.put("number", queue.getId());
         to.put("alias", queue.getName());
      } catch (JSONException e) {
         e.printStackTrace();
      }

      String callId = null;
      if (callActivity instanceof OutgoingCallActivity) {
         callId = ((OutgoingCallActivity) callActivity).getCallId();
      } else if (callActivity instanceof IncomingCallActivity) {
         callId = ((IncomingCallActivity) callActivity).getCallId();
      }

      params.put("callId", callId);
      params.put("to", to);
      JSONObject data = new JSONObject(params);

      requestQueue.add(new JsonObjectRequest(Request.Method.POST, requestUrl, data,
          this::onQueueTransferResult,
          ChooseAgentDialogFragment::onQueueTransferError) {
         @Override
         public Map<String, String> getHeaders() {
            Map<String, String> params2 = new HashMap<>();
            params2.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
            return params2;
         }
      });
   }

   private void onQueueTransferResult(JSONObject response) {
      if (progressDialog != null && progressDialog.isShowing()) {
         progressDialog.dismiss();
      }
      try {
         int r = response.getInt("r");
         if (r == 0) {
            ChatUtils.showLongToastRes(callActivity, R.string.transfer_success);
         } else {
            ChatUtils.showLongToast(callActivity, response.optString("message"));
         }

         dismiss();
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   private static void onQueueTransferError(VolleyError error) {

   }

   // ==================== ADD PARTICIPANT ====================

   private void addParticipant(Contact agent) {
      progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.adding));
      progressDialog.setCancelable(true);
      dismiss();

      String requestUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example") + "/v1/call/addparticipant";
      RequestQueue requestQueue = RequestQueues.sharedQueue(getActivity());
      Map<String, Object> params = new HashMap<>();

      // Get current call info to build "from" field
      String callId = null;
      String myNumber = null;
      String myType = null;
      // From an outgoing call the caller side is our own from-number, typed internal. From an
      // incoming call it is the remote phone, typed external. The alias repeats the number.
      if (callActivity instanceof OutgoingCallActivity) {
         callId = ((OutgoingCallActivity) callActivity).getCallId();
         myNumber = ((OutgoingCallActivity) callActivity).getFromNumber();
         myType = "internal";
      } else if (callActivity instanceof IncomingCallActivity) {
         callId = ((IncomingCallActivity) callActivity).getCallId();
         myNumber = ((IncomingCallActivity) callActivity).getCallPhone();
         myType = "external";
      }

      JSONObject from = new JSONObject();
      try {
         from.put("type", myType);
         from.put("number", myNumber);
         from.put("alias", myNumber);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      JSONObject to = new JSONObject();
      try {
         to.put("type", "internal");
         to.put("number", agent.getExtension());
         to.put("alias", agent.getName());
      } catch (JSONException e) {
         e.printStackTrace();
      }

      params.put("callId", callId);
      params.put("spyCall", false);
      params.put("from", from);
      params.put("to", to);
      JSONObject data = new JSONObject(params);

      requestQueue.add(new JsonObjectRequest(Request.Method.POST, requestUrl, data,
          this::onAddParticipantResult,
          this::onAddParticipantError) {
         @Override
         public Map<String, String> getHeaders() {
            Map<String, String> params2 = new HashMap<>();
            params2.put("X-MILATRO-AUTH", PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.authen_token", ""));
            return params2;
         }
      });
   }

   private void onAddParticipantResult(JSONObject response) {
      if (progressDialog != null && progressDialog.isShowing()) {
         progressDialog.dismiss();
      }
      try {
         int r = response.getInt("r");
         if (r == 0) {
            ChatUtils.showLongToastRes(callActivity, R.string.add_success);
         } else {
            ChatUtils.showLongToast(callActivity, response.optString("message"));
         }

         dismiss();
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   private void onAddParticipantError(VolleyError error) {
      if (progressDialog != null && progressDialog.isShowing()) {
         progressDialog.dismiss();
      }
      ChatUtils.showLongToast(callActivity, error.toString());
   }
}
