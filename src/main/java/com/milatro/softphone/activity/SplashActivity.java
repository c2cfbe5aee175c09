/*
 * Shows a splash screen, then routes the user one second later. Any URI the activity was opened
 * with has its scheme-specific part stored in AppState.lastMessage. When the delay ends, a saved
 * logged-in flag sends the user to MainActivity. Otherwise the user goes to LoginActivity for one
 * specific package name, or to SubDomainActivity for any other. The splash then finishes.
 */
package com.milatro.softphone.activity;

import app.helpers.AppState;
import app.helpers.PrefsHelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.milatro.stringeex.R;

public class SplashActivity extends Activity {

    /**
     * Created during construction on the main thread, so it posts to the main looper; onDestroy
     * clears it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            AppState.lastMessage = data.getSchemeSpecificPart();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PrefsHelper.getInstance(SplashActivity.this).getBoolean("com.milatro.softphone.logined", false)) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                } else {
                    if (getPackageName().equals("com.milatro.savnia_ses_epromoter")) {
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    } else {
                        startActivity(new Intent(SplashActivity.this, SubDomainActivity.class));
                    }
                }
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending routing runnable, so leaving early never starts another screen from a
        // dead activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
