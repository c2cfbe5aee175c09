/*
 * Drives the screen for one incoming softphone call, from ringing through answer and the connected
 * call to hang-up. onCreate looks up the CallSession named by the "call_id" extra in
 * AppState.sessionCache, keeps it in the static currentCall and finishes at once if there is none.
 * Answering starts the audio session and answers the session a second later. Local broadcasts then
 * report signal and media states, and once the call is both answered and connected, two timers
 * drive the elapsed-time label and the signal icon. Hang-up, rejection and remote ends all go
 * through endCall, which tears everything down, writes the duration to the call log on a
 * background task and then finishes.
 */
package com.milatro.softphone.activity;

import app.helpers.AppState;
import app.helpers.CallSoundManager;
import app.helpers.CallbackTask;
import app.helpers.ChatUtils;
import app.helpers.DateUtils;
import app.helpers.NotificationHelper;
import app.helpers.PrefsHelper;
import app.helpers.ProximitySensorHelper;
import app.helpers.TaskCallback;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.search.DialFragment;
import app.search.TransferToPhoneDialog;
import app.search.ContactsFragment;
import app.search.ChooseAgentDialogFragment;
import app.search.TransferOptionsDialog;

import app.calllog.CallLogDatabase;
import app.call3.CallSession;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import model.CallHistoryItem;
import model.Contact;

import com.milatro.softphone.common.BroadcastAction;
import de.hdodenhof.circleimageview.CircleImageView;
import com.milatro.stringeex.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import app.permission.PermissionHelper;
import app.permission.PermissionDialog;

import audio.AudioSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

/**
 * Implements TaskCallback so that CallbackTask can run the call-log update off the UI thread in
 * runInBackground and report back in onFinished. The activity itself is the click listener for
 * every button wired in onCreate.
 */
public class IncomingCallActivity extends BaseActivity implements TaskCallback {

    private View incomingView;
    private View inCallView;
    private View rejectAnswerView;
    private View agentActionView;
    private ImageView networkImage;
    private TextView nameText;
    private TextView phoneText;
    private TextView nameText2;
    private TextView phoneText2;
    private TextView statusText;
    private TextView statusText2;
    private TextView timeText;
    private TextView orderLinkText;
    private TextView zaloLinkText;
    private ImageButton muteButton;
    private ImageButton speakerButton;
    private ImageButton endButton;
    private CircleImageView avatarImage;
    private CircleImageView avatarImage2;

    /**
     * Static, so other classes can see it. It is set in onCreate and nulled in endCall. The
     * broadcast handlers and the stats callback check it for null because events can still arrive
     * after the call has ended.
     */
    public static CallSession currentCall;
    private String phoneNumber;
    private String displayName;
    private Timer durationTimer;
    private TimerTask durationTask;
    /**
     * Wall-clock time when media first connected after answering. Zero means not yet connected,
     * which makes every duration computed from it zero and lets the media receiver start the
     * timers only once.
     */
    private long callStartTime = 0;
    private boolean autoAnswer;
    private boolean muted = false;
    /**
     * The user's chosen speaker state. It starts false, so onCreate draws the speaker-off look,
     * and onAudioDeviceChanged reapplies it when audio returns to earpiece or speaker.
     */
    private boolean speakerOn;

    private BroadcastReceiver endCallReceiver;
    private BroadcastReceiver callSignalReceiver;
    private BroadcastReceiver callMediaReceiver;
    private BroadcastReceiver otherDeviceReceiver;
    private BroadcastReceiver telephonyReceiver;
    /**
     * Last call-state code for this call, set by acceptCall and by the signal receiver. Transfer,
     * add and the start of timing all require it to equal ANSWERED while mediaState equals
     * CONNECTED.
     */
    private short answerState = CallSession.CallState.RINGING.getCode();
    /**
     * Last media-state code, set by the media receiver. It stays DISCONNECTED until a broadcast
     * for this call reports otherwise.
     */
    private short mediaState = CallSession.ConnectionState.DISCONNECTED.getCode();

    private Timer bandwidthTimer;
    private TimerTask bandwidthTask;
    private long bandwidth = 0;
    /**
     * Previous sample's time in whole seconds and its byte count. A samplingTime of zero means no
     * sample has been taken yet, so the first sample only seeds these two fields.
     */
    private double samplingTime = 0;
    private long samplingInfo = 0;

