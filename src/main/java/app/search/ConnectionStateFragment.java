/*
 * Shows the softphone connection state as a banner driven by local broadcasts. A receiver
 * registered in onCreate for the CONNECTION_STATE action reads the "state" extra. "connected"
 * switches the banner to the connected look and hides it after two seconds; any other value
 * cancels that pending hide and shows the connecting banner with a spinner. onDestroy unregisters
 * the receiver.
 */
package app.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

public class ConnectionStateFragment extends Fragment {

    /**
     * Each broadcast is ignored while container is null; statusText and progressBar are only
     * touched once it is set.
     */
    LinearLayout container;
    TextView statusText;
    ProgressBar progressBar;
    private BroadcastReceiver stateReceiver;
    /**
     * Keeps the last scheduled hide so a later non-connected state can cancel it before showing
     * the banner again.
     */
    private Runnable pendingHide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (container == null) {
                    return;
                }

                String state = intent.getStringExtra("state");
                if (state.equals("connected")) {
                    progressBar.setVisibility(View.GONE);
                    container.setBackgroundColor(Color.parseColor("#4ccc1f"));
                    statusText.setText(R.string.softphone_connected);
                    // Hide the banner shortly after the connection is established
                    pendingHide = new Runnable() {
                        @Override
                        public void run() {
                            container.setVisibility(View.GONE);
                        }
                    };
                    // Posting on the container runs the hide on the UI thread after 2000 ms.
                    container.postDelayed(pendingHide, 2000);
                } else {
                    // Cancelling first stops an earlier "connected" hide from firing and hiding
                    // the banner this state is about to show.
                    container.removeCallbacks(pendingHide);
                    container.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    container.setBackgroundColor(Color.parseColor("#ff9b31"));
                    statusText.setText(R.string.softphone_connecting);
                }
            }
        };
        // Registered in onCreate and removed in onDestroy, so state changes are received for the
        // fragment's whole life, even while its view is not created.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.stateReceiver, new IntentFilter(BroadcastAction.CONNECTION_STATE.getAction()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.stateReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.stateReceiver);
        }
    }
}
