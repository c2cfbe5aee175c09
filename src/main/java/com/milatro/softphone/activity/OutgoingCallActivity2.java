/*
 * Runs an outgoing video call screen. onCreate reads the callee from the intent, builds the views,
 * registers local broadcast receivers, starts the audio session and posts an ongoing-call
 * notification, then saves a call-history row in the background and places the call once
 * permissions are present. Call listener callbacks are posted to the UI thread, where they update
 * callState and iceConnectionState; the elapsed-time and bitrate timers start only when the call
 * is both answered and ICE-connected. The end buttons, broadcasts, remote end, busy, errors and
 * the 60-second ring timeout all exit through endCall, which tears down timers, receivers and
 * window flags, queues the duration update for the history row and leaves through onCallFinished.
 * The string action in the first parameter handed to CallbackTask selects the branch taken in
 * runInBackground and onFinished.
 */
package com.milatro.softphone.activity;

import app.helpers.AppState;
import app.helpers.CallSoundManager;
import app.helpers.CallbackTask;
import app.helpers.ChatUtils;
import app.helpers.DateUtils;
import app.helpers.NotificationHelper;
import app.helpers.PrefsHelper;
import app.helpers.TaskCallback;
import app.helpers.ProximitySensorHelper;
import app.call3.Call;
import app.search.ContactsFragment;
import app.search.DialFragment;
import app.search.TransferToPhoneDialog;
import audio.AudioSupport;
import base.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callback.ActionCallback;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;
import model.CallHistoryItem;
import model.Contact;
import app.permission.PermissionDialog;
import app.permission.PermissionHelper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public class OutgoingCallActivity2 extends BaseActivity implements TaskCallback {

    /**
     * Static, so the active call is shared beyond this instance; endCall sets it to null, which is
     * why the stats task copies it to a local before use.
     */
    public static Call currentCall;
    private FrameLayout localView, remoteView;
    private TextView nameView, statusView;
    private ImageButton muteButton, cameraButton, endButton, endButton2;
    private ImageView networkIcon;
    private View controlsView;
    private LinearLayout statusLayout;
    private View endCallContainer;
    /**
     * Toggle states that the mute and camera handlers mirror into the button images and push to
     * the Call.
     */
    private boolean muted = false, cameraOn = true;
    /**
     * startTime stays 0 until the call connects; that 0 both guards startTimerAfterConnection and
     * makes every duration calculation yield 0. bitrate is in bits per time unit of the stats
     * timestamp.
     */
    private long startTime = 0, bitrate = 0;
    /**
     * A lastTimestamp of 0 means no earlier stats sample exists yet, so the next report only
     * records a baseline.
     */
    private double lastTimestamp = 0;
    private long lastBytesSent = 0;
    /**
     * timer refreshes the elapsed-time label every second, statisticsTimer polls stats every 2
     * seconds and timeoutTimer enforces the ringing limit.
     */
    private Timer timer, statisticsTimer, timeoutTimer;
    private TimerTask timerTask, statisticsTimerTask, timeoutTimerTask;
    private String name, phone, extension, userId, displayName, ticketId;
    /**
     * Volatile because saveCallRecord assigns it on a background thread while endCall reads it on
     * the UI thread.
     */
    private volatile CallHistoryItem callHistoryItem;
    private CallSoundManager audioManager;
    private BroadcastReceiver endCallBroadcastReceiver, telephoneBroadcastReceiver;
    /**
     * Latest signalling phase and ICE state. The UI thread writes both, and the timeout task also
     * reads callState from its timer thread.
     */
    private Call.CallPhase callState = Call.CallPhase.CALLING;
    private Call.IceConnectionState iceConnectionState = Call.IceConnectionState.DISCONNECTED;

    /**
     * Called from endCall; it removes both receivers added in registerReceivers.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(endCallBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(telephoneBroadcastReceiver);
    }

    /**
     * Does not call super, so Back never leaves the call screen. It only removes the in-call dial
     * pad that the btn_dial case adds under the same tag.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("DIAL_IN_CALL");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
            ft.remove(fragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mute: {
                // The icon flips even when no call exists yet; the Call is updated only if one is
                // present.
                muted = !muted;
                muteButton.setBackgroundResource(muted ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                muteButton.setImageResource(muted ? R.drawable.ic_mic_off_black : R.drawable.ic_mic_on_white);
                if (currentCall != null) {
                    currentCall.setMicMuted(muted);
                }
                break;
            }
            case R.id.btn_end:
            case R.id.btn_end2: {
                statusView.setText(R.string.call_ended);
                // Falls back to 0 when the call never connected, because startTime is still 0
                // then.
                long duration = (startTime > 0) ? (System.currentTimeMillis() - startTime) : 0;
                endCall(duration, true);
                break;
            }
            case R.id.btn_switch: {
                if (currentCall != null) {
                    currentCall.switchCamera(new ActionCallback() {
                        @Override
                        public void onSuccess() {

                        }
                    });
                }
                break;
            }
            case R.id.btn_camera: {
                if (currentCall != null) {
                    // Ignored without a call, so the camera state cannot drift from the Call's
                    // video setting.
                    cameraOn = !cameraOn;
                    localView.setVisibility(cameraOn ? View.VISIBLE : View.GONE);
                    cameraButton.setBackgroundResource(cameraOn ? R.drawable.btn_ic_selected_selector : R.drawable.btn_ic_selector);
                    cameraButton.setImageResource(cameraOn ? R.drawable.ic_cam_on_white : R.drawable.ic_cam_off_black);
                    currentCall.setVideoEnabled(cameraOn);
                }
                break;
            }
            case R.id.btn_dial: {
                // Added into v_dialing with the tag "DIAL_IN_CALL", which onBackPressed looks up
                // to remove it.
                Fragment fragment = new DialFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isInCall", true);
                bundle.putBoolean("outgoing", true);
                fragment.setArguments(bundle);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                ft.add(R.id.v_dialing, fragment, "DIAL_IN_CALL").commit();
                break;
            }
        }
    }

    /**
     * Builds the argument array that runInBackground reads for "update_call": slot 0 holds the
     * action, slot 1 the history item and slot 2 the duration, boxed as a Long that the (long)
     * cast there unboxes. Slot 3 is left null.
     */
    private void sendCallUpdate(CallHistoryItem callHistoryItem, long duration) {
        Object[] params = new Object[4];
        params[0] = "update_call";
        params[1] = callHistoryItem;
        params[2] = duration;
        new CallbackTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Reached from both the ANSWERED state and the ICE CONNECTED event, whichever comes second.
     * The startTime guard makes it run once per call. For example, if ANSWERED arrives while ICE
     * is still connecting, nothing starts until onConnectionChanged reports CONNECTED.
     */
    private void startTimerAfterConnection() {
        if (startTime > 0) {
            return;
        }
        audioManager.stopRingback();
        // The call has connected, so the 60-second ringing timeout must no longer end it.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        networkIcon.setVisibility(View.VISIBLE);
        endButton.setVisibility(View.GONE);
        endCallContainer.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
        audioManager.vibrateOnce();
        timer = new Timer();

        // Runs on the Timer thread, so the label update is posted to the UI thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    statusView.setText(DateUtils.formatElapsed(System.currentTimeMillis(), startTime));
                });
            }
        };
        timer.schedule(timerTask, 0, 1000);

        statisticsTimer = new Timer();
        statisticsTimerTask = new TimerTask() {
            @Override
            public void run() {
                // A local copy keeps the reference stable if endCall nulls currentCall between the
                // check and the stats request.
                Call call = currentCall;
                if (call != null) {
                    call.requestStats(stats -> runOnUiThread(() -> {
                        double timestamp = stats.timestamp / 1000;
                        long packet = call.isVideoCall() ? stats.videoBytes : stats.audioBytes;

                        // The first report only stores a baseline, so the network icon first
                        // changes on the second report, about 2 seconds later.
                        if (lastTimestamp == 0) {
                            lastTimestamp = timestamp;
                            lastBytesSent = packet;
                        } else {
                            // Bits per second since the previous report
                            bitrate = (long) (8 * (packet - lastBytesSent) / (timestamp - lastTimestamp));
                            lastTimestamp = timestamp;
                            lastBytesSent = packet;
                            setNetworkSignal();
                        }
                    }));
                }
            }
        };
        statisticsTimer.schedule(statisticsTimerTask, 0, 2000);

        statusLayout.setGravity(Gravity.LEFT);
        nameView.setGravity(Gravity.LEFT);
        statusLayout.setPadding(0, 0, ChatUtils.dpToPx(this, 100), 0);
        statusView.setText(R.string.milatro_video);
    }

    /**
     * Maps bitrate to an icon: 0 or less shows no connection, below 15000 poor, 15000 through
     * 25000 average, above 25000 and below 35000 good, and 35000 or more excellent. The 35000
     * check must come before the 25000 check for those bands to hold.
     */
    private void setNetworkSignal() {
        if (bitrate <= 0) {
            networkIcon.setImageResource(R.drawable.signal_no_connect);
        } else if (bitrate < 15000) {
            networkIcon.setImageResource(R.drawable.signal_poor);
        } else if (bitrate >= 35000) {
            networkIcon.setImageResource(R.drawable.signal_exellent);
        } else if (bitrate <= 25000) {
            networkIcon.setImageResource(R.drawable.signal_average);
        } else {
            networkIcon.setImageResource(R.drawable.signal_good);
        }
    }

    /**
     * Runs on a CallbackTask background thread. A phone value starting with "video_" is stored as
     * type 3 under that value; otherwise the record is type 2, using the extension when it is
     * meaningful and userId when it is not. The literal text "null" counts as absent here, as
     * elsewhere in this class.
     */
    private void saveCallRecord() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        String key_call_time = simpleDateFormat.format(now);
        String nameCall = null;
        int type;
        if (phone != null && phone.startsWith("video_")) {
            nameCall = phone;
            type = 3;
        } else {
            type = 2;
            if (extension != null && !extension.equalsIgnoreCase("null") && !extension.equalsIgnoreCase("0")) {
                nameCall = extension;
            } else {
                nameCall = userId;
            }
        }
        // "00:00" is a placeholder duration that finishCallRecord replaces when the call ends.
        CallHistoryItem item = new CallHistoryItem("00:00", key_call_time, type);
        if (name != null && !name.equalsIgnoreCase("null")) {
            item.setFullName(name);
        }
        item.setPhoneNumber(nameCall);
        item.setShortDate(DateUtils.formatTime(now));
        // The id returned by the insert is kept on the item so that the later update targets the
        // same row.
        int id = AppState.sDataSink.insert(item);
        item.setId(id);
        callHistoryItem = item;
    }

    /**
     * Runs in the background for the "update_call" action and writes the formatted duration to the
     * row created by saveCallRecord.
     */
    private void finishCallRecord(CallHistoryItem callHistoryItem, long duration) {
        callHistoryItem.setDuration(DateUtils.formatDuration(duration));
        AppState.sDataSink.update(callHistoryItem);
    }

    /**
     * Common teardown for every exit path. callFromUI decides whether the call is hung up here.
     * Local actions and the ring timeout pass true; remote end, busy, errors and other-device
     * outcomes pass false because the call is already over.
     */
    private void endCall(long duration, boolean callFromUI) {
        audioManager.stopRingback();

        // Clears the same four flags that onCreate adds, so the screen no longer shows over the
        // lock screen or stays on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ProximitySensorHelper.getInstance(this).release();
        controlsView.setVisibility(View.GONE);
        networkIcon.setVisibility(View.GONE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Removes the ongoing-call notification posted in onCreate under the same id.
            notificationManager.cancel(25061987);
        }
        unregisterReceivers();
        // Resetting startTime lets a later startTimerAfterConnection run again and makes later
        // duration calculations return 0. Callers compute the duration before calling this method.
        startTime = 0;
        if (timer != null) {
            timer.cancel();
        }
        if (statisticsTimer != null) {
            statisticsTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // If the background insert has not yet assigned callHistoryItem, no duration update is
        // queued.
        if (callHistoryItem != null)
            sendCallUpdate(callHistoryItem, duration);

        if (currentCall != null && callFromUI) {
            currentCall.hangUp();
        }
        currentCall = null;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastAction.UPDATE_TICKETS.getAction()));
        // onCallFinished runs only when playMessage invokes this callback, so the activity stays
        // open until then.
        audioManager.playMessage(this::onCallFinished);
    }

    /**
     * Must run after onCreate has read the intent extras. When a meaningful extension is given but
     * no name, the name is taken from the first agent in ContactsFragment.agents whose extension
     * matches exactly.
     */
    private void initViews() {
        networkIcon = findViewById(R.id.im_network);
        nameView = findViewById(R.id.tv_name);
        statusView = findViewById(R.id.tv_status);
        muteButton = findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(this);
        endButton = findViewById(R.id.btn_end);
        endButton.setOnClickListener(this);
        endButton2 = findViewById(R.id.btn_end2);
        endButton2.setOnClickListener(this);

        if (extension != null && !extension.equalsIgnoreCase("null") && !extension.equalsIgnoreCase("0")) {
            if (name == null || name.length() == 0 || name.equalsIgnoreCase("null")) {
                for (int i = 0; i < ContactsFragment.agents.size(); i++) {
                    Contact item = ContactsFragment.agents.get(i);
                    String phone = item.getExtension();
                    if (phone != null && phone.equals(extension)) {
                        name = item.getName();
                        break;
                    }
                }
            }
        }

        controlsView = findViewById(R.id.v_control);
        statusLayout = findViewById(R.id.v_status);
        endCallContainer = findViewById(R.id.v_btn_end);
        localView = findViewById(R.id.v_local);
        remoteView = findViewById(R.id.v_remote);
        ImageButton btnSwitch = findViewById(R.id.btn_switch);
        btnSwitch.setOnClickListener(this);
        cameraButton = findViewById(R.id.btn_camera);
        cameraButton.setOnClickListener(this);

        if (name != null) {
            nameView.setText(name);
        }
    }

    /**
     * In observing mode the app logs out instead of returning RESULT_OK and finishing this screen.
     */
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

    /**
     * Bluetooth and wired headsets turn the speakerphone off, while earpiece and speaker turn it
     * on. Any other device value leaves it unchanged.
     */
    private void onAudioDeviceChanged(AudioSupport.AudioDevice audioDevice) {
        // CallSoundManager.setSpeakerphoneOn does not touch the mic, the muted field or the mute
        // button image.
        switch (audioDevice) {
            case BLUETOOTH:
            case WIRED_HEADSET:
                audioManager.setSpeakerphoneOn(false);
                break;
            case EARPIECE:
            case SPEAKER_PHONE:
                audioManager.setSpeakerphoneOn(true);
                break;
        }
        String msg = "onAudioManagerDevicesChanged in activity: " + audioDevice;
    }

    /**
     * Ends with duration 0 and without hangUp; used after a permission denial.
     */
    private void endCallSilently() {
        endCall(0, false);
    }

    /**
     * Both receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach
     * them. END_CALL_FROM_DIAL ends the call exactly as the end buttons do.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter(BroadcastAction.END_CALL_FROM_DIAL.getAction());
        endCallBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statusView.setText(R.string.call_ended);
                long duration = (startTime > 0) ? (System.currentTimeMillis() - startTime) : 0;
                endCall(duration, true);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(endCallBroadcastReceiver, intentFilter);

        intentFilter = new IntentFilter(BroadcastAction.TELEPHONY_STATE_CHANGE.getAction());
        telephoneBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields -1, which never equals CALL_STATE_OFFHOOK, so only an
                // off-hook telephony state ends the video call.
                int tele_state = intent.getIntExtra("tele_state", -1);
                if (tele_state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    statusView.setText(R.string.call_ended);
                    long duration = (startTime > 0) ? (System.currentTimeMillis() - startTime) : 0;
                    endCall(duration, true);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(telephoneBroadcastReceiver, intentFilter);
    }

    /**
     * Queues the "save_call" action, which runInBackground turns into saveCallRecord.
     */
    private void requestSaveCall() {
        new CallbackTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "save_call");
    }

    /**
     * The timeout task checks once per second. If more than 60000 ms have passed since ringing
     * began and the phase is still CALLING or RINGING, it cancels itself and ends the call with
     * hangUp on the UI thread. For example, a call still ringing at 61 seconds is ended at the
     * next tick.
     */
    private void startCall() {
        long ringingTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        timeoutTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - ringingTime > 60000
                        && (callState == Call.CallPhase.CALLING || callState == Call.CallPhase.RINGING)) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                    runOnUiThread(() -> endCall(0, true));
                }
            }
        };
        timeoutTimer.schedule(timeoutTimerTask, 0, 1000);

        audioManager.playRingback();

        // Dials the extension when it is meaningful; otherwise falls back to userId, treating
        // blank, "null" and "0" as absent.
        String callee = extension;
        if (callee == null || callee.trim().length() == 0 || callee.equalsIgnoreCase("null") || callee.equalsIgnoreCase("0")) {
            callee = userId;
        }
        // The account id is read from preferences and defaults to an empty string.
        currentCall = new Call(AppState.configStore,
                PrefsHelper.getInstance(this).getString("com.milatro.softphone.account_id", ""), callee);
        currentCall.setVideoCall(true);
        currentCall.setListener(new Call.CallListener() {
            @Override
            public void onCallStateChanged(Call call, Call.CallPhase callState, String callStatus,
                                           int sipCode, String sipReason) {
                runOnUiThread(() -> {
                    // Stored before the switch so that the timeout task and onConnectionChanged
                    // see the newest phase.
                    OutgoingCallActivity2.this.callState = callState;
                    switch (callState) {
                        // Busy ends the call at once with duration 0 and no hangUp.
                        case BUSY: {
                            statusView.setText(R.string.busy);
                            long duration = 0;
                            endCall(duration, false);
                            break;
                        }
                        case CALLING:
                            statusView.setText(R.string.calling);
                            break;
                        case RINGING:
                            statusView.setText(R.string.ringing);
                            break;
                        case ANSWERED:
                            statusView.setText(R.string.call_starting);
                            // Starts the timers only if ICE is already connected; otherwise
                            // onConnectionChanged starts them later.
                            if (iceConnectionState == Call.IceConnectionState.CONNECTED) {
                                startTimerAfterConnection();
                            }
                            break;
                        case ENDED: {
                            long duration = (startTime > 0) ? (System.currentTimeMillis() - startTime) : 0;
                            statusView.setText(R.string.call_ended);
                            endCall(duration, false);
                            break;
                        }
                    }
                });
            }

            @Override
            public void onError(Call call, int code, String message) {
                runOnUiThread(() -> {
                    ChatUtils.showLongToast(OutgoingCallActivity2.this, message);
                    endCall(0, false);
                });
            }

            @Override
            public void onLocalStream(Call call) {
                if (call.isVideoCall()) {
                    runOnUiThread(() -> {
                        SurfaceViewRenderer localRenderer = call.getLocalRenderer();
                        localView.removeAllViews();
                        localView.addView(localRenderer);
                        call.setLocalVisible(true);
                    });
                }
            }

            @Override
            public void onStreamAdded(Call call) {
                if (call.isVideoCall()) {
                    runOnUiThread(() -> {
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams) localView.getLayoutParams();
                        params.width = ChatUtils.dpToPx(OutgoingCallActivity2.this, 100);
                        params.height = ChatUtils.dpToPx(OutgoingCallActivity2.this, 150);
                        params.setMargins(0, ChatUtils.dpToPx(OutgoingCallActivity2.this, 20), ChatUtils.dpToPx(OutgoingCallActivity2.this,
                                20), 0);
                        localView.setLayoutParams(params);
                        call.getRemoteRenderer().setOnClickListener(view -> {
                            if (controlsView.getVisibility() == View.VISIBLE) {
                                controlsView.setVisibility(View.INVISIBLE);
                            } else {
                                controlsView.setVisibility(View.VISIBLE);
                            }
                        });
                        remoteView.removeAllViews();
                        remoteView.addView(call.getRemoteRenderer());
                        call.setRemoteVisible(false);
                    });
                }
            }

            @Override
            public void onSignal(Call currentCall, JSONObject object) {

            }

            @Override
            public void onConnectionChanged(Call call, Call.IceConnectionState iceConnectionState) {
                runOnUiThread(() -> {
                    OutgoingCallActivity2.this.iceConnectionState = iceConnectionState;
                    if (iceConnectionState == Call.IceConnectionState.CONNECTED && OutgoingCallActivity2.this.callState == Call.CallPhase.ANSWERED) {
                        startTimerAfterConnection();
                    }
                });
            }

            @Override
            public void onCallPhaseChanged(Call call, Call.CallPhase callState, String callStatus) {
                runOnUiThread(() -> {
                    switch (callState) {
                        case ANSWERED: {
                            ChatUtils.showLongToast(OutgoingCallActivity2.this, "This call is answered from another device.");
                            endCall(0, false);
                            break;
                        }
                        case BUSY: {
                            ChatUtils.showLongToast(OutgoingCallActivity2.this, "This call is rejected from another device.");
                            endCall(0, false);
                            break;
                        }
                        case ENDED: {
                            ChatUtils.showLongToast(OutgoingCallActivity2.this, "This call is ended from another device.");
                            endCall(0, false);
                            break;
                        }
                        default:
                            break;
                    }
                });
            }
        });

        // Custom data sent with the call always marks it as not app-to-phone and adds ticketId
        // only when one was passed. A JSON error is printed and the call is still placed.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app-to-phone", false);
            if (ticketId != null) {
                jsonObject.put("ticketId", ticketId);
            }
            currentCall.setCustomData(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        currentCall.makeCall();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_video_call);
        AppState.trackingEnabled = true;

        name = getIntent().getStringExtra("name");
        getIntent().getStringExtra("company");
        extension = getIntent().getStringExtra("extension");
        userId = getIntent().getStringExtra("user_id");
        phone = getIntent().getStringExtra("phone");
        ticketId = getIntent().getStringExtra("ticket_id");

        // The notification title falls back from name to a meaningful extension and then to phone.
        displayName = name;
        if (displayName == null) {
            if (extension != null && !extension.equalsIgnoreCase("null") && !extension.equalsIgnoreCase("0"))
                displayName = extension;
            if (displayName == null)
                displayName = phone;
        }

        initViews();

        registerReceivers();

        audioManager = CallSoundManager.getInstance(this);
        audioManager.setListener(this::onAudioDeviceChanged);
        audioManager.startSession();

        ProximitySensorHelper.getInstance(this).disableKeyguard();

        NotificationHelper.showCallNotification(this, getString(R.string.ongoing_call),
                displayName, new Intent(this, OutgoingCallActivity2.class), 25061987);

        // Without the required permissions a dialog is shown and the call is not started here. The
        // only other place that starts it is the request-code 7 branch of
        // onRequestPermissionsResult.
        if (!PermissionHelper.hasRequiredPermissions(this)) {
            new PermissionDialog(this).show();
            return;
        }

        // The history row is saved before dialing so that endCall normally has an item to update.
        requestSaveCall();
        startCall();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean perGranted = false;
        if (grantResults.length > 0) {
            perGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    perGranted = false;
                    break;
                }
            }
        }
        switch (requestCode) {
            case 4: {
                if (perGranted) {
                    // Code 4 reloads contacts in an open transfer dialog once access is granted.
                    TransferToPhoneDialog new_fragment = (TransferToPhoneDialog) getSupportFragmentManager().findFragmentByTag("TransferToPhoneFragment");
                    if (new_fragment != null)
                        new_fragment.loadContacts();
                }
                break;
            }
            case 7: {
                // Code 7 denial shows a message and ends the call silently after 1000 ms; when
                // granted, it saves the history row and starts the call as onCreate would have.
                if (!perGranted) {
                    ChatUtils.showLongToastRes(this, R.string.recording_required);
                    ChatUtils.runDelayed(this::endCallSilently, 1000);
                    return;
                }
                requestSaveCall();
                startCall();
                break;
            }
        }
    }

    @Override
    public void onFinished(Object[] results) {
        String action = ((String) results[0]);
        switch (action) {
            case "save_call":
                break;
            case "update_call":
                NotificationHelper.sendRecentsUpdate();
                break;
        }
    }

    @Override
    public void runInBackground(Object... parms) {
        String action = ((String) parms[0]);
        switch (action) {
            case "save_call":
                saveCallRecord();
                break;
            case "update_call":
                CallHistoryItem callHistoryItem = (CallHistoryItem) parms[1];
                long duration = (long) parms[2];
                finishCallRecord(callHistoryItem, duration);
                break;
        }
    }

    @Override
    public void start() {

    }
}
