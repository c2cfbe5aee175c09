/*
 * Shows the call history in a fragment, loading records in the background and reloading whenever a
 * local UPDATE_RECENTS broadcast arrives. onCreateView wires the views, registers the receiver and
 * starts a CallbackTask tagged "get_recents". runInBackground then rebuilds the recents list, and
 * onFinished shows either the list or the empty text. The recents field is written by the load and
 * read by the update, and the receiver registered in onCreateView is removed in onDestroyView.
 */
package app.search;

import app.helpers.ChatUtils;
import app.helpers.AppState;
import app.helpers.CallbackTask;
import app.helpers.TaskCallback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milatro.softphone.common.BroadcastAction;

import app.client.ChatClient;

import model.CallLogItem;

import java.util.ArrayList;
import java.util.List;

import app.adapter.HistoryAdapter;

public class HistoryFragment extends ConnectionStateFragment implements TaskCallback, View.OnClickListener {
    private ListView listView;
    private TextView emptyText;
    private HistoryAdapter adapter;

    private BroadcastReceiver recentsReceiver;

    /**
     * Starts empty so updateList shows the empty text instead of failing if it runs before any
     * load has finished.
     */
    private List<CallLogItem> recents = new ArrayList<>();

    @Override
    public void start() {

    }

    /**
     * Replaces the whole list with the data sink's records, with date headers inserted by
     * ChatUtils.
     */
    private void loadRecents() {
        recents = ChatUtils.addDateHeaders(
                AppState.sDataSink.getAllRecords(), getActivity());
    }

    private void updateList() {
        // By the time the task finishes the fragment may be detached; getActivity is then null and
        // no view is touched.
        if (getActivity() == null) {
            return;
        }
        if (recents.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            // A fresh adapter is built on each refresh because loadRecents assigns a new list
            // object rather than filling the old one.
            adapter = new HistoryAdapter(getActivity(), recents);
            listView.setAdapter(adapter);
            emptyText.setVisibility(View.GONE);
        }
    }

    private void requestRecents() {
        if (getActivity() == null) {
            return;
        }
        // The "get_recents" tag must match the checks in runInBackground and onFinished, or
        // neither the load nor the refresh happens.
        new CallbackTask(getActivity(), this).execute("get_recents");
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(BroadcastAction.UPDATE_RECENTS.getAction());
        recentsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast triggers a full reload, not an incremental update.
                requestRecents();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(recentsReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(recentsReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(com.milatro.stringeex.R.layout.fragment_history, container, false);
        // Fills the container, statusText and progressBar fields that come from
        // ConnectionStateFragment.
        this.container = (LinearLayout) view.findViewById(com.milatro.stringeex.R.id.v_connecting);
        statusText = (TextView) view.findViewById(com.milatro.stringeex.R.id.tv_no_connection);
        progressBar = (ProgressBar) view.findViewById(com.milatro.stringeex.R.id.pr_loading);
        // Already connected: no need to show the connecting banner
        ChatClient client = AppState.configStore;
        if (client != null && client.isConnected()) {
            this.container.setVisibility(View.GONE);
        }

        emptyText = (TextView) view.findViewById(com.milatro.stringeex.R.id.tv_no_recents);
        listView = (ListView) view.findViewById(com.milatro.stringeex.R.id.lv_history);

        // Pairs with the unregister in onDestroyView, so each created view holds exactly one
        // receiver.
        registerReceiver();
        requestRecents();

        return view;
    }

    @Override
    public void onFinished(Object[] results) {
        // results[0] carries the tag passed to execute; any other tag is ignored.
        String task = (String) results[0];
        if (task.equals("get_recents")) {
            updateList();
        }
    }

    @Override
    public void runInBackground(Object... params) {
        String task = (String) params[0];
        if (task.equals("get_recents")) {
            loadRecents();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the receiver here stops later broadcasts from starting loads for a view that no
        // longer exists.
        unregisterReceiver();
    }
}
