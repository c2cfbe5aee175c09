package com.milatro.softphone.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import app.call3.Call;
import app.call3.CallSession;
import app.calllog.CallLogDatabase;
import app.client.ChatClient;
import app.helpers.AppState;
import app.helpers.CallSoundManager;
import app.helpers.CallbackTask;
import app.helpers.ChatUtils;
import app.helpers.DateUtils;
import app.helpers.NotificationHelper;
import app.helpers.PrefsHelper;
import app.helpers.TaskCallback;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;
import app.message.ConversationEvent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.milatro.softphone.activity.IncomingCallActivity;
import com.milatro.softphone.activity.IncomingCallActivity2;
import com.milatro.softphone.activity.MainActivity;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.BuildConfig;
import com.milatro.stringeex.R;

import com.google.android.gms.tasks.Task;

import com.android.volley.VolleyError;

import model.CallHistoryItem;

import app.server.ServerAddress;

import notifications.IncomingCallNotifier;

import app.error.ChatError;

import app.callback.ActionCallback;
import app.listener.CallListener;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the shared client in AppState.configStore connected and routes incoming calls to ringing
 * UI and the call log. It runs in the foreground while started with
 * ACTION_START_FOREGROUND_SERVICE.
 */
public class ConnectMilatroService extends Service {

    /**
     * Set in onCreate. PhoneListenTask and the incoming-call handlers read it, so this service
     * must have been created first.
     */
    static TelephonyManager telephonyManager;
    final String tag = getClass().getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // connectClient only builds a client when none exists. Either way the stored access token
        // is used, and an already connected client is left alone.
        if (AppState.configStore != null) {
            if (!AppState.configStore.isConnected()) {
                AppState.configStore.connect(PrefsHelper.getInstance(getBaseContext()).getString("com.milatro.softphone.access_token", ""));
            }
        } else {
            connectClient(getBaseContext());
            AppState.configStore.connect(PrefsHelper.getInstance(getBaseContext()).getString("com.milatro.softphone.access_token", ""));
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent; then nothing is done.
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("ACTION_START_FOREGROUND_SERVICE")) {
                // Notification channels exist only from API 26.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Create the NotificationChannel
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel mChannel = new NotificationChannel("MilatroConnect", "MilatroConnect", importance);
                    // No sound, so the ongoing notification stays silent.
                    mChannel.setSound(null, null);
                    NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.app_running_notification);
                Intent disconnectIntent = new Intent(this, ConnectMilatroService.class);
                disconnectIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                // Masking with 0xfffffff keeps the request code non-negative and at most
                // 268435455. With FLAG_UPDATE_CURRENT, a matching pending intent that is already
                // registered has its extras replaced.
                PendingIntent disconnectPIntent = PendingIntent.getService(this, (int) (System.currentTimeMillis() & 0xfffffff), disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.closeNotification, disconnectPIntent);
                // Tapping opens MainActivity; the close button sends
                // ACTION_STOP_FOREGROUND_SERVICE back to this service.
                Intent notifyIntent = new Intent(this, MainActivity.class);
                notifyIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
                PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MilatroConnect")
                        .setSmallIcon(R.mipmap.notify_icon)
                        .setSound(null)
                        .setPriority(1)
                        .setCustomContentView(remoteViews)
                        .setContentIntent(pendingIntent);
                Notification notification = builder.build();

