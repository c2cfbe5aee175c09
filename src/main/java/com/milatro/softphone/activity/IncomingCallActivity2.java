/*
 * Runs the screen for an incoming video call, from ringing through answer to hang-up. onCreate
 * takes the call out of AppState.extensionCache using the "call_id" extra, picks a display name
 * and shows answer and reject controls. acceptCall starts the audio session, switches to the
 * in-call controls and answers one second later. Local broadcasts drive the rest: a media-connect
 * broadcast for an answered call starts the duration and bitrate timers and attaches the video
 * renderers. Hang-up buttons and the end, other-device and telephony broadcasts all lead into
 * endCall, which tears everything down, saves the duration in the background and finishes. The
 * static activeCall is the state they all share.
 */
package com.milatro.softphone.activity;

import app.helpers.CallbackTask;
import app.helpers.DateUtils;
import app.helpers.AppState;
import app.helpers.ChatUtils;
import app.helpers.NotificationHelper;
import app.helpers.ProximitySensorHelper;
import app.helpers.CallSoundManager;
import app.helpers.TaskCallback;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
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

import androidx.fragment.app.FragmentTransaction;

import app.search.DialFragment;
import app.search.TransferToPhoneDialog;
import app.search.ContactsFragment;

import app.call3.Call;
import app.call3.CallSession;

import app.calllog.CallLogDatabase;

import model.CallHistoryItem;
import model.Contact;

import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.permission.PermissionHelper;
import app.permission.PermissionDialog;

import base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

import audio.AudioSupport;

/**
 * Implements TaskCallback so that sendCallUpdate can hand an "update_call" argument array to a
 * CallbackTask. This class handles that tag in runInBackground and onFinished.
 */
public class IncomingCallActivity2 extends BaseActivity implements TaskCallback {

    /**
     * Static, so it outlives any one activity instance. onCreate sets it from the cache, the
     * receivers and timer tasks read it, and endCall sets it to null. When the intent has no
     * extras, it keeps whatever a previous instance left in it.
     */
    public static Call activeCall;

    private ImageView networkIcon;
    private TextView nameText;
    private TextView statusText;
    private View rejectAnswerView;
    private View controlView;
    private View endCallButtons;
    private FrameLayout localVideoView;
    private FrameLayout remoteVideoView;

    private ImageButton endButton;
    private ImageButton endButton2;
    private ImageButton muteButton;
    private ImageButton cameraButton;
    // Holds true while the mic is muted: the button look and setMicMuted below both read it so.
    private boolean micMuted = false;
    private boolean cameraEnabled = true;
    /**
     * Stays 0 until media connects on an answered call. While it is 0, every end path records a
     * duration of 0. The media handler also uses it as a guard so the timers start at most once,
     * and endCall resets it.
     */
    private long callStartTime = 0;
    /**
     * Holds the caller's number from getFromNumber, not the call id that the receivers compare
     * through getCallId. onCreate matches it against contact phones.
     */
    private String callId;
    private String callerName;
    private Timer updateTimer;
    private Timer statsTimer;
    private CallSoundManager audioRouter;
    /**
     * Read from the "answer" extra. When true, the call is accepted as soon as permissions are in
     * place, either at the end of onCreate or in the code-7 branch of onRequestPermissionsResult.
     */
    private boolean answerOnStart;
    /**
     * Starts as RINGING. answerCall and each CALL_SIGNAL_CHANGE broadcast for this call that
     * carries a state overwrite it. The
     * media-connect handler starts the timers only when this holds ANSWERED.
     */
    private short callState = Call.CallPhase.RINGING.getCode();
    private LinearLayout statusLayout;
    private NotificationManager notificationManager;
    private BroadcastReceiver callEndedReceiver;
    private BroadcastReceiver callStateReceiver;
    private BroadcastReceiver internetReceiver;
    private BroadcastReceiver selectReceiver;
    private BroadcastReceiver telephonyReceiver;
    /**
     * Time in seconds of the previous stats sample. A value of 0 means no sample yet, so the next
     * sample only sets the baseline and draws no icon.
     */
    private double lastStat = 0;
    private long lastBytes = 0;
    private long bitrate = 0;
    private TextView subStatusText;
    private TimerTask updateTimerTask;
    private TimerTask statsTimerTask;
    /**
     * Sets callState to ANSWERED before answering, because the media-connect handler starts the
     * timers only in that state. Runs from the one-second delay in acceptCall, and does nothing if
     * endCall has cleared activeCall in the meantime.
     */
    private void answerCall() {
        if (activeCall != null) {
            callState = CallSession.CallState.ANSWERED.getCode();
            activeCall.answer();
        }
    }