    /**
     * Holds the proximity-sensor helper: onCreate disables the keyguard through it, answering
     * enables it and endCall releases it.
     */
    private ProximitySensorHelper callSoundPlayer;
    /**
     * Handles sounds, vibration, speaker routing and the audio session. It is created in onCreate,
     * so it is still null if onCreate returned early.
     */
    private CallSoundManager callController;
    private NotificationManager notificationManager;

    /**
     * Turns two consecutive stats samples into a rate for the signal icon. Video and audio calls
     * both sample bytesReceived.
     */
    private void updateBandwidth(CallSession.StatsSnapshot stats) {
        // Whole seconds of the sample timestamp
        double currentSamplingTime = stats.timestamp / 1000L;
        long currentSamplingInfo = stats.bytesReceived;
        if (samplingTime == 0) {
            samplingTime = currentSamplingTime;
            samplingInfo = currentSamplingInfo;
        } else {
            // Bits per second between the previous and the current sample
            bandwidth = (long) ((currentSamplingInfo - samplingInfo) * 8L / (currentSamplingTime - samplingTime));
            samplingTime = currentSamplingTime;
            samplingInfo = currentSamplingInfo;
            updateSignalIcon();
        }
    }

    /**
     * Maps bits per second to five icons, tested in order, so the ranges are: 0 or less no
     * connection, 1–14999 poor, 35000 and up excellent, 15000–25000 average, and 25001–34999 good.
     * Example: 100000 bytes at second 10, then 112500 at second 13, gives 12500 × 8 / 3 ≈ 33333,
     * which shows good.
     */
    private void updateSignalIcon() {
        if (bandwidth <= 0) {
            networkImage.setImageResource(R.drawable.signal_no_connect);
        } else if (bandwidth < 15000) {
            networkImage.setImageResource(R.drawable.signal_poor);
        } else if (bandwidth >= 35000) {
            networkImage.setImageResource(R.drawable.signal_exellent);
        } else if (bandwidth <= 25000) {
            networkImage.setImageResource(R.drawable.signal_average);
        } else {
            networkImage.setImageResource(R.drawable.signal_good);
        }
    }

    /**
     * Returns an empty string rather than null when no call is active, so callers can compare or
     * display the result without a null check.
     */
    public String getCallId() {
        if (currentCall != null) {
            return currentCall.getCallId();
        }
        return "";
    }

