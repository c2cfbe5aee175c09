/*
 * Mirrors the phone's call state into ConnectMilatroService.callState and rebroadcasts it locally
 * as TELEPHONY_STATE_CHANGE. When a phone call goes off-hook, it starts RejectCallService for the
 * last incoming in-app call.
 */
package com.milatro.softphone.service;

import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milatro.softphone.common.BroadcastAction;
import com.milatro.softphone.receiver.RejectCallService;
import com.milatro.stringeex.BuildConfig;

class TelephonyCallListener extends PhoneStateListener {

    final PhoneListenTask task;

    TelephonyCallListener(PhoneListenTask task) {
        this.task = task;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        if (BuildConfig.DEBUG) {
            Log.d("ConnectionService", "onCallStateChanged: " + state);
        }

        // The busy check in the incoming-call handlers reads this shared field.
        ConnectMilatroService.callState = state;
        Intent intent = new Intent(BroadcastAction.TELEPHONY_STATE_CHANGE.getAction());
        intent.putExtra("tele_state", state);
        LocalBroadcastManager.getInstance(task.context)
                .sendBroadcast(intent);


        // Both call kinds are checked in turn, so if both are set, the Call's id and false
        // overwrite the session's values. If neither is set, the service starts without a call id,
        // and RejectCallService then looks in sessionCache by default.
        if (ConnectMilatroService.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            Intent intent1 = new Intent(task.context, RejectCallService.class);
            if (ConnectMilatroService.currentCall != null) {
                intent1.putExtra("call_id", ConnectMilatroService.currentCall.getCallId());
                intent1.putExtra("is_stringeecall", true);
            }
            if (ConnectMilatroService.currentCallV2 != null) {
                intent1.putExtra("call_id", ConnectMilatroService.currentCallV2.getCallId());
                intent1.putExtra("is_stringeecall", false);
            }
            task.context.startService(intent1);
        }
    }

}
