/*
 * Runs a settings screen that first shows values saved in preferences and then refreshes them from
 * the server. onCreateView wires the views and rebuilds the numbers list from stored JSON. It then
 * sends four authenticated Volley requests, whose handlers update views and write results back to
 * preferences. All taps, including the items inside the two lazily built popups, go through
 * onClick: logout confirmation, password change, status change (sent with updateStatus and shown
 * only after the server confirms it), profile editing through startActivityForResult, and choosing
 * a number. The numbers list and numbersAdapter are shared by onCreateView, handleSystemConfig and
 * onNumberSelected.
 */
package app.search;

import base.BaseActivity;

import app.helpers.AppState;
import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import app.client.ChatClient;

import app.adapter.NumberAdapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.milatro.softphone.activity.ChangePasswordActivity;
import com.milatro.softphone.activity.EditProfileActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.milatro.stringeex.R;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends ConnectionStateFragment implements View.OnClickListener {
    /**
     * Backing list for numbersAdapter. It is cleared and refilled in place, never replaced, so
     * notifyDataSetChanged is enough to refresh the adapter built from it.
     */
    private List<String> numbers = new ArrayList<>();

    private TextView nameText;
    private TextView extensionText;
    private TextView numberText;
    /**
     * Holds the agent's manual status label written by showStatus, separate from the inherited
     * statusText used for the connection message.
     */
    private TextView statusText3;
    private TextView phoneText;

    private ImageView statusIcon;
    private View statusButton;
    private View numbersButton;

    private ListView numbersListView;
    private NumberAdapter numbersAdapter;
    /**
     * Both popups are created on their first tap and reused after that.
     */
    private PopupWindow statusPopup;
    private PopupWindow numbersPopup;
    private CircleImageView avatarImage;

    private void fetchAccountInfo() {
        String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        String url = baseUrl + "/v1/account/getinfo";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                this::handleAccountInfo,
                SettingsFragment::ignoreAccountError) {
            // Headers are built when the queue asks for them, so the token is read from
            // preferences at send time; an empty string is sent if none is stored.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String authenToken = PrefsHelper.getInstance(SettingsFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", authenToken);
                return headers;
            }
        };
        RequestQueues.sharedQueue(getActivity()).add(request);
    }

    /**
     * Same request pattern as fetchAccountInfo, aimed at the avatar endpoint; the result goes to
     * handleAvatar.
     */
    private void fetchAvatar() {
        String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        String url = baseUrl + "/v1/account/getavatar";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                this::handleAvatar,
                SettingsFragment::ignoreAvatarError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String authenToken = PrefsHelper.getInstance(SettingsFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", "");
                    headers.put("X-MILATRO-AUTH", authenToken);
                return headers;
            }
        };
        RequestQueues.sharedQueue(getActivity()).add(request);
    }

    /**
     * Same request pattern, aimed at the current-agent endpoint; handleAgentInfo fills the
     * extension and status.
     */
    private void fetchAgentInfo() {
        String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        String url = baseUrl + "/v1/agent/current";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                this::handleAgentInfo,
                SettingsFragment::ignoreAgentError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String authenToken = PrefsHelper.getInstance(SettingsFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", authenToken);
                return headers;
            }
        };
        RequestQueues.sharedQueue(getActivity()).add(request);
    }

    /**
     * Uses POST with a null body, unlike the other fetches; the response goes to
     * handleSystemConfig.
     */
    private void fetchSystemConfig() {
        String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        String url = baseUrl + "/v1/systemconfig";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                this::handleSystemConfig,
                SettingsFragment::ignoreConfigError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String authenToken = PrefsHelper.getInstance(SettingsFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", authenToken);
                return headers;
            }
        };
        RequestQueues.sharedQueue(getActivity()).add(request);
    }

    /**
     * Acts only when "r" is 0; other codes change nothing. A missing "r" or "data" throws and is
     * caught, which leaves the screen on its stored values.
     */
    private void handleAccountInfo(JSONObject json) {
        // The response can arrive after the fragment has left its activity; without this guard the
        // preference writes and view updates would run with no context.
        if (getActivity() == null) return;
        try {
            int r = json.getInt("r");
            if (r == 0) {
                JSONObject dataObject = json.getJSONObject("data");
                String phone = dataObject.optString("phone");
                String name = dataObject.optString("name");
                PrefsHelper.getInstance(getActivity()).putString("com.milatro.softphone.user_name", name);
                PrefsHelper.getInstance(getActivity()).putString("com.milatro.softphone.phone", phone);
                nameText.setText(name);
                // optString gives "" for a missing key; the check against the text "null" also
                // catches a null value that came back as that string. Both cases show "N/A",
                // although the raw value has already been stored.
                if (phone == null || phone.length() == 0 || phone.equalsIgnoreCase("null")) {
                    phoneText.setText("N/A");
                } else {
                    phoneText.setText(phone);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failed background fetches are dropped on purpose, so the values loaded from preferences in
     * onCreateView stay on screen.
     */
    private static void ignoreAccountError(VolleyError error) {
    }

    private static void ignoreAvatarError(VolleyError error) {
    }

    /**
     * getString throws when "url" is missing, and the catch skips the update. A usable URL is
     * saved so the next onCreateView can load the avatar before the network answers.
     */
    private void handleAvatar(JSONObject json) {
        if (getActivity() == null) return;
        try {
            int r = json.getInt("r");
            if (r == 0) {
                JSONObject dataObject = json.getJSONObject("data");
                String url = dataObject.getString("url");
                if (url != null && url.length() > 0 && !url.equalsIgnoreCase("null")) {
                    PrefsHelper.getInstance(getActivity()).putString("com.milatro.softphone.avatar", url);
                    ChatUtils.loadAvatar(url, "", avatarImage, 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is data.agent; the extension falls back to "N/A" when it is empty or the text
     * "null". The status goes to showStatus, which leaves the display unchanged for values it does
     * not know.
     */
    private void handleAgentInfo(JSONObject json) {
        if (getActivity() == null) return;
        try {
            int r = json.getInt("r");
            if (r == 0) {
                JSONObject dataObject = json.getJSONObject("data");
                JSONObject agentObject = dataObject.getJSONObject("agent");
                String extension = agentObject.optString("sip_phone_extension");
                String status = agentObject.optString("manual_status");
                if (extension == null || extension.equalsIgnoreCase("null") || extension.length() <= 0) {
                    extensionText.setText("N/A");
                } else {
                    extensionText.setText(extension);
                }
                showStatus(status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void ignoreAgentError(VolleyError error) {
    }

    /**
     * Reads hotlineNumbers.data.numbers[i].number. For example
     * {"r":0,"hotlineNumbers":{"data":{"numbers":[{"number":"101"},{"number":"102"}]}}} stores
     * ["101","102"] and refills the list in that order. Any missing level or a missing "number"
     * throws, and the whole update is skipped.
     */
    private void handleSystemConfig(JSONObject json) {
        if (getActivity() == null) return;
        try {
            int r = json.getInt("r");
            if (r == 0) {
                JSONObject hotlineNumbersObject = json.getJSONObject("hotlineNumbers");
                JSONObject dataObject = hotlineNumbersObject.getJSONObject("data");
                JSONArray numbers = dataObject.getJSONArray("numbers");
                JSONArray numbersArray = new JSONArray();
                if (numbers != null && numbers.length() > 0) {
                    for (int i = 0; i < numbers.length(); i++) {
                        JSONObject numberObject = numbers.getJSONObject(i);
                        String number = numberObject.getString("number");
                        numbersArray.put(number);
                    }
                }
                // An empty list never overwrites stored numbers. The open screen's list takes the
                // stored numbers too.
                if (numbersArray.length() > 0) {
                    PrefsHelper.getInstance(getActivity()).putString("com.milatro.softphone.sip_numbers", numbersArray.toString());
                    // The adapter's selected position is not recomputed here, so it keeps the
                    // index set in onCreateView or by the last selection.
                    this.numbers.clear();
                    for (int i = 0; i < numbersArray.length(); i++) {
                        this.numbers.add(numbersArray.getString(i));
                    }
                    numbersAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void ignoreConfigError(VolleyError error) {
    }

    /**
     * ChatUtils.logout receives the host activity cast to BaseActivity, so this fragment must be
     * hosted by one. The session is cleared only after that call returns.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        ChatUtils.logout((BaseActivity) getActivity());
        ChatUtils.clearSession(getContext());
    }

    private static void onLogoutCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The same position indexes both numbers and the adapter. The chosen value is saved so that
     * onCreateView can restore the highlight and the label.
     */
    private void onNumberSelected(AdapterView parent, View view1, int position, long id) {
        numbersAdapter.setSelectedPosition(position);
        numberText.setText(numbers.get(position));
        PrefsHelper.getInstance(getActivity()).putString("com.milatro.softphone.number_selected", (String) numbersAdapter.getItem(position));
        numbersPopup.dismiss();
    }

    /**
     * status is captured when the request is sent, and it is shown only after the server answers
     * with r 0. Otherwise the server's "msg" is shown as a toast and the old display stays.
     */
    private void handleStatusUpdate(String status, JSONObject json) {
        if (getActivity() == null) return;
        try {
            int r = json.getInt("r");
            if (r == 0) {
                showStatus(status);
            } else {
                String msg = json.optString("msg");
                ChatUtils.showLongToast(getActivity(), msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Network failures produce a toast only when the error carries a message; unlike the other
     * handlers, this one does not check that an activity is still attached.
     */
    private void handleStatusError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(getActivity(), error.getMessage());
        }
    }

    /**
     * Maps the four server status strings to an icon and a label. Any other value, including ""
     * from a missing field, leaves the previous display. The strings must match those sent from
     * the popup cases in onClick.
     */
    private void showStatus(String status) {
        if (status == null) return;
        if (status.equals("AVAILABLE")) {
            statusIcon.setImageResource(R.drawable.status_ic_available);
            statusText3.setText(R.string.available);
        } else if (status.equals("LUNCH BREAK")) {
            statusIcon.setImageResource(R.drawable.status_ic_lunch_break);
            statusText3.setText(R.string.lunch_break);
        } else if (status.equals("SHORT BREAK")) {
            statusIcon.setImageResource(R.drawable.status_ic_short_break);
            statusText3.setText(R.string.short_break);
        } else if (status.equals("NOT AVAILABLE")) {
            statusIcon.setImageResource(R.drawable.status_ic_not_available);
            statusText3.setText(R.string.not_available);
        }
    }

    /**
     * Sends a PUT with the body {"manual_status": status}, for example {"manual_status":"SHORT
     * BREAK"}, using the same token header as the fetches. The reply is passed to
     * handleStatusUpdate together with the requested status.
     */
    private void updateStatus(String status) {
        String baseUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.callcenter.example");
        String url = baseUrl + "/v1/agent/updatestatus";
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("manual_status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, postParams, response -> handleStatusUpdate(status, response), error -> handleStatusError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String authenToken = PrefsHelper.getInstance(SettingsFragment.this.getActivity()).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", authenToken);
                return headers;
            }
        };
        RequestQueues.sharedQueue(getActivity()).add(request);
    }

    /**
     * Request code 1 comes from the btn_edit case. Only extras that are present replace the shown
     * name and phone, and preferences are not written here. data must be non-null whenever the
     * result is RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                String name = data.getStringExtra("name");
                if (name != null) {
                    nameText.setText(name);
                }
                String phone = data.getStringExtra("phone");
                if (phone != null) {
                    phoneText.setText(phone);
                }
            }
        }
    }

    /**
     * Serves both the screen's buttons and the status popup's items, because the popup views
     * register this same listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.v_logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.logout_confirm);
                builder.setPositiveButton(R.string.ok, (dialog1, which) -> onLogoutConfirmed(dialog1, which));
                builder.setNegativeButton(R.string.cancel, (dialog12, which) -> onLogoutCancelled(dialog12, which));
                builder.create().show();
                break;
            case R.id.v_change_password:
                startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                break;
            case R.id.v_status:
                // The popup layout is inflated without a parent because it lives in its own
                // window.
                if (statusPopup == null) {
                    View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_change_status, null);
                    v.findViewById(R.id.v_available).setOnClickListener(this);
                    v.findViewById(R.id.v_lunch_break).setOnClickListener(this);
                    v.findViewById(R.id.v_short_break).setOnClickListener(this);
                    v.findViewById(R.id.v_not_available).setOnClickListener(this);
                    statusPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    statusPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    statusPopup.setOutsideTouchable(true);
                    // PopupWindow.setElevation exists only from API 21 onward.
                    if (Build.VERSION.SDK_INT >= 21) {
                        statusPopup.setElevation(20);
                    }
                }
                // statusButton only supplies the window to attach to. The popup is centred in that
                // window and shifted 50 pixels down.
                statusPopup.showAtLocation(statusButton, Gravity.CENTER, 0, 50);
                break;
            case R.id.v_available:
                updateStatus("AVAILABLE");
                // The popup closes right away, but the status display changes only when
                // handleStatusUpdate gets a success reply.
                statusPopup.dismiss();
                break;
            case R.id.v_lunch_break:
                updateStatus("LUNCH BREAK");
                statusPopup.dismiss();
                break;
            case R.id.v_short_break:
                updateStatus("SHORT BREAK");
                statusPopup.dismiss();
                break;
            case R.id.v_not_available:
                updateStatus("NOT AVAILABLE");
                statusPopup.dismiss();
                break;
            case R.id.btn_edit:
                // The result comes back in onActivityResult under request code 1.
                startActivityForResult(new Intent(getActivity(), EditProfileActivity.class), 1);
                break;
            case R.id.v_numbers:
                if (numbersPopup == null) {
                    View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_numbers, null);
                    numbersListView = v.findViewById(R.id.lv_numbers);
                    numbersListView.setOnItemClickListener((parent, view1, position, id) -> onNumberSelected(parent, view1, position, id));
                    numbersPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    numbersPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    numbersPopup.setOutsideTouchable(true);
                    if (Build.VERSION.SDK_INT >= 21) {
                        numbersPopup.setElevation(20);
                    }
                    // The adapter is attached once, when the popup is built; later refills reach
                    // the popup through notifyDataSetChanged.
                    numbersListView.setAdapter(numbersAdapter);
                }
                numbersPopup.showAtLocation(numbersButton, Gravity.CENTER, 0, 50);
                break;
            default:
                break;

        }
    }

    /**
     * Every view field is assigned before the four fetches are sent at the end, because their
     * handlers write into those fields when the responses arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // container, statusText and progressBar are inherited from ConnectionStateFragment. The
        // connecting banner is hidden only if the client exists and is already connected.
        this.container = view.findViewById(R.id.v_connecting);
        statusText = view.findViewById(R.id.tv_no_connection);
        progressBar = view.findViewById(R.id.pr_loading);
        ChatClient client = AppState.configStore;
        if (client != null && ChatClient.isConnected(client)) {
            this.container.setVisibility(View.GONE);
        }

        View domainView = view.findViewById(R.id.v_domain);
        // The domain row is hidden for one specific package name and shown for every other build.
        if (getActivity().getPackageName().equals("com.milatro.savnia_ses_epromoter")) {
            domainView.setVisibility(View.GONE);
        } else {
            domainView.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.v_logout).setOnClickListener(this);
        view.findViewById(R.id.v_change_password).setOnClickListener(this);
        statusButton = view.findViewById(R.id.v_status);
        statusButton.setOnClickListener(this);

        ImageButton buttonEd = view.findViewById(R.id.btn_edit);
        buttonEd.setOnClickListener(this);

        nameText = view.findViewById(R.id.tv_name);
        TextView emailText = view.findViewById(R.id.tv_email);
        extensionText = view.findViewById(R.id.tv_extension);
        statusText3 = view.findViewById(R.id.tv_status);
        statusIcon = view.findViewById(R.id.im_status);
        String userName = PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.user_name", "");
        // When the stored name is empty or the text "null", the user id stands in for the name.
        // That same value also seeds the fallback avatar.
        if (userName == null || userName.length() == 0 || userName.equalsIgnoreCase("null")) {
            userName = PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.user_id", "");
        }
        nameText.setText(userName);
        String userId = PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.user_id", "");
        emailText.setText(userId);

        avatarImage = view.findViewById(R.id.im_avatar);
        String avatarUrl = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.avatar", "");
        // A stored avatar URL is loaded straight away; otherwise ChatUtils builds the avatar from
        // userName.
        if (avatarUrl != null && avatarUrl.length() > 0 && !avatarUrl.equalsIgnoreCase("null")) {
            ChatUtils.loadAvatar(avatarUrl, "", avatarImage, 0);
        } else {
            ChatUtils.loadAvatar(null, userName, avatarImage, 1);
        }

        TextView domainText = view.findViewById(R.id.tv_domain);
        String domain = PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.domain", "");
        domainText.setText(domain);

        TextView versionText = view.findViewById(R.id.tv_version);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        numberText = view.findViewById(R.id.tv_number);
        numbersButton = view.findViewById(R.id.v_numbers);
        numbersButton.setOnClickListener(this);

        // An empty or invalid stored string throws on parsing and leaves numbers empty with
        // posSelected 0. For example, with ["101","102"] stored and "102" selected, posSelected
        // becomes 1. With no match it stays 0, and with duplicates the last match wins.
        String sipNumbers = PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.sip_numbers", "");
        String numberSelected = PrefsHelper.getInstance(getActivity()).getString("com.milatro.softphone.number_selected", "");
        numberText.setText(numberSelected);
        int posSelected = 0;
        numbers.clear();
        try {
            JSONArray numbersArray = new JSONArray(sipNumbers);
            for (int i = 0; i < numbersArray.length(); i++) {
                String number = numbersArray.getString(i);
                if (number.equals(numberSelected)) {
                    posSelected = i;
                }
                numbers.add(number);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        numbersAdapter = new NumberAdapter(getActivity(), numbers);
        numbersAdapter.setSelectedPosition(posSelected);

        phoneText = view.findViewById(R.id.tv_phone);
        String phone = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.phone", "");
        phoneText.setText(phone);

        // The four requests are sent on every view creation and can finish in any order; each
        // handler writes its own views and preference keys.
        fetchAgentInfo();
        fetchSystemConfig();
        fetchAvatar();
        fetchAccountInfo();

        return view;
    }
}