    /**
     * Same empty-string fallback. It reads the session's getToNumber, while the caller shown on
     * screen comes from getFromNumber.
     */
    public String getCallPhone() {
        if (currentCall != null) {
            return currentCall.getToNumber();
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags let the call screen show over the lock screen, dismiss the keyguard
        // and keep the display on; endCall clears the same four.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_incoming_call);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            autoAnswer = bundle.getBoolean("answer");
            String callId = bundle.getString("call_id");
            // The session must already be in AppState.sessionCache under this id. Without a
            // bundle, currentCall keeps whatever value it already held.
            currentCall = AppState.sessionCache.get(callId);
        }
        // Nothing below can run without a session, since almost every step reads currentCall.
        if (currentCall == null) {
            finish();
            return;
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification with this id before the call screen takes over. The
        // ongoing-call notification posted further down uses a different id, which endCall
        // cancels.
        notificationManager.cancel(10021987);
        callSoundPlayer = ProximitySensorHelper.getInstance(this);
        callSoundPlayer.disableKeyguard();
        // setShowWhenLocked and setTurnScreenOn exist from API 27 and are applied in addition to
        // the window flags set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        phoneNumber = currentCall.getFromNumber();
        displayName = currentCall.getCallerName();
        // With isSpeakerOn false, the name becomes that of the first agent whose extension equals
        // the from-number. Otherwise, when the caller name looks like a phone number, a contact
        // search is started to replace it asynchronously.
        if (!currentCall.isSpeakerOn()) {
            for (int i = 0; i < ContactsFragment.agents.size(); i++) {
                Contact agent = ContactsFragment.agents.get(i);
                String extNumber = agent.getExtension();
                if (extNumber != null && extNumber.equals(phoneNumber)) {
                    displayName = agent.getName();
                    break;
                }
            }
        } else {
            if (ChatUtils.isPhoneNumber(currentCall.getCallerName())) {
                fetchContactName();
            }
        }
        nameText = (TextView) findViewById(R.id.tv_name);
        statusText = (TextView) findViewById(R.id.tv_status);
        statusText.setText(R.string.incoming_call);
        muteButton = (ImageButton) findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(this);
        endButton = (ImageButton) findViewById(R.id.btn_end);
        endButton.setOnClickListener(this);
        ImageButton answerButton = (ImageButton) findViewById(R.id.btn_answer);
        answerButton.setOnClickListener(this);
        ImageButton endButton2 = (ImageButton) findViewById(R.id.btn_reject);
        endButton2.setOnClickListener(this);
        networkImage = (ImageView) findViewById(R.id.im_network);
        rejectAnswerView = findViewById(R.id.v_reject_answer);
        phoneText = (TextView) findViewById(R.id.tv_phone);
        nameText2 = (TextView) findViewById(R.id.tv_name2);
        phoneText2 = (TextView) findViewById(R.id.tv_phone2);
        statusText2 = (TextView) findViewById(R.id.tv_status2);
        timeText = (TextView) findViewById(R.id.tv_time);
        incomingView = findViewById(R.id.v_incoming);
        inCallView = findViewById(R.id.v_incall);
        agentActionView = findViewById(R.id.v_agent_action);
        orderLinkText = (TextView) findViewById(R.id.tv_link_order);
        zaloLinkText = (TextView) findViewById(R.id.tv_link_zalo);
        avatarImage = (CircleImageView) findViewById(R.id.iv_avatar);
        avatarImage2 = (CircleImageView) findViewById(R.id.iv_avatar2);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(this);
        // speakerOn is still false at this point, so this draws the speaker-off look.
        speakerButton.setBackgroundResource(speakerOn ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
        speakerButton.setImageResource(speakerOn ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);
        // The agent action row shows if any one of these holds: the speaker flag is on, polling is
        // not skipped, or the from-number starts with video_ or btncall_.
        boolean showAgentAction = currentCall.isSpeakerOn() || !currentCall.isSkipPolling() || currentCall.getFromNumber().startsWith("video_") || currentCall.getFromNumber().startsWith("btncall_");
        agentActionView.setVisibility(showAgentAction ? View.VISIBLE : View.GONE);
        ImageButton transferButton = (ImageButton) findViewById(R.id.btn_transfer);
        transferButton.setOnClickListener(this);
        ImageButton addButton = (ImageButton) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
        ImageButton dialButton = (ImageButton) findViewById(R.id.btn_dial);
        dialButton.setOnClickListener(this);
        String avatarName;
        // A missing name, an empty one or the literal text "null" all fall back to showing the
        // phone number in both name fields and hiding the separate phone lines. The same string
        // then seeds both avatars.
        if (displayName == null || displayName.length() <= 0 || displayName.equalsIgnoreCase("null")) {
            nameText.setText(phoneNumber);
            phoneText.setVisibility(View.GONE);
            nameText2.setText(phoneNumber);
            phoneText2.setVisibility(View.GONE);
            ChatUtils.loadAvatar(null, phoneNumber, avatarImage, 0);
            avatarName = phoneNumber;
        } else {
            nameText.setText(displayName);
            phoneText.setText(phoneNumber);
            nameText2.setText(displayName);
            phoneText2.setText(phoneNumber);
            ChatUtils.loadAvatar(null, displayName, avatarImage, 0);
            avatarName = displayName;
        }
        ChatUtils.loadAvatar(null, avatarName, avatarImage2, 0);
        callController = CallSoundManager.getInstance(this);
        Intent intent = new Intent(this, IncomingCallActivity.class);
        // The intent points back to this activity. The notification id is the one endCall cancels.
        NotificationHelper.showCallNotification(this, getString(R.string.ongoing_call), displayName, intent, 25061987);
        // Receivers are registered before any answer so that state broadcasts for this call are
        // not missed. They stay registered until endCall or onDestroy removes them.
        registerCallReceivers();
        // Without the required permissions a dialog asks first, and auto-answer is then handled in
        // onRequestPermissionsResult. With them, auto-answer starts at once and the customer links
        // are set up.
        if (!PermissionHelper.hasRequiredPermissions(this)) {
            new PermissionDialog(this).show();
        } else {
            if (autoAnswer) {
                answerIncomingCall();
            }
            setupZaloLink();
        }
    }

    /**
     * Shows the Zalo and order links only when all three hold: the stored custom id is non-empty,
     * it equals the fixed value below, and the number with its call prefix stripped is a phone
     * number. The order link's text and action arrive later from requestCustomerInfo.
     */
    private void setupZaloLink() {
        String customId = PrefsHelper.getInstance(this).getString("com.milatro.softphone.custom_id", "");
        if (!TextUtils.isEmpty(customId)) {
            String phone = ChatUtils.stripCallPrefix(phoneNumber);
            if ("YOUR_CUSTOM_ID".equals(customId) && ChatUtils.isPhoneNumber(phone)) {
                zaloLinkText.setVisibility(View.VISIBLE);
                orderLinkText.setVisibility(View.VISIBLE);
                // The lambda captures the stripped number, so the link uses the number without its
                // prefix.
                zaloLinkText.setOnClickListener(v -> openZaloLink(phone, v));
                requestCustomerInfo("/v1/haravan/customer", phone);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so Back never ends the
        // call; the call keeps running and the screen can be reopened.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        Fragment dialFragment;
        FragmentTransaction transaction;
        switch (v.getId()) {
            case R.id.btn_answer:
                answerIncomingCall();
                break;
            case R.id.btn_end:
                statusText.setText(R.string.call_ended);
                // The duration is the time since media connected, or zero if it never connected.
                // Passing reject as true makes endCall hang the session up.
                endCall(callStartTime > 0 ? System.currentTimeMillis() - callStartTime : 0, true);
                break;
            case R.id.btn_reject:
                statusText2.setText(R.string.call_ended);
                // Rejecting records a zero duration and hangs the session up.
                endCall(0, true);
                break;
            case R.id.btn_dial:
                // The keypad slides up as a fragment added over v_dialing under tag DIAL_IN_CALL.
                // Its arguments mark it as an in-call keypad for an incoming call.
                dialFragment = new DialFragment();
                Bundle b3 = new Bundle();
                b3.putBoolean("isInCall", true);
                b3.putBoolean("outgoing", false);
                dialFragment.setArguments(b3);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                transaction.add(R.id.v_dialing, dialFragment, "DIAL_IN_CALL").commit();
                break;
            case R.id.btn_mute:
                // The flag flips first, and both the button look and setMicMuted follow it, so
                // they stay in step.
                muted = !muted;
                muteButton.setBackgroundResource(muted ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                muteButton.setImageResource(muted ? R.drawable.ic_mic_off_black : R.drawable.ic_mic_on_white);
                if (currentCall != null) {
                    currentCall.setMicMuted(muted);
                }
                break;
            case R.id.btn_speaker:
                speakerOn = !speakerOn;
                speakerButton.setBackgroundResource(speakerOn ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                speakerButton.setImageResource(speakerOn ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);
                // The new speaker state is passed straight to setSpeakerphoneOn.
                callController.setSpeakerphoneOn(speakerOn);
                break;
            case R.id.btn_transfer:
                // Transfer and add work only once the call is both answered and media-connected;
                // otherwise a toast says the call has not started. Both open the same options
                // dialog and differ only in isAddParticipant.
                if (answerState == CallSession.CallState.ANSWERED.getCode() && mediaState == CallSession.ConnectionState.CONNECTED.getCode()) {
                    showTransferOptionsFragment(false);
                } else {
                    ChatUtils.showLongToastRes(this, R.string.call_not_started);
                }
                break;
            case R.id.btn_add:
                if (answerState != CallSession.CallState.ANSWERED.getCode() || mediaState != CallSession.ConnectionState.CONNECTED.getCode()) {
                    ChatUtils.showLongToastRes(this, R.string.call_not_started);
                } else {
                    showTransferOptionsFragment(true);
                }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Not yet created when onCreate finished early for an unknown call
        if (callController != null) {
            callController.stopSession();
        }
        // The receivers exist once onCreate got past the session check. endCall also unregisters
        // them, and LocalBroadcastManager allows unregistering a receiver that is no longer
        // registered.
        if (endCallReceiver != null) {
            unregisterCallReceivers();
        }
        // Cancelling both timers stops their threads, so no more UI updates are posted after
        // destruction.
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        if (bandwidthTimer != null) {
            bandwidthTimer.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array, as when the request is cancelled, counts as denied. A single
        // refused permission also makes the whole request denied.
        boolean granted = grantResults.length > 0;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        switch (requestCode) {
            // For request code 6, a denial ends the call with a toast, and a grant answers
            // automatically if the launch asked for that.
            case 6:
                if (!granted) {
                    ChatUtils.showLongToastRes(this, R.string.recording_required);
                    endCall(0, true);
                } else if (autoAnswer) {
                    answerIncomingCall();
                }
                break;
            case 4:
                // For request code 4, a grant reloads contacts in the transfer-to-phone dialog if
                // one is showing under its tag.
                if (granted) {
                    TransferToPhoneDialog transferToPhoneDialog = (TransferToPhoneDialog) getSupportFragmentManager().findFragmentByTag("TransferToPhoneFragment");
                    if (transferToPhoneDialog != null) {
                        transferToPhoneDialog.loadContacts();
                    }
                }
            default:
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void onFinished(Object[] params) {
        String action = (String) params[0];
        if (action.equals("update_call")) {
            NotificationHelper.sendRecentsUpdate();
        }
    }

    @Override
    public void runInBackground(Object... params) {
        String action = (String) params[0];
        if (action.equals("update_call")) {
            applyCallUpdate((String) params[1], (Long) params[2], (Boolean) params[3]);
        }
    }

    /**
     * Finds the newest log entry for the number, first normalizing the number to local form when
     * the flag is set, and stores the formatted duration in that entry. If no entry matches,
     * nothing is written.
     */
    private void applyCallUpdate(String fromNumber, long duration, boolean speakerOn) {
        fromNumber = speakerOn ? ChatUtils.normalizePhoneLocal(fromNumber) : fromNumber;
        CallHistoryItem call = CallLogDatabase.getInstance(this)
                .findLatestByPhone(fromNumber);
        if (call != null) {
            call.setDuration(DateUtils.formatDuration(duration));
            AppState.sDataSink.update(call);
        }
    }

    /**
     * Stops ringing and other sounds, enables the proximity sensor, sets the audio-device
     * listener, starts the audio session and records the call as ANSWERED in
     * AppState.settingsCache. The views then switch from the incoming layout to the in-call
     * layout.
     */
    private void answerIncomingCall() {
        callController.stopAll();
        callSoundPlayer.enable(getLocalClassName());
        callController.setListener(this::onAudioDeviceChanged);
        callController.startSession();
        statusText.setText(R.string.call_starting);
        inCallView.setVisibility(View.VISIBLE);
        incomingView.setVisibility(View.GONE);
        rejectAnswerView.setVisibility(View.GONE);
        AppState.settingsCache.put(currentCall.getCallId(), CallSession.CallState.ANSWERED);
        // acceptCall runs 1000 ms later and rechecks currentCall, since the call may have ended in
        // between.
        ChatUtils.runDelayed(this::acceptCall, 1000);
    }

    /**
     * Headset and Bluetooth pass false to setSpeakerphoneOn and show the speaker-off look without
     * touching speakerOn. Returning to earpiece or speaker therefore restores the user's last
     * choice.
     */
    private void onAudioDeviceChanged(AudioSupport.AudioDevice device) {
        switch (device) {
            case BLUETOOTH:
            case WIRED_HEADSET:
                callController.setSpeakerphoneOn(false);
                speakerButton.setBackgroundResource(R.drawable.btn_ic_selected_selector);
                speakerButton.setImageResource(R.drawable.ic_speaker_off_white);
                break;
            case EARPIECE:
            case SPEAKER_PHONE:
                callController.setSpeakerphoneOn(speakerOn);
                speakerButton.setBackgroundResource(speakerOn ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                speakerButton.setImageResource(speakerOn ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);
                break;
        }
    }

    /**
     * answerState is set before answering, so a CONNECTED media broadcast that follows is
     * recognized as an answered call and starts timing.
     */
    private void acceptCall() {
        if (currentCall != null) {
            answerState = CallSession.CallState.ANSWERED.getCode();
            currentCall.answerCall();
        }
    }

    private void registerCallReceivers() {
        // Registers five local receivers, all removed again in unregisterCallReceivers. Each one
        // that ends the call goes through endCall; reject is true for the dial-screen end and the
        // telephony change, and false when the end is reported for this call id.
        IntentFilter filter = new IntentFilter(BroadcastAction.END_CALL_FROM_DIAL.getAction());
        endCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A dial-screen end request behaves like the end button.
                statusText.setText(R.string.call_ended);
                endCall(callStartTime > 0 ? System.currentTimeMillis() - callStartTime : 0, true);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(endCallReceiver, filter);
        IntentFilter callSignalFilter = new IntentFilter(BroadcastAction.CALL_SIGNAL_CHANGE.getAction());
        callSignalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String callId = intent.getStringExtra("call_id");
                // Broadcasts for other call ids are ignored. For this call the state is stored,
                // and ENDED finishes the screen with reject false, so no hangUp is sent.
                short callState = intent.getShortExtra("call_state", (short) 0);
                if (callId != null) {
                    if (currentCall != null && callId.equals(currentCall.getCallId())) {
                        answerState = callState;
                        if (callState == CallSession.CallState.ENDED.getCode()) {
                            statusText.setText(R.string.call_ended);
                            if (statusText2 != null) {
                                statusText2.setText(R.string.call_ended);
                            }
                            long callDuration = callStartTime > 0 ? System.currentTimeMillis() - callStartTime : 0;
                            endCall(callDuration, false);
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(callSignalReceiver, callSignalFilter);
        IntentFilter mediaFilter = new IntentFilter(BroadcastAction.CALL_MEDIA_CHANGE.getAction());
        callMediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String callId = intent.getStringExtra("call_id");
                if (callId != null) {
                    if (currentCall != null && callId.equals(currentCall.getCallId())) {
                        short callState = intent.getShortExtra("call_state", (short) 0);
                        mediaState = callState;
                        // Timing starts on a CONNECTED media broadcast only if answerState is
                        // already ANSWERED. A later CONNECTED broadcast returns early because
                        // callStartTime is already set, so the timers are created only once per
                        // call.
                        if (callState == CallSession.ConnectionState.CONNECTED.getCode() && answerState == CallSession.CallState.ANSWERED.getCode()) {
                            if (callStartTime > 0) {
                                return;
                            }
                            networkImage.setVisibility(View.VISIBLE);
                            callStartTime = System.currentTimeMillis();
                            callController.vibrateOnce();
                            // The duration timer runs on its own thread every 1000 ms, starting at
                            // once, and posts each label update to the UI thread, since views may
                            // only be touched there.
                            durationTimer = new Timer();
                            durationTask = new TimerTask() {
                                private void updateDurationText() {
                                    timeText.setText(DateUtils.formatElapsed(System.currentTimeMillis(), callStartTime));
                                }

                                @Override
                                public void run() {
                                    runOnUiThread(this::updateDurationText);
                                }
                            };
                            durationTimer.schedule(durationTask, 0, 1000);
                            statusText.setText(R.string.incoming_call);
                            // Every 3000 ms the session is asked for stats through forwardToPeer.
                            // The callback moves to the UI thread and is dropped once currentCall
                            // is null, so a result arriving after endCall leaves the icon alone.
                            bandwidthTimer = new Timer();
                            bandwidthTask = new TimerTask() {
                                private void applyStats(CallSession.StatsSnapshot stats) {
                                    updateBandwidth(stats);
                                }

                                private void postStats(CallSession.StatsSnapshot stats) {
                                    runOnUiThread(() -> {
                                        if (currentCall != null) {
                                            applyStats(stats);
                                        }
                                    });
                                }

                                @Override
                                public void run() {
                                    currentCall.forwardToPeer(this::postStats);
                                }
                            };
                            bandwidthTimer.schedule(bandwidthTask, 0, 3000);
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(callMediaReceiver, mediaFilter);
        IntentFilter otherDeviceFilter = new IntentFilter(BroadcastAction.CALL_HANDLED_ON_OTHER_DEVICE.getAction());
        otherDeviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When another device takes this call, a toast says so and the call ends with zero
                // duration and no hangUp.
                String callId = intent.getStringExtra("call_id");
                if (callId != null) {
                    if (currentCall != null && callId.equals(currentCall.getCallId())) {
                        ChatUtils.showLongToastRes(IncomingCallActivity.this, R.string.msg_handled_on_another_device);
                        endCall(0, false);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(otherDeviceReceiver, otherDeviceFilter);
        IntentFilter telephonyFilter = new IntentFilter(BroadcastAction.TELEPHONY_STATE_CHANGE.getAction());
        telephonyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1 and is ignored. Only the device's telephony state going
                // off-hook ends this call, which is hung up with its elapsed duration.
                int state = intent.getIntExtra("tele_state", -1);
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    long callDuration = callStartTime > 0 ? System.currentTimeMillis() - callStartTime : 0;
                    endCall(callDuration, true);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(telephonyReceiver, telephonyFilter);
    }

    private void unregisterCallReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(endCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callSignalReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callMediaReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otherDeviceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(telephonyReceiver);
    }

    @SuppressWarnings("ConstantConditions")
    private void endCall(long duration, boolean reject) {
        callController.stopAll();
        callSoundPlayer.release();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        endButton.setVisibility(View.INVISIBLE);
        rejectAnswerView.setVisibility(View.INVISIBLE);
        networkImage.setVisibility(View.INVISIBLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(25061987);
        }
        unregisterCallReceivers();
        // With no session there is nothing to log: a message plays and then the activity finishes.
        if (currentCall == null) {
            callController.playMessage(this::finishActivity);
        } else {
            // Resetting callStartTime makes any later duration computation yield zero.
            callStartTime = 0;
            if (durationTimer != null) {
                durationTimer.cancel();
            }
            if (bandwidthTimer != null) {
                bandwidthTimer.cancel();
            }
            String fromNumber = currentCall.getFromNumber();
            if (currentCall.isSpeakerOn()) {
                fromNumber = ChatUtils.normalizePhoneLocal(currentCall.getFromNumber());
            }
            // The call-log update runs on a background executor. When the speaker flag is set, the
            // number is normalized here and passed along with the flag.
            sendCallUpdate(fromNumber, duration, currentCall.isSpeakerOn());
            if (currentCall != null && reject) {
                currentCall.hangUp();
            }
            // Clearing the static session makes every receiver and the stats callback ignore this
            // call from now on. finishOrReturn runs after the message plays.
            currentCall = null;
            callController.playMessage(this::finishOrReturn);
        }
    }

    private void finishActivity() {
        // Switches off AppState.trackingEnabled, stops the audio session and finishes.
        AppState.trackingEnabled = false;
        callController.stopSession();
        finish();
    }

    private void finishOrReturn() {
        AppState.trackingEnabled = false;
        callController.stopSession();
        // When AppState.observing is set, it is cleared and ChatUtils.logout runs in place of
        // finish.
        if (AppState.observing) {
            AppState.observing = false;
            ChatUtils.logout(this);
        } else {
            finish();
        }
    }

    private void sendCallUpdate(String fromNumber, long duration, boolean speakerOn) {
        // The arguments are boxed into the varargs, and runInBackground unpacks them in this same
        // order.
        new CallbackTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "update_call", fromNumber, duration, speakerOn);
    }

    /**
     * Any dialog already shown under the same tag is removed in the same transaction, and adding
     * to the back stack lets Back dismiss the new one. The flags travel as fragment arguments.
     */
    public void showChooseAgentFragment(boolean isChooseAgent, boolean isAddParticipant) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ChooseAgentDialogFragment chooseAgentDialogFragment = new ChooseAgentDialogFragment();
        Bundle b = new Bundle();
        b.putBoolean("is_choose_agent", isChooseAgent);
        b.putBoolean("isAddParticipant", isAddParticipant);
        chooseAgentDialogFragment.setArguments(b);

        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("ChooseAgentOrQueueFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        chooseAgentDialogFragment.show(ft, "ChooseAgentOrQueueFragment");
    }

    /**
     * Uses the same remove-then-show pattern. Its tag is also what onRequestPermissionsResult uses
     * to find this dialog.
     */
    public void showTransferToPhoneFragment(boolean isAddParticipant) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TransferToPhoneDialog transferToPhoneDialog = new TransferToPhoneDialog();
        Bundle b = new Bundle();
        b.putBoolean("isAddParticipant", isAddParticipant);
        transferToPhoneDialog.setArguments(b);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("TransferToPhoneFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        transferToPhoneDialog.show(ft, "TransferToPhoneFragment");
    }

    /**
     * Opened by the transfer and add buttons once the call is connected. It replaces any copy
     * already shown under its tag.
     */
    public void showTransferOptionsFragment(boolean isAddParticipant) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TransferOptionsDialog transferOptionsFragment = new TransferOptionsDialog();
        Bundle b = new Bundle();
        b.putBoolean("isAddParticipant", isAddParticipant);
        transferOptionsFragment.setArguments(b);

        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("TransferOptionsFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        transferOptionsFragment.show(ft, "TransferOptionsFragment");
    }

    /**
     * Searches contacts for the caller's normalized phone number and, through
     * handleContactResponse, replaces the displayed name. The base URL and auth token come from
     * preferences, and network errors are dropped by ignoreCustomerError.
     */
    private void fetchContactName() {
        String baseUrl = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.softphone.example");
        RequestQueue queue = RequestQueues.sharedQueue(this);
        String url = baseUrl + "/v1/search_fieldvalue";
        JSONObject body = new JSONObject();
        try {
            body.put("object_type", "contact");
            body.put("is_system_field", 1);
            body.put("field_key", "phone");
            body.put("field_value", ChatUtils.normalizePhone(phoneNumber));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Method 1 is POST
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, this::handleContactResponse, IncomingCallActivity::ignoreCustomerError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read from preferences each time Volley asks for the headers.
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(IncomingCallActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };
        queue.add(request);
    }

    private void handleContactResponse(JSONObject response) {
        try {
            // Only an r of 0 is handled, and only the first entry of data supplies the name. A
            // missing field throws and is logged.
            int code = response.getInt("r");
            if (code == 0) {
                JSONArray items = response.getJSONArray("data");
                if (items.length() > 0) {
                    displayName = items.getJSONObject(0).getString("name");
                    if (displayName != null && displayName.length() > 0 && !displayName.equalsIgnoreCase("null")) {
                        nameText.setText(displayName);
                        nameText2.setText(displayName);
                        ChatUtils.loadAvatar(null, displayName, avatarImage, 0);
                        ChatUtils.loadAvatar(null, displayName, avatarImage2, 0);
                    }
                    // The call may have ended before the response arrived
                    if (currentCall != null) {
                        // The fetched name, not the number, is passed with a zero duration to the
                        // same background log update.
                        sendCallUpdate(displayName, 0, currentCall.isSpeakerOn());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the phone to the given path under the stored base URL with the same auth header. The
     * reply goes to handleOrderResponse and errors are dropped.
     */
    private void requestCustomerInfo(String url, String phone) {
        String baseUrl = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.softphone.example");
        RequestQueue queue = RequestQueues.sharedQueue(this);
        String requestUrl = baseUrl + url;
        JSONObject body = new JSONObject();
        try {
            body.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, body, this::handleOrderResponse, IncomingCallActivity::ignoreOrderError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(IncomingCallActivity.this).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };
        queue.add(request);
    }

    /**
     * When r is 0, the order link shows either the last order, labelled with its name, or a
     * reorder link when last_order is absent. The whole label is underlined, and a tap opens the
     * stored link with ACTION_VIEW.
     */
    private void handleOrderResponse(JSONObject response) {
        try {
            int code = response.getInt("r");
            if (code == 0) {
                String lastOrderName, lastOrderLink;
                orderLinkText.setVisibility(View.VISIBLE);
                if (response.has("last_order")) {
                    JSONObject lastOrder = response.getJSONObject("last_order");
                    lastOrderName = lastOrder.getString("last_order_name");
                    lastOrderLink = lastOrder.getString("last_order_link");
                    String label = getString(R.string.link_order, lastOrderName);
                    SpannableString lastOrderSpan = new SpannableString(label);
                    lastOrderSpan.setSpan(new UnderlineSpan(), 0, lastOrderSpan.length(), 0);
                    orderLinkText.setText(lastOrderSpan);
                    orderLinkText.setOnClickListener(v -> openOrderLink(lastOrderLink, v));
                } else {
                    String reOrderLink = response.getString("reorder_link");
                    SpannableString orderSpan = new SpannableString(getString(R.string.link_re_order));
                    orderSpan.setSpan(new UnderlineSpan(), 0, orderSpan.length(), 0);
                    orderLinkText.setText(orderSpan);
                    orderLinkText.setOnClickListener(v -> openReorderLink(reOrderLink, v));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty error handlers: a failed lookup leaves the screen as it was.
     */
    private static void ignoreCustomerError(VolleyError error) {
    }

    private static void ignoreOrderError(VolleyError error) {
    }

    private void openOrderLink(String link, View v) {
        // Opens the link taken from the order response as a view intent.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private void openReorderLink(String link, View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private void openZaloLink(String phone, View v) {
        // Builds the Zalo page address from the stripped phone number and opens it with
        // ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://zalo.me/" + phone)));
    }
}
