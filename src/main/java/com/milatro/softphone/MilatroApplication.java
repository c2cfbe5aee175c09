package com.milatro.softphone;

import android.app.Application;

import app.calllog.CallLogDatabase;
import app.helpers.AppState;

/**
 * The app's process-wide start: keeps the application context and the call-log database where
 * the rest of the code reads them.
 */
public class MilatroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppState.appContext = this;
        AppState.sDataSink = new CallLogDatabase(this);
    }
}
