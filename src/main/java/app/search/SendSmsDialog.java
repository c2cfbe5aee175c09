/*
 * Dialog that sends an SMS to the number passed in the "to" argument. onCreateDialog inflates the
 * form, wires the send button and sender anchor to onClick, and starts loadSenders, which fills
 * senders and preselects the first. Tapping the anchor opens a popup list over senders, and
 * onSenderSelected records the pick. Send requires non-empty text and a chosen sender. sendSms
 * then shows a progress dialog and posts senderId, to and content; onSmsSent or onSmsError closes
 * the progress dialog and reports in a toast, and this dialog is dismissed only on success.
 */
package app.search;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.milatro.stringeex.R;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import model.SmsSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

public class SendSmsDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Read from the "to" argument in onCreateDialog; stays null when no arguments were set.
     */
    private String recipient;
    private BaseActivity hostActivity;
    private EditText smsInput;
    private View senderAnchor;
    private TextView senderText;
    private ProgressDialog progressDialog;
    private PopupWindow senderPopup;
    private ListView senderList;
    /**
     * Filled by loadSenders, shown by the popup adapter and indexed by onSenderSelected with the
     * tapped row, so all three share this one list.
     */
    private List<SmsSender> senders = new ArrayList();
    /**
     * Null until a sender reply brings at least one entry or the user picks one; onClick refuses
     * to send while it is null.
     */
    private SmsSender selectedSender;

    public SendSmsDialog() {
    }

    /**
     * Error listener for loadSenders, so a failed sender request leaves the list empty with no
     * message.
     */
    private static void ignoreSendersError(VolleyError error) {
    }

    /**
     * Clears the list first, so it holds only the entries from this response. With r == 0, the
     * first sender becomes the selection. If no senders came back, a toast is shown and dismiss() is
     * called. Any other r value, or a JSON error, leaves the list empty and the selection
     * unchanged. Request errors are dropped by ignoreSendersError.
     */
    private void loadSenders() {
        this.senders.clear();
        String url = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/sms/senders";
        RequestQueue requestQueue = RequestQueues.sharedQueue(this.getActivity());
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            // The reply can arrive after this.getActivity() starts returning null; nothing is touched then.
            if (this.getActivity() == null) {
                return;
            }
            try {
                if (response.getInt("r") == 0) {
                    JSONArray array = response.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        SmsSender sender = new SmsSender();
                        sender.setId(object.getInt("id"));
                        sender.setFrom(object.getString("from"));
                        senders.add(sender);
                    }
                    // Each reply with senders resets the selection to the first, replacing any
                    // earlier pick.
                    if (senders.size() > 0) {
                        selectedSender = senders.get(0);
                    }
                    if (selectedSender != null) {
                        senderText.setText(selectedSender.getFrom());
                    }
                    if (senders.size() == 0) {
                        ChatUtils.showLongToastRes(getActivity(), R.string.no_brandname);
                        this.dismiss();
                    }
                }
            } catch (
                    JSONException e) {
                e.printStackTrace();
            }
        }, SendSmsDialog::ignoreSendersError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(SendSmsDialog.this.getActivity()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };

        requestQueue.add(req);
    }

    /**
     * position comes from the ListView bound to senders, so it indexes the same list; the popup
     * closes once the choice is shown.
     */
    private void onSenderSelected(AdapterView<?> parent, View view, int position, long id) {
        this.selectedSender = this.senders.get(position);
        this.senderText.setText(this.selectedSender.getFrom());
        this.senderPopup.dismiss();
    }

    /**
     * Only r == 0 closes this dialog; any other code keeps it open and shows the server's "msg"
     * text, so the user can send again.
     */
    private void onSmsSent(JSONObject response) {
        if (this.getActivity() == null) {
            return;
        }

        // The progress dialog is cancellable, so the user may already have closed it; isShowing
        // guards the dismiss.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        try {
            if (response.getInt("r") == 0) {
                this.dismiss();
                ChatUtils.showLongToastRes(this.getActivity(), R.string.send_sms_success);
            } else {
                ChatUtils.showLongToast(this.getActivity(), response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void onSmsError(VolleyError error) {
        if (this.getActivity() == null) {
            return;
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // Errors without a message close the progress dialog silently, and the form stays open.
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this.getActivity(), error.getMessage());
        }

    }

    /**
     * Reached only from onClick after the text and sender checks, so selectedSender is non-null
     * here.
     */
    private void sendSms() {
        // Cancelling this progress dialog only closes it; the queued request still runs and its
        // callbacks still fire.
        this.progressDialog = ProgressDialog.show(this.getActivity(), "", this.getString(R.string.executing));
        this.progressDialog.setCancelable(true);
        this.progressDialog.show();
        // Trimmed the same way as the empty check, so leading and trailing spaces are never sent.
        String content = this.smsInput.getText().toString().trim();
        String url = PrefsHelper.getInstance(this.getContext()).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/sms/send";
        RequestQueue requestQueue = RequestQueues.sharedQueue(this.getActivity());
        Map<String, Object> data = new HashMap();
        data.put("senderId", this.selectedSender.getId());
        data.put("to", this.recipient);
        data.put("content", content);
        // Body has three keys: senderId as the chosen sender's int id, to as the recipient and
        // content as the trimmed text.
        JSONObject body = new JSONObject(data);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body, response -> this.onSmsSent(response), error -> this.onSmsError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(SendSmsDialog.this.getActivity()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };

        requestQueue.add(req);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a BaseActivity or the cast throws; it is kept for inflating the popup
        // in onClick.
        this.hostActivity = (BaseActivity) this.getActivity();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.recipient = bundle.getString("to");
        }
        View view = this.hostActivity.getLayoutInflater().inflate(R.layout.fragment_send_sms, null);
        this.smsInput = view.findViewById(R.id.et_sms);
        this.senderText = view.findViewById(R.id.tv_sender);
        Button sendSmsBtn = view.findViewById(R.id.btn_send);
        sendSmsBtn.setOnClickListener(this);
        this.senderAnchor = view.findViewById(R.id.v_senders);
        this.senderAnchor.setOnClickListener(this);
        // Senders are requested before the dialog is built; the reply fills senderText later.
        this.loadSenders();
        return (new AlertDialog.Builder(this.hostActivity)).setTitle(R.string.send_sms).setView(view).create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                // Whitespace-only text counts as empty.
                if (this.smsInput.getText().toString().trim().length() == 0) {
                    ChatUtils.showLongToastRes(this.getActivity(), R.string.sms_empty);
                } else if (null == this.selectedSender) {
                    ChatUtils.showLongToastRes(this.getActivity(), R.string.sender_not_selected);
                } else {
                    this.sendSms();
                }
                break;
            case R.id.v_senders:
                // The popup and its ListView are built once and reused; later taps only rebind the
                // adapter.
                if (null == this.senderPopup) {
                    View popupView = this.hostActivity.getLayoutInflater().inflate(R.layout.fragment_senders, null);
                    this.senderList = (ListView) popupView.findViewById(R.id.lv_senders);
                    // -2 is WRAP_CONTENT for both sizes, and -1 gives an opaque white background.
                    this.senderPopup = new PopupWindow(popupView, -2, -2);
                    this.senderPopup.setBackgroundDrawable(new ColorDrawable(-1));
                    this.senderPopup.setOutsideTouchable(true);
                    // setElevation exists only from API 21, so older devices get a flat popup.
                    if (Build.VERSION.SDK_INT >= 21) {
                        this.senderPopup.setElevation(20.0F);
                    }
                }
                // A new adapter over the live senders list is bound on every tap, so senders
                // loaded after the first open also show.
                ArrayAdapter<SmsSender> adapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_expandable_list_item_1, android.R.id.text1, this.senders);
                this.senderList.setAdapter(adapter);
                this.senderList.setOnItemClickListener((parent, vx, position, id) -> {
                    this.onSenderSelected(parent, vx, position, id);
                });
                // Gravity 17 is CENTER, so the popup is centred in the window; senderAnchor only
                // supplies the window token.
                this.senderPopup.showAtLocation(this.senderAnchor, 17, 0, 0);
                break;
        }

    }
}
