/*
 * Runnable that, when run, attaches a new TelephonyCallListener to ConnectMilatroService's shared
 * TelephonyManager. It keeps only the context that the listener later broadcasts with.
 */
package com.milatro.softphone.service;

import android.content.Context;
import android.telephony.PhoneStateListener;

/**
 * Registers the call-state listener; needs telephonyManager already set by
 * ConnectMilatroService.onCreate.
 */
class PhoneListenTask implements Runnable {

    final Context context;

    PhoneListenTask(ConnectMilatroService.CallReceiver receiver, Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ConnectMilatroService.telephonyManager.listen(new TelephonyCallListener(this), PhoneStateListener.LISTEN_CALL_STATE);
    }
}
