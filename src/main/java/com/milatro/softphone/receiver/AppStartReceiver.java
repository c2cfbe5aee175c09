/*
 * Defines a broadcast receiver whose constructor and onReceive are both empty, so every broadcast
 * it receives is ignored.
 */
package com.milatro.softphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppStartReceiver extends BroadcastReceiver {
    public AppStartReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
