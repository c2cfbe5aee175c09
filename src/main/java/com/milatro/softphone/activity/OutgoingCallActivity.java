package com.milatro.softphone.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.call3.CallSession;
import audio.AudioSupport;
import app.helpers.AppState;
import app.helpers.CallSoundManager;
import app.helpers.CallbackTask;
import app.helpers.ChatUtils;
import app.helpers.DateUtils;
import app.helpers.NotificationHelper;
import app.helpers.PrefsHelper;
import app.helpers.ProximitySensorHelper;
import app.helpers.TaskCallback;
import app.permission.PermissionDialog;
import app.permission.PermissionHelper;
import app.search.ChooseAgentDialogFragment;
import app.search.DialFragment;
import app.search.TransferOptionsDialog;
import app.search.TransferToPhoneDialog;
import base.BaseActivity;
import model.CallHistoryItem;

/**
 * The outgoing voice-call screen. Extras: name, company, phone, extension, user_id, callout (a
 * call out to a phone number rather than to an agent), video_call, ticket_id. It logs the call,
 * rings back until the callee answers (60 s at most), shows the running duration once the call
 * is answered and its media connected, offers mute, speaker, the DTMF pad and transfer, and
 * returns RESULT_OK when the call ends.
 */
public class OutgoingCallActivity extends BaseActivity implements TaskCallback {

