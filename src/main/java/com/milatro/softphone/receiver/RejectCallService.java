/*
 * Rejects one incoming in-app call named by the intent and marks it as missed in the call log. The
 * "is_stringeecall" extra decides which AppState cache is searched for the "call_id": sessionCache
 * for CallSession objects, extensionCache for Call objects. After rejecting the call, it clears
 * the in-call flag, stops call sounds and cancels the incoming-call notification. A thread-pool
 * task then sets the status of the caller's latest call-log row, and a recents update is sent once
 * that task finishes. The two fields carry the caller number and flag from the lookup into that
 * task.
 */
package com.milatro.softphone.receiver;

import app.call3.Call;
import app.call3.CallSession;
import app.calllog.CallLogDatabase;
import app.helpers.AppState;
import app.helpers.CallSoundManager;
import app.helpers.CallbackTask;
import app.helpers.ChatUtils;
import app.helpers.NotificationHelper;
import app.helpers.TaskCallback;
import model.CallHistoryItem;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;

public class RejectCallService extends IntentService {

    /**
     * Despite its name, this field holds the caller's number taken from the found call, not a call
     * id.
     */
    private String callId = "";
    /**
     * Copied from CallSession.isSpeakerOn. It picks the normalized phone form and status 6 later
     * in this service.
     */
    private boolean encrypted = false;

    public RejectCallService() {
        super("com.milatro.service.call.reject");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String callId = intent.getStringExtra("call_id");
        // Both fields are reset for each intent, so a call that is not found leaves an empty
        // number and false rather than values from an earlier intent.
        this.callId = "";
        encrypted = false;
        // is_stringeecall defaults to true, so an intent without it is looked up in sessionCache.
        boolean isMilatroCall = intent.getBooleanExtra("is_stringeecall", true);
        if (isMilatroCall) {
            CallSession session = AppState.sessionCache.get(callId);
            if (session != null) {
                // Only the CallSession branch can set this flag. For Call objects it stays false.
                encrypted = session.isSpeakerOn();
                this.callId = session.getFromNumber();
                String callerName = session.getCallerName();
                session.rejectCall();
            }
        } else {
            Call call = AppState.extensionCache.get(callId);
            if (call != null) {
                this.callId = call.getFromNumber();
                String callerName = call.getCallerName();
                call.rejectCall();
            }
        }
        // Clearing this flag lets the next incoming call ring instead of being rejected as busy by
        // ConnectMilatroService.
        AppState.trackingEnabled = false;
        CallSoundManager.getInstance(getApplicationContext()).stopAll();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same notification id that ConnectMilatroService.endCall cancels.
        notificationManager.cancel(10021987);

        // Final copies let the anonymous task read this intent's values even though the fields are
        // overwritten when the next intent is handled.
        final String rejectedNumber = this.callId;
        final boolean rejectedEncrypted = encrypted;
        final CallbackTask task = new CallbackTask(this, new TaskCallback() {

            @Override
            public void start() {
            }

            @Override
            public void runInBackground(Object... params) {
                // This applies the same normalization rule as
                // ConnectMilatroService.saveCallRecord, so the lookup key matches the phone number
                // the row was stored under.
                final String phone = rejectedEncrypted ? ChatUtils.normalizePhoneLocal(rejectedNumber) : rejectedNumber;
                CallLogDatabase db = CallLogDatabase.getInstance(getApplicationContext());
                CallHistoryItem item = db.findLatestByPhone(phone);
                if (item != null) {
                    // This matches ConnectMilatroService.updateCallStatus: status 6 applies to the
                    // flagged, video_ and btncall_ cases, and status 5 to all others. If no row
                    // matches, nothing changes.
                    if (rejectedEncrypted || rejectedNumber.startsWith("video_") || rejectedNumber.startsWith("btncall_")) {
                        item.setStatus(6);
                    } else {
                        item.setStatus(5);
                    }
                    AppState.sDataSink.update(item);
                }
            }

            @Override
            public void onFinished(Object[] params) {
                NotificationHelper.sendRecentsUpdate();
            }
        });
        // onHandleIntent runs on a worker thread, so the AsyncTask is started from the main
        // thread.
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object());
            }
        });
    }
}