                // Id 1 is the ongoing notification, separate from the 10021987 notification that
                // endCall cancels.
                startForeground(1, notification);
            } else if (action.equals("ACTION_STOP_FOREGROUND_SERVICE")) {
                stopForeground(true);
                stopSelf();
                // The client is disconnected and dropped only while AppState.fontsLoaded is false;
                // otherwise the connection outlives the service. Nulling configStore makes the
                // next connectClient build a fresh client.
                if (!AppState.fontsLoaded) {
                    if (AppState.configStore != null) {
                        AppState.configStore.disconnect();
                        AppState.configStore = null;
                    }
                }
            }
        }
        // Asks the system to recreate the service after it is killed, so the connection comes
        // back.
        return START_STICKY;
    }

    /**
     * Fetches a new call token when the client asks for one. The base URL falls back to the
     * default when none is stored, and the body is an empty JSON object.
     */
    private static void requestCallToken(final Context context) {
        String baseUrl = PrefsHelper.getInstance(context).getString("com.milatro.softphone.url", "https://api.stringeex.com");
        String url = baseUrl + "/v1/getcalltoken";

        HashMap<String, Object> hashMap = new HashMap<>();

        JSONObject json = new JSONObject(hashMap);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> onTokenResponse(context, response),
                error -> onTokenError(context, error)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(context).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        };
        RequestQueues.sharedQueue(context).add(jsonRequest);
    }

    /**
     * Builds the single shared client. It returns at once when one exists, so servers and listener
     * are only set on a new client.
     */
    public static void connectClient(final Context context) {
        if (AppState.configStore != null) {
            return;
        }

        AppState.configStore = new ChatClient(context);

        // Expected form: a JSON array of objects with "ip" and an integer "port", e.g. [{"ip":
        // "...", "port": 5000}]. A missing or non-integer port throws, so setServers is not called
        // at all, but the new client is kept.
        String _hosts = PrefsHelper.getInstance(context).getString("com.milatro.softphone.hosts", "");
        if (!TextUtils.isEmpty(_hosts)) {
            try {
                List<ServerAddress> addrList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(_hosts);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject addrObj = jsonArray.getJSONObject(i);
                    addrList.add(new ServerAddress(addrObj.optString("ip"), addrObj.getInt("port")));
                }
                AppState.configStore.setServers(addrList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppState.configStore.setListener(new CallListener() {

            @Override
            public void onTokenRequired(ChatClient client) {
                requestCallToken(context);
            }

            @Override
            public void onConnectionChanged(ChatClient client, boolean isReconnecting) {
                PrefsHelper.getInstance(context).putString("com.milatro.softphone.account_id", client.getProjectId());
                AppState.debugEnabled = true;

                Intent intent = new Intent(BroadcastAction.CONNECTION_STATE.getAction());
                intent.putExtra("state", "connected");
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(intent);

                // The registered flag is only set in registerPush's onSuccess. A failed attempt is
                // therefore retried on the next connect.
                if (!PrefsHelper.getInstance(context).getBoolean("com.milatro.softphone.token_new.registered", false)) {
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(t -> handleFirebaseToken(context, t));
                }
            }

            @Override
            public void onDisconnected(ChatClient client, boolean isReconnecting) {
                Intent intent = new Intent(BroadcastAction.CONNECTION_STATE.getAction());
                intent.putExtra("state", "disconnected");
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(intent);
            }

            @Override
            public void onError(ChatClient client, ChatError error) {
                if (BuildConfig.DEBUG) {
                    Log.i("ConnectionService", "onConnectionError: " + error.getMessage());
                }
            }

            private void handleFirebaseToken(Context context, Task<InstanceIdResult> task) {
                // When the token task did not succeed nothing is registered, and the flag stays
                // false.
                if (!task.isSuccessful()) {
                    task.getException();
                    return;
                }

                String result = task.getResult().getToken();

                AppState.configStore.registerPush(result, new ActionCallback() {

                    @Override
                    public void onSuccess() {
                        // Store the registered state
                        PrefsHelper.getInstance(context).putBoolean("com.milatro.softphone.token_new.registered", true);

                        // Store the token for future use
                        PrefsHelper.getInstance(context).putString("com.milatro.softphone.firebase.token", result);
                    }

                    @Override
                    public void onError(ChatError error) {
                        error.getMessage();
                    }

                });
            }

            @Override
            public void onUserMessage(String eventName, JSONObject data) {

            }

            @Override
            public void onMessage(String from, JSONObject message) {
                ChatUtils.runOnMainThread(() -> logCustomMessage(message));
                // The literal "Logout" content ends the session. With no call tracked, the logout
                // happens now. During a call, observing stays true and no logout is done here.
                if (new String("Logout").equals(message.optString("content"))) {
                    AppState.observing = true;
                    if (!AppState.trackingEnabled) {
                        AppState.observing = false;
                        ChatUtils.logout(context);
                    }
                }
            }

            private static void logCustomMessage(JSONObject message) {
                if (BuildConfig.DEBUG) {
                    Log.d("ConnectionService", "onCustomMessage: " + message.toString());
                }
            }

            @Override
            public void onIncomingCallSession(CallSession session) {
                // Posted to the main thread, like every call callback below, so the cache
                // read-then-write in the state handlers runs one at a time.
                ChatUtils.runOnMainThread(() -> handleIncomingCallSession(session, context));
            }

            @Override
            public void onIncomingCall(Call userSession) {
                ChatUtils.runOnMainThread(() -> handleIncomingCall(userSession, context));
            }

            private void handleIncomingCallSession(CallSession incomingCallSession, Context context) {
                // Stored so TelephonyCallListener and RejectCallService can find this call by id.
                currentCall = incomingCallSession;
                AppState.sessionCache.put(incomingCallSession.getCallId(), incomingCallSession);

                callState = telephonyManager.getCallState();
                // Busy means another app call is tracked or a phone call is off-hook. The call is
                // then rejected after 1000 ms and logged as missed, with no listener and no
                // ringing.
                if (AppState.trackingEnabled || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    ChatUtils.runDelayed(() -> rejectSessionAndNotify(incomingCallSession, context), 1000);
                    return;
                }

                // From here until endCall, any further incoming call is treated as busy.
                AppState.trackingEnabled = true;
                // Logged up front as not missed (type 1 or 4). If it ends unanswered,
                // updateCallStatus rewrites the newest row to 5 or 6.
                saveCallRecord(context, incomingCallSession.isSpeakerOn(), incomingCallSession.getFromNumber(), incomingCallSession.getCallerName(), false);

                incomingCallSession.setListener(new CallSession.CallListener() {
                    @Override
                    public void onCallStateChanged(CallSession callSession, CallSession.CallState callState, String reason, int sipCode, String sipReason) {
                        ChatUtils.runOnMainThread(() -> handleSignalingStateChange(callState, callSession, context));
                    }

                    @Override
                    public void onConnectionChanged(CallSession callSession, CallSession.ConnectionState connectionState) {
                        ChatUtils.runOnMainThread(() -> handleMediaStateChange(connectionState, callSession, context));
                    }

                    @Override
                    public void onSignal(CallSession callSession, JSONObject jsonObject) {

                    }

                    @Override
                    public void onStreamAdded(CallSession callSession) {

                    }

                    @Override
                    public void onLocalStream(CallSession callSession) {

                    }

                    @Override
                    public void onError(CallSession callSession, int i, String s) {
                        if (BuildConfig.DEBUG) {
                            Log.d("ConnectionService", "onError: " + s);
                        }
                    }

                    @Override
                    public void onCallStatus(CallSession callSession, CallSession.CallState callState, String description) {
                        ChatUtils.runOnMainThread(() -> handleOnAnotherDevice(description, callState, callSession, context));
                    }

                    private static void handleOnAnotherDevice(String desc, CallSession.CallState callState, CallSession session, Context context) {
                        if (BuildConfig.DEBUG) {
                            Log.d("ConnectionService", "onHandledOnAnotherDevice: " + desc);
                        }
                        // Only these three states end the local ringing; other states are ignored.
                        switch (callState) {
                            case ANSWERED:
                            case BUSY:
                            case ENDED:
                                // The row was saved under the number as isSpeakerOn() gave it,
                                // so it is looked up the same way.
                                updateCallStatus(context, session.isSpeakerOn(), session.getFromNumber());
                                endCall(context, session.getCallId(), session.getFromNumber(), session.getCallerName(), true);
                                AppState.settingsCache.put(session.getCallId(), CallSession.CallState.ANSWERED);
                                Intent intent = new Intent(BroadcastAction.CALL_HANDLED_ON_OTHER_DEVICE.getAction());
                                intent.putExtra("call_id", session.getCallId());
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(intent);

                                // Hang up only after local cleanup and the broadcast.
                                session.hangUp();
                                break;
                        }
                    }
                });

                incomingCallSession.ringCall(new ActionCallback() {
                    @Override
                    public void onSuccess() {

                    }
                });

                // Handle Phone call
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lollipop and later ring through IncomingCallNotifier; older releases open
                    // the activity directly.
                    IncomingCallNotifier.showIncomingCall(context, incomingCallSession.getCallId(), incomingCallSession.getFromNumber(), incomingCallSession.getCallerName(), true);
                } else {
                    Intent intent = new Intent(context, IncomingCallActivity.class);
                    intent.putExtra("call_id", incomingCallSession.getCallId());
                    // NEW_TASK is required to start an activity from a non-activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }

            private static void rejectSessionAndNotify(CallSession incomingCallSession, Context context) {
                // Reject first, then log the call as missed.
                incomingCallSession.rejectCall();
                saveCallRecord(context, incomingCallSession.isSpeakerOn(), incomingCallSession.getFromNumber(), incomingCallSession.getCallerName(), true);
            }

            private static void handleSignalingStateChange(CallSession.CallState callState, CallSession session, Context context) {
                if (BuildConfig.DEBUG) {
                    Log.d("ConnectionService", "onSignalingStateChange: " + callState);
                }
                // Read the previous state before overwriting it. ENDED counts as missed unless the
                // state just before it was ANSWERED: ANSWERED then ENDED is answered, and any
                // other state or none before ENDED is missed.
                CallSession.CallState previous = AppState.settingsCache.get(session.getCallId());
                AppState.settingsCache.put(session.getCallId(), callState);
                if (callState == CallSession.CallState.ENDED) {
                    boolean isMissed = previous != CallSession.CallState.ANSWERED;
                    if (isMissed) {
                        // The row was saved under the number as isSpeakerOn() gave it, so it is
                        // looked up the same way.
                        updateCallStatus(context, session.isSpeakerOn(), session.getFromNumber());
                    }
                    // endCall runs for every ENDED, answered or not; only missed calls raise a
                    // missed-call notification.
                    endCall(context, session.getCallId(), session.getFromNumber(), session.getCallerName(), isMissed);
                }

                // Broadcast for every state. When ENDED, it goes out after endCall's cleanup.
                Intent intent = new Intent(BroadcastAction.CALL_SIGNAL_CHANGE.getAction());
                intent.putExtra("call_id", session.getCallId());
                intent.putExtra("call_state", callState.getCode());
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(intent);
            }

            private static void handleMediaStateChange(CallSession.ConnectionState connectionState, CallSession session, Context context) {
                if (BuildConfig.DEBUG) {
                    Log.d("ConnectionService", "onMediaStateChange: " + connectionState);
                }

                Intent intent = new Intent(BroadcastAction.CALL_MEDIA_CHANGE.getAction());
                intent.putExtra("call_id", session.getCallId());
                intent.putExtra("call_state", connectionState.getCode());
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(intent);
            }


            // Same flow as handleIncomingCallSession for Call objects, using extensionCache and
            // nestedSettingsCache. The log row is always written with encrypted false.
            private void handleIncomingCall(Call userSession, Context context) {
                currentCallV2 = userSession;
                AppState.extensionCache.put(userSession.getCallId(), userSession);
                callState = telephonyManager.getCallState();
                if (AppState.trackingEnabled || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    ChatUtils.runDelayed(() -> rejectCallAndNotify(userSession, context), 1000);
                    return;
                }

                AppState.trackingEnabled = true;
                saveCallRecord(context, false, userSession.getFromNumber(), userSession.getCallerName(), false);

                userSession.setListener(new Call.CallListener() {

                    @Override
                    public void onConnectionChanged(Call userSession, Call.IceConnectionState mediaState) {
                        ChatUtils.runOnMainThread(() -> handleMediaStateChange(userSession, mediaState, context));
                    }

                    @Override
                    public void onCallStateChanged(Call call, Call.CallPhase callState, String message, int code, String s) {
                        ChatUtils.runOnMainThread(() -> handleSignalingStateChange(call, callState, userSession, context));
                    }

                    @Override
                    public void onCallPhaseChanged(Call call, Call.CallPhase callState, String message) {
                        ChatUtils.runOnMainThread(() -> handleOnAnotherDevice(callState, call, context));
                    }

                    @Override
                    public void onError(Call userSession, int code, String message) {

                    }

                    @Override
                    public void onStreamAdded(Call call) {

                    }

                    @Override
                    public void onSignal(Call userSession, JSONObject signalPayload) {

                    }

                    @Override
                    public void onCallEnded(Call userSession) {

                    }

                    private static void handleOnAnotherDevice(Call.CallPhase callState, Call session, Context context) {
                        switch (callState) {
                            case ANSWERED:
                            case BUSY:
                            case ENDED:
                                AppState.nestedSettingsCache.put(session.getCallId(), Call.CallPhase.ANSWERED);
                                // isMissedCall is false here, so no missed-call notification is
                                // shown.
                                endCall(context, session.getCallId(), session.getFromNumber(), session.getCallerName(), false);
                                Intent intent = new Intent(BroadcastAction.CALL_HANDLED_ON_OTHER_DEVICE.getAction());
                                intent.putExtra("call_id", session.getCallId());
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(intent);
                                break;
                        }
                    }

                    private static void handleMediaStateChange(Call userSession, Call.IceConnectionState mediaState, Context context) {
                        Intent intent = new Intent(BroadcastAction.CALL_MEDIA_CHANGE.getAction());
                        intent.putExtra("call_id", userSession.getCallId());
                        intent.putExtra("call_state", mediaState.getCode());
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(intent);
                    }

                    private static void handleSignalingStateChange(Call session, Call.CallPhase callState, Call userSession, Context context) {
                        // Same missed rule as the session variant: only a stored ANSWERED directly
                        // before ENDED counts as answered.
                        Call.CallPhase stored = AppState.nestedSettingsCache.get(session.getCallId());
                        AppState.nestedSettingsCache.put(session.getCallId(), callState);
                        if (callState == Call.CallPhase.ENDED) {
                            boolean isMissed = stored != Call.CallPhase.ANSWERED;
                            if (isMissed) {
                                // The row was saved with the raw number, so it is looked up by it.
                                updateCallStatus(context, false, session.getFromNumber());
                            }
                            endCall(context, session.getCallId(), session.getFromNumber(), session.getCallerName(), isMissed);
                        }
                        Intent intent = new Intent(BroadcastAction.CALL_SIGNAL_CHANGE.getAction());
                        intent.putExtra("call_id", session.getCallId());
                        intent.putExtra("call_state", callState.getCode());
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(intent);
                    }

                });

                userSession.ringCall(new ActionCallback() {
                    @Override
                    public void onSuccess() {

                    }
                });

                // Handle Phone call
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    IncomingCallNotifier.showIncomingCall(context, userSession.getCallId(), userSession.getFromNumber(), userSession.getCallerName(), false);
                } else {
                    Intent intent = new Intent(context, IncomingCallActivity2.class);
                    intent.putExtra("call_id", userSession.getCallId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }

            private static void rejectCallAndNotify(Call incomingCall, Context context) {
                incomingCall.rejectCall();
                saveCallRecord(context, false, incomingCall.getFromNumber(), incomingCall.getCallerName(), true);
            }

        });

        AppState.configStore.setCallHandler(event -> onConnectEvent(event));
    }

    /**
     * "r" of 0 stores the new token and reconnects with it. 2 means the token expired: show a
     * toast and log out. Any other value is ignored, and missing keys are only logged.
     */
    private static void onTokenResponse(Context context, JSONObject response) {
        try {
            int r = response.getInt("r");
            if (r == 0) {
                String callToken = response.getString("call_token");
                PrefsHelper.getInstance(context).putString("com.milatro.softphone.access_token", callToken);

                AppState.configStore.connect(callToken);
            } else if (r == 2) {
                ChatUtils.showLongToastRes(context, R.string.token_expired);
                ChatUtils.logout(context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the request fails, the client reconnects with the last stored token.
     */
    private static void onTokenError(Context context, VolleyError error) {
        AppState.configStore.connect(PrefsHelper.getInstance(context).getString("com.milatro.softphone.access_token", ""));
    }

    /**
     * A new or updated message goes to the open ChatFragment of its conversation; a new incoming
     * message of any other conversation posts a notification that opens it. A new or reopened chat
     * request posts a notification that opens it; a deleted one (accepted or timed out) removes it.
     */
    private static void onConnectEvent(ConversationEvent event) {
        if (event.getObject() instanceof app.message.ChatRequest) {
            app.message.ChatRequest request = (app.message.ChatRequest) event.getObject();
            if (event.getType() == ConversationEvent.EventType.DELETE) {
                NotificationHelper.clearChatRequestNotification(AppState.appContext, request);
            } else {
                NotificationHelper.showChatRequestNotification(AppState.appContext, request);
            }
            return;
        }
        if (!(event.getObject() instanceof app.message.Message) || event.getType() == ConversationEvent.EventType.DELETE) {
            return;
        }
        app.message.Message message = (app.message.Message) event.getObject();
        app.chat.ChatFragment openChat = com.milatro.chat.ui.kit.activity.ConversationActivity.getOpenChat();
        if (openChat != null && message.getConversationId() != null && message.getConversationId().equals(AppState.currentVersionName)) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (event.getType() == ConversationEvent.EventType.INSERT) {
                    openChat.onMessageReceived(message);
                } else {
                    openChat.onMessageUpdated(message);
                }
            });
        } else if (event.getType() == ConversationEvent.EventType.INSERT && message.getDirection() == 1) {
            app.helpers.NotificationHelper.showChatNotification(AppState.appContext, message);
        }
    }

    /**
     * Inserts a call-log row in the background. A missed call gives 5, or 6 for encrypted, video_
     * or btncall_ callers. Otherwise the type is 1, or 4 for those callers. Duration starts at
     * "00:00".
     */
    private static void saveCallRecord(final Context context, final boolean encrypted, final String fromNumber, final String callerName, final boolean isMissed) {
        CallbackTask task = new CallbackTask(context, new TaskCallback() {

            @Override
            public void start() {
            }

            @Override
            public void runInBackground(Object... params) {
                // A 14-digit local timestamp, from year down to seconds. SimpleDateFormat is not
                // thread-safe, so one is made per run.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                String dateTime = sdf2.format(date);

                int type = 5;
                if (encrypted || fromNumber.startsWith("video_") || fromNumber.startsWith("btncall_")) {
                    type = 6;
                }
                if (!isMissed) {
                    type = 1;
                    if (encrypted || fromNumber.startsWith("video_") || fromNumber.startsWith("btncall_")) {
                        type = 4;
                    }
                }
                CallHistoryItem item = new CallHistoryItem("00:00", dateTime, type);

                String name = callerName;
                // A null name or the text "null" falls back to the number.
                if (name == null || name.equalsIgnoreCase("null")) {
                    name = fromNumber;
                }
                // Normalized only when encrypted. updateCallStatus and RejectCallService must
                // build the same key to find this row.
                String phone = encrypted ? ChatUtils.normalizePhoneLocal(fromNumber) : fromNumber;
                item.setPhoneNumber(phone);
                item.setFullName(name);
                item.setShortDate(DateUtils.formatTime(date));

                // The insert's return value becomes the row id.
                item.setId(AppState.sDataSink.insert(item));

                // Missed rows also raise the missed-call notification here, from the background
                // thread.
                if (isMissed) {
                    String displayName = item.getFullName();
                    if (displayName == null || displayName.trim().length() == 0) {
                        displayName = item.getPhoneNumber();
                    }

                    NotificationHelper.showMissedCallNotification(context, displayName);
                }
            }

            @Override
            public void onFinished(Object[] params) {
                NotificationHelper.sendRecentsUpdate();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object());
    }

    /**
     * Marks the newest row for this caller as missed: 6 for encrypted, video_ or btncall_,
     * otherwise 5. If there is no row, nothing changes. It runs on the calling thread.
     */
    private static void updateCallStatus(Context context, boolean encrypted, String fromNumber) {
        String phone = encrypted ? ChatUtils.normalizePhoneLocal(fromNumber) : fromNumber;
        CallLogDatabase db = CallLogDatabase.getInstance(context);
        CallHistoryItem item = db.findLatestByPhone(phone);
        if (item != null) {
            if (encrypted || fromNumber.startsWith("video_") || fromNumber.startsWith("btncall_")) {
                item.setStatus(6);
            } else {
                item.setStatus(5);
            }
            AppState.sDataSink.update(item);
        }
    }

    /**
     * Common teardown for any ended call. Clearing trackingEnabled is what lets the next incoming
     * call ring.
     */
    public static void endCall(Context context, String callId, String fromNumber, String callerName, boolean isMissedCall) {
        AppState.trackingEnabled = false;
        AppState.settingsCache.remove(callId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Same id that RejectCallService cancels.
        notificationManager.cancel(10021987);
        CallSoundManager.getInstance(context).stopAll();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(BroadcastAction.UPDATE_TICKETS.getAction()));

        if (isMissedCall) {
            String name = callerName;
            // Unlike saveCallRecord, a blank name falls back here, while the text "null" is kept.
            if (name == null || name.trim().length() == 0) {
                name = fromNumber;
            }

            NotificationHelper.showMissedCallNotification(context, name);
        }
        // The recents refresh is sent whether or not the call was missed.
        NotificationHelper.sendRecentsUpdate();
    }

    /**
     * The last incoming call of each kind. Nothing here clears them, so they may refer to a call
     * that has already finished.
     */
    static CallSession currentCall;
    static Call currentCallV2;
    /**
     * Written by the incoming handlers and TelephonyCallListener, and compared with
     * CALL_STATE_OFFHOOK.
     */
    static int callState;

    public static class CallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast registers a new call-state listener on the main thread; earlier
            // listeners are not removed here.
            ChatUtils.runOnMainThread(new PhoneListenTask(this, context));
        }

    }
}