    public static CallSession currentCall;
    private TextView nameView, statusView, timeView;
    private ImageButton muteButton, speakerButton;
    private ImageView networkIcon;
    private boolean muted = false, speakerOn = false, callout;
    private long startTime = 0;
    private Timer timer, timeoutTimer;
    private String name, phone, extension, userId, ticketId, displayName;
    private CallHistoryItem callHistoryItem;
    private CallSoundManager audioManager;
    private BroadcastReceiver endCallReceiver, telephonyReceiver;
    private CallSession.CallState callState = CallSession.CallState.CALLING;
    private CallSession.ConnectionState mediaState = CallSession.ConnectionState.DISCONNECTED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_outgoing_call);
        // From here until the call ends, an incoming call is rejected as busy.
        AppState.trackingEnabled = true;

        name = getIntent().getStringExtra("name");
        phone = getIntent().getStringExtra("phone");
        extension = getIntent().getStringExtra("extension");
        userId = getIntent().getStringExtra("user_id");
        ticketId = getIntent().getStringExtra("ticket_id");
        callout = getIntent().getBooleanExtra("callout", false);
        displayName = usable(name) ? name : usable(extension) ? extension : phone;

        nameView = findViewById(R.id.tv_name);
        statusView = findViewById(R.id.tv_status);
        timeView = findViewById(R.id.tv_time);
        networkIcon = findViewById(R.id.im_network);
        nameView.setText(displayName);
        statusView.setText(R.string.calling);
        muteButton = findViewById(R.id.btn_mute);
        speakerButton = findViewById(R.id.btn_speaker);
        for (int id : new int[]{R.id.btn_mute, R.id.btn_speaker, R.id.btn_end, R.id.btn_dial, R.id.btn_transfer, R.id.btn_add}) {
            findViewById(id).setOnClickListener(this);
        }

        registerReceivers();
        audioManager = CallSoundManager.getInstance(this);
        audioManager.setListener(this::onAudioDeviceChanged);
        audioManager.startSession();
        ProximitySensorHelper.getInstance(this).disableKeyguard();
        NotificationHelper.showCallNotification(this, getString(R.string.ongoing_call), displayName,
                new Intent(this, OutgoingCallActivity.class), 25061987);

        // Without permissions the call starts from onRequestPermissionsResult (code 7).
        if (!PermissionHelper.hasRequiredPermissions(this)) {
            new PermissionDialog(this).show();
            return;
        }
        requestSaveCall();
        startCall();
    }

    private static boolean usable(String value) {
        return value != null && value.trim().length() > 0 && !value.equalsIgnoreCase("null") && !value.equals("0");
    }

    /** An agent is called by extension (else user id); a call out goes to the phone number. */
    private String callee() {
        if (callout) {
            return phone;
        }
        return usable(extension) ? extension : userId;
    }

    private void startCall() {
        final long ringingTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - ringingTime > 60000
                        && (callState == CallSession.CallState.CALLING || callState == CallSession.CallState.RINGING)) {
                    cancel();
                    runOnUiThread(() -> endCall(0, true));
                }
            }
        }, 0, 1000);
        audioManager.playRingback();

        String from = PrefsHelper.getInstance(this).getString("com.milatro.softphone.account_id", "");
        if (callout) {
            from = PrefsHelper.getInstance(this).getString("com.milatro.softphone.number_selected", from);
        }
        currentCall = new CallSession(AppState.configStore, from, callee());
        currentCall.setVideoEnabled(getIntent().getBooleanExtra("video_call", false));
        currentCall.setListener(new CallSession.CallListener() {
            @Override
            public void onCallStateChanged(CallSession session, CallSession.CallState state, String callerName, int mediaType, String customData) {
                runOnUiThread(() -> onStateChanged(state));
            }

            @Override
            public void onCallStatus(CallSession session, CallSession.CallState state, String message) {
                // Settled on another device: nothing is hung up here.
                runOnUiThread(() -> {
                    ChatUtils.showLongToast(OutgoingCallActivity.this, message);
                    endCall(0, false);
                });
            }

            @Override
            public void onConnectionChanged(CallSession session, CallSession.ConnectionState state) {
                runOnUiThread(() -> {
                    mediaState = state;
                    if (state == CallSession.ConnectionState.CONNECTED && callState == CallSession.CallState.ANSWERED) {
                        startTimerAfterConnection();
                    }
                });
            }

            @Override
            public void onStreamAdded(CallSession session) {
            }

            @Override
            public void onSignal(CallSession session, JSONObject data) {
            }

            @Override
            public void onError(CallSession session, int errorCode, String message) {
                runOnUiThread(() -> {
                    ChatUtils.showLongToast(OutgoingCallActivity.this, message);
                    endCall(0, false);
                });
            }

            @Override
            public void onLocalStream(CallSession session) {
            }
        });
        try {
            JSONObject custom = new JSONObject();
            custom.put("app-to-phone", callout);
            if (ticketId != null) {
                custom.put("ticketId", ticketId);
            }
            currentCall.setCustomData(custom.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        currentCall.startCall();
    }

    private void onStateChanged(CallSession.CallState state) {
        callState = state;
        switch (state) {
            case CALLING:
                statusView.setText(R.string.calling);
                break;
            case RINGING:
                statusView.setText(R.string.ringing);
                break;
            case ANSWERED:
                statusView.setText(R.string.call_starting);
                if (mediaState == CallSession.ConnectionState.CONNECTED) {
                    startTimerAfterConnection();
                }
                break;
            case BUSY:
                statusView.setText(R.string.busy);
                endCall(0, false);
                break;
            case ENDED:
                statusView.setText(R.string.call_ended);
                endCall(startTime > 0 ? System.currentTimeMillis() - startTime : 0, false);
                break;
        }
    }

    /** Runs once, when the call is both answered and connected. */
    private void startTimerAfterConnection() {
        if (startTime > 0) {
            return;
        }
        audioManager.stopRingback();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        networkIcon.setVisibility(View.VISIBLE);
        statusView.setText(R.string.ongoing_call);
        startTime = System.currentTimeMillis();
        audioManager.vibrateOnce();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> timeView.setText(DateUtils.formatElapsed(System.currentTimeMillis(), startTime)));
            }
        }, 0, 1000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_mute) {
            muted = !muted;
            muteButton.setBackgroundResource(muted ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
            muteButton.setImageResource(muted ? R.drawable.ic_mic_off_black : R.drawable.ic_mic_on_white);
            if (currentCall != null) {
                currentCall.setMicMuted(muted);
            }
        } else if (id == R.id.btn_speaker) {
            speakerOn = !speakerOn;
            speakerButton.setBackgroundResource(speakerOn ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
            speakerButton.setImageResource(speakerOn ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);
            audioManager.setSpeakerphoneOn(speakerOn);
        } else if (id == R.id.btn_end) {
            statusView.setText(R.string.call_ended);
            endCall(startTime > 0 ? System.currentTimeMillis() - startTime : 0, true);
        } else if (id == R.id.btn_dial) {
            Fragment fragment = new DialFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isInCall", true);
            bundle.putBoolean("outgoing", true);
            fragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
            ft.add(R.id.v_dialing, fragment, "DIAL_IN_CALL").commit();
        } else if (id == R.id.btn_transfer || id == R.id.btn_add) {
            // Transfer and add need the call answered and its media connected.
            if (callState != CallSession.CallState.ANSWERED || mediaState != CallSession.ConnectionState.CONNECTED) {
                ChatUtils.showLongToastRes(this, R.string.call_not_started);
                return;
            }
            TransferOptionsDialog dialog = new TransferOptionsDialog();
            Bundle b = new Bundle();
            b.putBoolean("isAddParticipant", id == R.id.btn_add);
            dialog.setArguments(b);
            dialog.show(getSupportFragmentManager(), "TransferOptionsFragment");
        }
    }

    /** A headset or Bluetooth turns the speaker off; back on the phone the user's choice applies again. */
    private void onAudioDeviceChanged(AudioSupport.AudioDevice device) {
        boolean headset = device == AudioSupport.AudioDevice.WIRED_HEADSET || device == AudioSupport.AudioDevice.BLUETOOTH;
        audioManager.setSpeakerphoneOn(!headset && speakerOn);
    }

    @Override
    public void onBackPressed() {
        // Back only closes the in-call dial pad; the call screen stays.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("DIAL_IN_CALL");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /** Agents (isAgent) or queues, to transfer to or add to the call. */
    public void openTransferList(boolean isAgent, boolean isAddParticipant) {
        ChooseAgentDialogFragment fragment = new ChooseAgentDialogFragment();
        Bundle b = new Bundle();
        b.putBoolean("is_choose_agent", isAgent);
        b.putBoolean("isAddParticipant", isAddParticipant);
        fragment.setArguments(b);
        fragment.show(getSupportFragmentManager(), "ChooseAgentOrQueueFragment");
    }

    public void openPhoneTransfer(boolean isAddParticipant) {
        TransferToPhoneDialog dialog = new TransferToPhoneDialog();
        Bundle b = new Bundle();
        b.putBoolean("isAddParticipant", isAddParticipant);
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), "TransferToPhoneFragment");
    }

    /** Empty when there is no call. */
    public String getCallId() {
        return currentCall != null && currentCall.getCallId() != null ? currentCall.getCallId() : "";
    }

    /** The number this agent calls from. */
    public String getFromNumber() {
        return currentCall != null ? currentCall.getFromNumber() : "";
    }

    /** The agent's own number in the call, as an internal party. */
    public String getAgentNumber() {
        return getFromNumber();
    }

    private void registerReceivers() {
        endCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statusView.setText(R.string.call_ended);
                endCall(startTime > 0 ? System.currentTimeMillis() - startTime : 0, true);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(endCallReceiver, new IntentFilter(BroadcastAction.END_CALL_FROM_DIAL.getAction()));
        telephonyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A phone call going off-hook ends this call.
                if (intent.getIntExtra("tele_state", -1) == TelephonyManager.CALL_STATE_OFFHOOK) {
                    endCall(startTime > 0 ? System.currentTimeMillis() - startTime : 0, true);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(telephonyReceiver, new IntentFilter(BroadcastAction.TELEPHONY_STATE_CHANGE.getAction()));
    }

    /**
     * callFromUI hangs the call up; it is false when the other side or the server ended it.
     * Duration is in ms, 0 for a call that never connected.
     */
    private void endCall(long duration, boolean callFromUI) {
        if (endCallReceiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(endCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(telephonyReceiver);
        endCallReceiver = null;
        audioManager.stopRingback();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ProximitySensorHelper.getInstance(this).release();
        networkIcon.setVisibility(View.GONE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(25061987);
        }
        startTime = 0;
        if (timer != null) {
            timer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (callHistoryItem != null) {
            new CallbackTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "update_call", callHistoryItem, duration);
        }
        if (currentCall != null && callFromUI) {
            currentCall.hangUp();
        }
        currentCall = null;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastAction.UPDATE_TICKETS.getAction()));
        audioManager.playMessage(this::onCallFinished);
    }

    private void onCallFinished() {
        AppState.trackingEnabled = false;
        audioManager.stopSession();
        if (AppState.observing) {
            AppState.observing = false;
            ChatUtils.logout(this);
        } else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == 7) {
            if (!granted) {
                ChatUtils.showLongToastRes(this, R.string.recording_required);
                ChatUtils.runDelayed(() -> endCall(0, false), 1000);
                return;
            }
            requestSaveCall();
            startCall();
        } else if (requestCode == 4 && granted) {
            TransferToPhoneDialog dialog = (TransferToPhoneDialog) getSupportFragmentManager().findFragmentByTag("TransferToPhoneFragment");
            if (dialog != null) {
                dialog.loadContacts();
            }
        }
    }

    private void requestSaveCall() {
        new CallbackTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "save_call");
    }

    @Override
    public void start() {
    }

    /** "save_call" logs the call as outgoing (type 2, duration "00:00"); "update_call" writes its duration. */
    @Override
    public void runInBackground(Object... params) {
        if ("save_call".equals(params[0])) {
            Date now = new Date();
            CallHistoryItem item = new CallHistoryItem("00:00", new SimpleDateFormat("yyyyMMddHHmmss").format(now), 2);
            item.setFullName(usable(name) ? name : callee());
            item.setPhoneNumber(callee());
            item.setShortDate(DateUtils.formatTime(now));
            item.setId(AppState.sDataSink.insert(item));
            callHistoryItem = item;
        } else if ("update_call".equals(params[0])) {
            CallHistoryItem item = (CallHistoryItem) params[1];
            item.setDuration(DateUtils.formatDuration((long) params[2]));
            AppState.sDataSink.update(item);
        }
    }

    @Override
    public void onFinished(Object[] result) {
        NotificationHelper.sendRecentsUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (endCallReceiver != null) {
            endCall(startTime > 0 ? System.currentTimeMillis() - startTime : 0, true);
        }
    }
}