    /**
     * Back presses are swallowed, so this screen closes through the answer and end flows or
     * through onCreate's early finish.
     */
    @Override
    public void onBackPressed() {
        // To block default action...
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Each end button computes a duration in milliseconds and calls
        // endCall with hang-up enabled.
        switch (view.getId()) {
            case R.id.btn_mute: {
                micMuted = !micMuted;
                muteButton.setBackgroundResource(micMuted ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                muteButton.setImageResource(micMuted ? R.drawable.ic_mic_off_black : R.drawable.ic_mic_on_white);
                if (activeCall != null) {
                    // Receives the new value of micMuted after the toggle above.
                    activeCall.setMicMuted(micMuted);
                }
                break;
            }

            case R.id.btn_switch: {
                if (activeCall != null) {
                    activeCall.switchCamera(null);
                }
                break;
            }

            // The toggle happens only while a call exists. It hides the local preview and tells
            // the call to stop or resume sending video.
            case R.id.btn_camera: {
                if (activeCall != null) {
                    cameraEnabled = !cameraEnabled;
                    localVideoView.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
                    cameraButton.setBackgroundResource(cameraEnabled ? R.drawable.btn_ic_selected_selector : R.drawable.btn_ic_selector);
                    cameraButton.setImageResource(cameraEnabled ? R.drawable.ic_cam_on_white : R.drawable.ic_cam_off_black);
                    activeCall.setVideoEnabled(cameraEnabled);
                }
                break;
            }

            case R.id.btn_dial: {
                // Opens the in-call dial pad on top of the v_dialing container, with arguments
                // marking it as in-call and not outgoing.
                DialFragment dialFragment = new DialFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isInCall", true);
                bundle.putBoolean("outgoing", false);
                dialFragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                transaction.add(R.id.v_dialing, dialFragment, "DIAL_IN_CALL").commit();
                break;
            }
            case R.id.btn_reject: {
                statusText.setText(R.string.call_ended);
                // A rejected call never connected, so the duration is 0. Passing true makes
                // endCall send hangUp.
                long duration = 0;
                endCall(duration, true);
                break;
            }
            case R.id.btn_answer: {
                acceptCall();
                break;
            }

            case R.id.btn_end:
            case R.id.btn_end2: {
                statusText.setText(R.string.call_ended);
                long duration;
                // For example, if callStartTime is 10,000 and now is 75,000, the recorded duration
                // is 65,000 ms.
                if (callStartTime > 0) {
                    duration = System.currentTimeMillis() - callStartTime;
                } else {
                    duration = 0;
                }
                endCall(duration, true);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags let the call screen appear over the lock screen and wake the display.
        // On API 27 and later, setShowWhenLocked and setTurnScreenOn do the same.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_video_call);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            answerOnStart = bundle.getBoolean("answer");
            String callId = bundle.getString("call_id");
            // An unknown id yields a null call, and the check below then closes the screen.
            activeCall = AppState.extensionCache.get(callId);
        }
        // Leaves before any receiver is registered, so callEndedReceiver stays null and onDestroy
        // skips unregistering.
        if (activeCall == null) {
            finish();
            return;
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10021987);
        ProximitySensorHelper.getInstance(this).disableKeyguard();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        this.callId = activeCall.getFromNumber();
        callerName = activeCall.getCallerName();
        // A linear scan: the first agent whose phone equals the caller's number replaces the
        // caller name from the call.
        for (int i = 0; i < ContactsFragment.agents.size(); i++) {
            Contact contact = ContactsFragment.agents.get(i);
            String phone = contact.getPhone();
            if (phone != null && phone.equals(callId)) {
                callerName = contact.getName();
                break;
            }
        }
        nameText = findViewById(R.id.tv_name);
        statusText = findViewById(R.id.tv_status);
        statusText.setText(R.string.milatro_video);
        muteButton = findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(this);
        endButton = findViewById(R.id.btn_end);
        endButton.setOnClickListener(this);
        endButton2 = findViewById(R.id.btn_end2);
        endButton2.setOnClickListener(this);

        ImageButton answerButton = findViewById(R.id.btn_answer);
        answerButton.setOnClickListener(this);
        ImageButton rejectButton = findViewById(R.id.btn_reject);
        rejectButton.setOnClickListener(this);
        networkIcon = findViewById(R.id.im_network);
        rejectAnswerView = findViewById(R.id.v_reject_answer);
        controlView = findViewById(R.id.v_control);
        endCallButtons = findViewById(R.id.v_btn_end);
        statusLayout = findViewById(R.id.v_status);
        localVideoView = findViewById(R.id.v_local);
        remoteVideoView = findViewById(R.id.v_remote);
        ImageButton switchButton = findViewById(R.id.btn_switch);
        switchButton.setOnClickListener(this);
        cameraButton = findViewById(R.id.btn_camera);
        cameraButton.setOnClickListener(this);
        if (callerName != null) {
            nameText.setText(callerName);
        }
        controlView.setVisibility(View.GONE);
        rejectAnswerView.setVisibility(View.VISIBLE);
        this.audioRouter = CallSoundManager.getInstance(this);
        // Falls back to the number when no name was found or the name is the literal text "null".
        if (callerName == null || callerName.equalsIgnoreCase("null")) {
            callerName = callId;
        }
        // Show notification if call is ongoing
        NotificationHelper.showCallNotification(this, getString(R.string.ongoing_call), callerName, new Intent(this, IncomingCallActivity2.class), 25061987);
        registerReceivers();
        // If permissions are missing, the dialog is shown and the call is not auto-answered here.
        if (!PermissionHelper.hasRequiredPermissions(this)) {
            new PermissionDialog(this).show();
            return;
        } else if (answerOnStart) {
            acceptCall();
        }
    }

    @Override
    public void onDestroy() {
        if (callEndedReceiver != null) {
            unregisterReceivers();
        }
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stays false for an empty result array, so an empty result counts as a denial.
        boolean allGranted = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
        switch (requestCode) {
            // Code 7 without every grant shows a toast and ends the call with duration 0 and a
            // hang-up. With every grant, it answers if answerOnStart is set.
            case 7:
                if (allGranted) {
                    if (answerOnStart) {
                        acceptCall();
                    }
                } else {
                    ChatUtils.showLongToastRes(IncomingCallActivity2.this, R.string.recording_required);
                    endCall(0, true);
                }
                break;
            // On grant, code 4 reloads the contacts of the transfer dialog, found by tag, but only
            // if that dialog is currently attached.
            case 4:
                if (allGranted) {
                    TransferToPhoneDialog f = (TransferToPhoneDialog) getSupportFragmentManager().findFragmentByTag("TransferToPhoneFragment");
                    if (f != null) {
                        f.loadContacts();
                    }
                    break;
                }
                break;
            default:
        }
    }

    private void acceptCall() {
        // Stops any playing call sounds first. It then installs the route listener before
        // startSession, so device changes during the session toggle the speakerphone.
        audioRouter.stopAll();
        audioRouter.setListener(new CallSoundManager.PlaybackListener() {
            @Override
            public void onEvent(AudioSupport.AudioDevice event) {
                // The speakerphone follows the output route: on for speaker and earpiece, off for
                // Bluetooth and a wired headset.
                switch (event) {
                    case SPEAKER_PHONE:
                    case EARPIECE:
                        audioRouter.setSpeakerphoneOn(true);
                        break;
                    case BLUETOOTH:
                    case WIRED_HEADSET:
                        audioRouter.setSpeakerphoneOn(false);
                        break;
                }
                new StringBuilder().append("onAudioManagerDevicesChanged in activity: ").append(event);
            }
        });
        audioRouter.startSession();
        // Swaps the answer and reject row for the control bar and the second end button, then
        // moves the status text to the left with 100 dp of right padding.
        endCallButtons.setVisibility(View.VISIBLE);
        endButton.setVisibility(View.GONE);
        controlView.setVisibility(View.VISIBLE);
        rejectAnswerView.setVisibility(View.GONE);
        statusLayout.setGravity(Gravity.LEFT);
        nameText.setGravity(Gravity.LEFT);
        statusLayout.setPadding(0, 0, ChatUtils.dpToPx(this, 100), 0);
        // Records the call as ANSWERED in settingsCache under its call id right away. The actual
        // answer waits 1000 ms.
        AppState.settingsCache.put(activeCall.getCallId(), CallSession.CallState.ANSWERED);
        ChatUtils.runDelayed(() -> {
            answerCall();
        }, 1000);
    }

    /**
     * Registers five LocalBroadcastManager receivers. unregisterReceivers removes all of them
     * together.
     */
    private void registerReceivers() {
        IntentFilter localFilter = new IntentFilter(BroadcastAction.END_CALL_FROM_DIAL.getAction());
        callEndedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // END_CALL_FROM_DIAL ends the call with the measured duration and sends a hang-up.
                statusText.setText(R.string.call_ended);
                long duration;
                if (callStartTime > 0) {
                    duration = System.currentTimeMillis() - callStartTime;
                } else {
                    duration = 0;
                }
                endCall(duration, true);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(callEndedReceiver, localFilter);
        IntentFilter signalFilter = new IntentFilter(BroadcastAction.CALL_SIGNAL_CHANGE.getAction());
        callStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String callId = intent.getStringExtra("call_id");
                // A missing state reads as 0. It is stored in callState only when present and the
                // broadcast is for this call.
                short state = intent.getShortExtra("call_state", (short) 0);
                if (callId != null && activeCall != null && callId.equals(activeCall.getCallId())) {
                    if (intent.hasExtra("call_state")) {
                        callState = state;
                    }
                    // Only the ENDED state closes the screen. Passing false means endCall skips
                    // activeCall.hangUp.
                    if (state == CallSession.CallState.ENDED.getCode()) {
                        statusText.setText(R.string.call_ended);
                        if (subStatusText != null) {
                            subStatusText.setText(R.string.call_ended);
                        }
                        long duration;
                        if (callStartTime > 0) {
                            duration = System.currentTimeMillis() - callStartTime;
                        } else {
                            duration = 0;
                        }
                        endCall(duration, false);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(callStateReceiver, signalFilter);
        IntentFilter iceFilter = new IntentFilter(BroadcastAction.CALL_MEDIA_CHANGE.getAction());
        internetReceiver = new BroadcastReceiver() {
            // A tap on the remote video shows or hides the control bar.
            private void toggleControls(View v) {
                controlView.setVisibility(controlView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }

            // Clears the containers and then attaches the call's renderers. The local preview is
            // sized to 100 x 150 dp with 20 dp top and right margins.
            private void showVideoViews() {
                localVideoView.removeAllViews();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) localVideoView.getLayoutParams();
                params.width = ChatUtils.dpToPx(IncomingCallActivity2.this, 100);
                params.height = ChatUtils.dpToPx(IncomingCallActivity2.this, 150);
                params.setMargins(0, ChatUtils.dpToPx(IncomingCallActivity2.this, 20), ChatUtils.dpToPx(IncomingCallActivity2.this, 20), 0);
                localVideoView.setLayoutParams(params);
                localVideoView.addView(activeCall.getLocalRenderer());
                activeCall.setLocalVisible(true);
                remoteVideoView.removeAllViews();
                remoteVideoView.addView(activeCall.getRemoteRenderer());
                activeCall.setRemoteVisible(false);
                activeCall.getRemoteRenderer().setOnClickListener(v -> toggleControls(v));
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String callId = intent.getStringExtra("call_id");
                if (callId == null) return;
                if (activeCall != null && callId.equals(activeCall.getCallId())) {
                    short state = intent.getShortExtra("call_state", (short) 0);
                    // Acts only on CONNECTED while callState is ANSWERED. Because callStartTime is
                    // already set after the first such broadcast, repeated broadcasts return early
                    // and the timers are created once per call.
                    if (state == CallSession.ConnectionState.CONNECTED.getCode() && callState == CallSession.CallState.ANSWERED.getCode()) {
                        if (callStartTime > 0) return;
                        networkIcon.setVisibility(View.VISIBLE);
                        callStartTime = System.currentTimeMillis();
                        audioRouter.vibrateOnce();
                        // Ticks every 1000 ms with no delay. java.util.Timer runs tasks on its own
                        // thread, so the text update is posted to the UI thread.
                        updateTimer = new Timer();
                        updateTimerTask = new TimerTask() {
                            private void updateDuration() {
                                statusText.setText(DateUtils.formatElapsed(System.currentTimeMillis(), callStartTime));
                            }

                            @Override
                            public void run() {
                                runOnUiThread(() -> updateDuration());
                            }
                        };
                        updateTimer.schedule(updateTimerTask, 0, 1000);
                        statsTimer = new Timer();
                        // Asks for stats every 3000 ms and posts each result to the UI thread. As
                        // a result, updateBitrate and its fields are touched only on that thread.
                        statsTimerTask = new TimerTask() {
                            private void applyStats(Call.MediaStats stats) {
                                updateBitrate(stats);
                            }

                            private void postStats(Call.MediaStats stats) {
                                runOnUiThread(() -> {
                                    applyStats(stats);
                                });
                            }

                            @Override
                            public void run() {
                                activeCall.requestStats(stats -> postStats(stats));
                            }
                        };
                        statsTimer.schedule(statsTimerTask, 0, 3000);
                        statusText.setText(R.string.milatro_video);
                        runOnUiThread(() -> showVideoViews());
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(internetReceiver, iceFilter);
        IntentFilter selectFilter = new IntentFilter(BroadcastAction.CALL_HANDLED_ON_OTHER_DEVICE.getAction());
        // When another device took the call, it shows a toast and ends with duration 0, without
        // calling hangUp.
        selectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String callId = intent.getStringExtra("call_id");
                if (callId != null && activeCall != null && callId.equals(activeCall.getCallId())) {
                    ChatUtils.showLongToastRes(IncomingCallActivity2.this, R.string.msg_handled_on_another_device);
                    endCall(0, false);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(selectReceiver, selectFilter);
        IntentFilter telephonyFilter = new IntentFilter(BroadcastAction.TELEPHONY_STATE_CHANGE.getAction());
        // When a regular phone call goes off-hook, this call ends with a hang-up. A missing
        // "tele_state" reads as -1 and is ignored.
        telephonyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra("tele_state", -1);
                long duration;
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (callStartTime > 0) {
                        duration = System.currentTimeMillis() - callStartTime;
                    } else {
                        duration = 0;
                    }
                    endCall(duration, true);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(telephonyReceiver, telephonyFilter);
    }

    /**
     * Called from endCall, and from onDestroy once the receivers have been registered.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callEndedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(internetReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(telephonyReceiver);
    }

    /**
     * Packs the tag, the number and the duration in milliseconds. With this activity as the
     * callback, runInBackground saves the duration and onFinished triggers the recents update.
     */
    private void sendCallUpdate(String number, long duration) {
        Object[] arguments = {"update_call", number, duration};
        CallbackTask task = new CallbackTask(this, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arguments);
    }

    private void updateBitrate(Call.MediaStats stats) {
        // A sample can arrive after endCall has cleared the call; it is dropped.
        if (activeCall == null) return;
        double currentStat = (double) (stats.timestamp / 1000);
        // Video calls are measured by video bytes and other calls by audio bytes.
        long currentBytes = activeCall.isVideoCall() ? stats.videoBytes : stats.audioBytes;
        // For example, if the second sample comes 3 s after the first with 9,000 more bytes, the
        // rate is 9000 * 8 / 3 = 24,000 bps, and the icon shows average.
        if (lastStat == 0) {
            lastStat = currentStat;
            lastBytes = currentBytes;
        } else {
            // Bits per second since the previous sample
            long deltaBytes = currentBytes - lastBytes;
            double deltaSec = currentStat - lastStat;
            double calculatedRate = (double) (deltaBytes * 8);
            bitrate = (long) (calculatedRate / deltaSec);
            lastStat = currentStat;
            lastBytes = currentBytes;
            updateSignalIcon();
        }
    }

    /**
     * Maps bitrate to an icon at these boundaries: exactly 25,000 still counts as average, and
     * exactly 35,000 counts as excellent.
     */
    private void updateSignalIcon() {
        if (bitrate <= 0) {    // No connection
            networkIcon.setImageResource(R.drawable.signal_no_connect);
        } else {
            if (bitrate < 15000) {    // <15 kbps --> Poor
                networkIcon.setImageResource(R.drawable.signal_poor);
            } else if (bitrate <= 25000) {    // 15 - 25 kbps --> Average
                networkIcon.setImageResource(R.drawable.signal_average);
            } else if (bitrate < 35000) {    // 25 - 35 kbps --> Good
                networkIcon.setImageResource(R.drawable.signal_good);
            } else {    // >35 kbps --> Exellent
                networkIcon.setImageResource(R.drawable.signal_exellent);
            }
        }
    }

    /**
     * Updates only the most recent log entry for this number, formatting the milliseconds through
     * DateUtils.formatDuration. It returns silently when no entry exists.
     */
    private void saveCallDuration(String number, long duration) {
        CallLogDatabase database = CallLogDatabase.getInstance(this);
        CallHistoryItem call = database.findLatestByPhone(number);
        if (call == null) {
            return;
        }
        call.setDuration(DateUtils.formatDuration(duration));
        AppState.sDataSink.update(call);
    }

    /**
     * Despite its name, endTime is a duration in milliseconds. stopVideo decides whether hangUp is
     * sent. Receivers are unregistered early, so later broadcasts no longer reach the receivers
     * that call endCall.
     */
    private void endCall(long endTime, boolean stopVideo) {
        audioRouter.stopAll();
        // The four flags are distinct single bits, so adding them gives the same mask as OR-ing
        // them.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON + WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED + WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        ProximitySensorHelper.getInstance(this).release();
        networkIcon.setVisibility(View.GONE);
        controlView.setVisibility(View.GONE);
        rejectAnswerView.setVisibility(View.GONE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(25061987);
        }
        unregisterReceivers();
        // Without a call there is nothing to record or hang up. The screen closes after the
        // message sound through finishCall.
        if (activeCall == null) {
            audioRouter.playMessage(() -> {
                finishCall();
            });
            return;
        }
        callStartTime = 0;
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        // Reads the number before activeCall is cleared further down. The save then runs off the
        // UI thread.
        sendCallUpdate(activeCall.getFromNumber(), endTime);
        if (activeCall != null && stopVideo) {
            activeCall.hangUp();
        }
        activeCall = null;
        // The screen finishes only after the message sound's callback runs.
        audioRouter.playMessage(() -> {
            finishAfterCall();
        });
    }

    private void finishCall() {
        AppState.trackingEnabled = false;
        audioRouter.stopSession();
        finish();
    }

    /**
     * When AppState.observing is set, it clears the flag and logs out instead of only finishing.
     */
    private void finishAfterCall() {
        AppState.trackingEnabled = false;
        audioRouter.stopSession();
        if (AppState.observing) {
            AppState.observing = false;
            ChatUtils.logout(this);
        } else {
            finish();
        }
    }

    @Override
    public void start() {
        // To blocked default action
    }

    /**
     * Only the "update_call" tag has an effect. The first argument must be a String.
     */
    @Override
    public void onFinished(Object[] arguments) {
        if (((String) arguments[0]).equals("update_call")) {
            NotificationHelper.sendRecentsUpdate();
        }
    }

    /**
     * Expects the layout built by sendCallUpdate: the tag, a String number and a Long duration.
     */
    @Override
    public void runInBackground(Object... arguments) {
        if (((String) arguments[0]).equals("update_call")) {
            saveCallDuration((String) arguments[1], (Long) arguments[2]);
        }
    }
}
