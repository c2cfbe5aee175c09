/*
 * Dialog used during a call to pick a number, either to transfer the call or, when the
 * "isAddParticipant" argument is true, to add that number as a participant. onCreateDialog loads
 * device contacts unless the runtime permission is missing, in which case a PermissionDialog is
 * shown instead. Typing filters allContacts by name or phone and rebinds the list. Tapping a
 * contact, or the button beside the search field, sends the number. transferCall and
 * addParticipant each show a progress dialog, close this dialog, read the call id from the host
 * call activity and post JSON through the shared Volley queue; the result callbacks close the
 * progress dialog and report through a toast on the host.
 */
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
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ContactAdapter;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import com.milatro.softphone.activity.IncomingCallActivity;
import com.milatro.softphone.activity.OutgoingCallActivity;
import com.milatro.stringeex.R;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import model.Contact;

import app.permission.PermissionDialog;
import app.permission.PermissionHelper;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferToPhoneDialog extends DialogFragment implements View.OnClickListener {
    private EditText searchInput;
    private RecyclerView resultList;
    private ContactAdapter resultAdapter;
    private ProgressDialog progressDialog;
    /**
     * Cast from getActivity in onCreateDialog and kept so request callbacks can still show toasts
     * after this dialog is dismissed.
     */
    private BaseActivity host;
    /**
     * Replaced as a whole by loadContacts; filtering only reads it.
     */
    private List<Contact> allContacts = new ArrayList<Contact>();
    private List<Contact> filteredContacts = new ArrayList<Contact>();
    /**
     * Read from the arguments once; stays false when no arguments are given.
     */
    private boolean isAddParticipant;

    public TransferToPhoneDialog() {
    }

    private static void ignoreTransferError(VolleyError error) {
    }

    /**
     * Name matching ignores case, while phone matching is an exact substring test: for input "ann"
     * a contact named "Joanne" matches, and input "555" matches a phone containing "555" but not
     * "5 55".
     */
    private List<Contact> filterContacts(String input) {
        List<Contact> contacts = new ArrayList();

        for (int i = 0; i < this.allContacts.size(); ++i) {
            Contact contact = (Contact) this.allContacts.get(i);
            String name = contact.getName();
            String phone = contact.getPhone();
            if (name != null && name.toLowerCase().contains(input.toLowerCase()) || phone != null && phone.contains(input)) {
                contacts.add(contact);
            }
        }

        return contacts;
    }

    /**
     * Both callbacks close the progress dialog; an error is shown as a toast. The call id stays
     * null when the host is neither call activity.
     */
    private void transferCall(String number) {
        // The progress dialog is attached to the activity, so it stays on screen after this dialog
        // is dismissed on the next line.
        this.progressDialog = ProgressDialog.show(this.getActivity(), "", this.getString(R.string.transfering));
        this.progressDialog.setCancelable(true);
        this.dismiss();
        String callId = null;
        String url = PrefsHelper.getInstance(this.getContext()).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/call/transfer";
        RequestQueue requestQueue = RequestQueues.sharedQueue(this.getActivity());
        Map<String, Object> params = new HashMap();
        JSONObject to = new JSONObject();

        try {
            to.put("type", "external");
            // A string recognised as a phone number is normalised; anything else, such as a typed
            // name, is sent as typed. number and alias always carry the same value.
            to.put("number", ChatUtils.isPhoneNumber(number) ? ChatUtils.normalizePhone(number) : number);
            to.put("alias", ChatUtils.isPhoneNumber(number) ? ChatUtils.normalizePhone(number) : number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.host instanceof OutgoingCallActivity) {
            callId = ((OutgoingCallActivity) this.host).getCallId();
        } else if (this.host instanceof IncomingCallActivity) {
            callId = ((IncomingCallActivity) this.host).getCallId();
        }

        params.put("callId", callId);
        params.put("to", to);
        JSONObject body = new JSONObject(params);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body, response -> {
            this.onTransferResult(response);
        }, error -> {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // host is used here because this dialog was dismissed before the request was queued.
            ChatUtils.showLongToast(this.host, error.toString());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TransferToPhoneDialog.this.getActivity()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };

        requestQueue.add(req);
    }

    /**
     * Unlike transferCall, the target always goes through normalizePhone; the button path checks
     * isPhoneNumber first, while the list path only checks for a non-empty phone.
     */
    private void addParticipant(String number) {
        this.progressDialog = ProgressDialog.show(this.getActivity(), "", this.getString(R.string.adding));
        this.progressDialog.setCancelable(true);
        this.dismiss();
        String callId = null;
        String url = PrefsHelper.getInstance(this.getContext()).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/call/addparticipant";
        RequestQueue requestQueue = RequestQueues.sharedQueue(this.getActivity());
        Map<String, Object> params = new HashMap();
        // fromNumber and fromType stay null when the host is neither call activity.
        String fromNumber = null;
        String fromType = null;
        if (this.host instanceof OutgoingCallActivity) {
            callId = ((OutgoingCallActivity) this.host).getCallId();
            fromNumber = ((OutgoingCallActivity) this.host).getAgentNumber();

            // On an outgoing call the agent's own number is the source, marked internal.
            fromType = "internal";
        } else if (this.host instanceof IncomingCallActivity) {
            // On an incoming call the source is the number stored under "number_selected", marked
            // external; an empty default is used when none is saved.
            String fromNumberSelected = PrefsHelper.getInstance(this.requireContext()).getString("com.milatro.softphone.number_selected", "");
            fromType = "external";
            // The selected number is sent without its leading "+"
            if (fromNumberSelected.startsWith("+")) {
                // Example: "+123" becomes "123".
                fromNumber = fromNumberSelected.substring(1);
            } else {
                fromNumber = fromNumberSelected;
            }
            callId = ((IncomingCallActivity) this.host).getCallId();
        }

        JSONObject from = new JSONObject();
        try {
            from.put("type", fromType);
            from.put("number", fromNumber);
            from.put("alias", fromNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject to = new JSONObject();
        try {
            to.put("type", "external");
            to.put("number", ChatUtils.normalizePhone(number));
            to.put("alias", ChatUtils.normalizePhone(number));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("callId", callId);
        params.put("spyCall", false);
        params.put("from", from);
        params.put("to", to);
        JSONObject body = new JSONObject(params);
        body.toString();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body, response -> {
            this.onAddParticipantResult(response);
        }, error -> {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            ChatUtils.showLongToast(this.host, error.toString());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TransferToPhoneDialog.this.getActivity()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };

        requestQueue.add(req);
    }

    /**
     * A new adapter is made for each list shown, so onResultSelected resolves the position through
     * whichever list is currently bound.
     */
    private void showResults(List<Contact> resultItems) {
        this.resultAdapter = new ContactAdapter(this.getActivity(), resultItems, (view, position, longClick) -> {
            this.onResultSelected(view, position, longClick);
        });
        this.resultList.setAdapter(this.resultAdapter);
    }

    /**
     * This dialog is dismissed whatever r is, but a reply without r throws and skips both the
     * toast and the dismiss.
     */
    private void onAddParticipantResult(JSONObject response) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        try {
            if (response.getInt("r") == 0) {
                ChatUtils.showLongToastRes(this.host, R.string.add_success);
            } else {
                ChatUtils.showLongToast(this.host, response.optString("message"));
            }

            this.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void ignoreAddError(VolleyError error) {
    }

    /**
     * In add mode a contact with no phone is ignored; in transfer mode its phone is handed to
     * transferCall unchecked.
     */
    private void onResultSelected(View view, int position, boolean longClick) {
        Contact contact = this.resultAdapter.getContact(position);
        boolean addParticipant = this.isAddParticipant;
        String phone = contact.getPhone();
        if (addParticipant) {
            if (phone != null && phone.length() > 0) {
                this.addParticipant(phone);
            }
        } else {
            this.transferCall(phone);
        }

    }

    /**
     * Success shows the transfer message and failure the server's "message" text, and then this
     * dialog is dismissed; a reply without r skips both.
     */
    private void onTransferResult(JSONObject response) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        try {
            if (response.getInt("r") == 0) {
                ChatUtils.showLongToastRes(this.host, R.string.transfer_success);
            } else {
                ChatUtils.showLongToast(this.host, response.optString("message"));
            }

            this.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.isAddParticipant = bundle.getBoolean("isAddParticipant");
        }

        this.host = (BaseActivity) this.getActivity();
        View view = this.host.getLayoutInflater().inflate(R.layout.fragment_transfer_to_phone, null);
        this.searchInput = (EditText) view.findViewById(R.id.et_search);
        // Only afterTextChanged acts: non-empty text filters, whitespace-only text keeps the
        // current list, and cleared text restores all contacts.
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                if (input.length() > 0) {
                    String trimInput = input.trim();
                    // Example: typing "  " after a filter keeps the filtered list shown.
                    if (trimInput.length() <= 0) {
                        return;
                    }

                    // filteredContacts only records the last filter result; selection reads the
                    // adapter, not this field.
                    filteredContacts = filterContacts(trimInput);
                    showResults(filteredContacts);
                } else {
                    showResults(allContacts);
                }

            }
        });
        ImageButton searchBtn = (ImageButton) view.findViewById(R.id.btn_transfer);
        searchBtn.setOnClickListener(this);
        this.resultList = (RecyclerView) view.findViewById(R.id.lv_search);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        this.resultList.setLayoutManager(layoutManager);
        this.resultList.setHasFixedSize(true);
        // From Marshmallow on, contacts are read only when permission is already granted;
        // otherwise the PermissionDialog is shown and the list stays empty here.
        if (ChatUtils.hasMarshmallow() && !PermissionHelper.hasPermission(this.getActivity())) {
            PermissionDialog dialog = new PermissionDialog(this.getActivity());
            dialog.show();
        } else {
            this.loadContacts();
        }

        return (new AlertDialog.Builder(this.host)).setTitle(R.string.choose_number).setView(view).create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_transfer:
                // The search text itself is the number; add mode requires it to pass
                // isPhoneNumber, while transfer sends whatever was typed, even an empty string.
                String number = this.searchInput.getText().toString().trim();
                if (this.isAddParticipant) {
                    if (ChatUtils.isPhoneNumber(number)) {
                        this.addParticipant(number);
                    } else {
                        ChatUtils.showLongToastRes(this.getActivity(), R.string.not_a_phone);
                    }
                } else {
                    this.transferCall(number);
                }
                break;
        }

    }

    /**
     * Replaces allContacts and shows the full list; any filter text already typed is not
     * reapplied.
     */
    public void loadContacts() {
        List<Contact> contacts = ChatUtils.loadPhoneContacts(this.getActivity());
        this.allContacts = contacts;
        this.showResults(contacts);
    }
}
