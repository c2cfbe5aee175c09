/*
 * Builds the picker dialog for a ticket's status, type or priority. The screen argument chooses
 * which layout is inflated and which title is shown, and that layout is the dialog's whole
 * content. The fragment needs an arguments bundle and a BaseActivity host, since onCreateDialog
 * reads both at once.
 */
package app.search;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.milatro.stringeex.R;

import base.BaseActivity;

public class TicketOptionDialog extends DialogFragment {
    private BaseActivity host;
    private String screen;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        host = (BaseActivity) getActivity();
        // A missing screen key gives an empty string, which matches no branch.
        screen = getArguments().getString("screen", "");
        if (screen.equals("ticketStatus")) {
            @SuppressLint("InflateParams")
            View view = host.getLayoutInflater().inflate(R.layout.fragment_choose_ticket_status, null);
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.choose_status)
                    .setView(view)
                    .create();
        } else if (screen.equals("ticketType")) {
            @SuppressLint("InflateParams")
            View view = host.getLayoutInflater().inflate(R.layout.fragment_choose_ticket_type, null);
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.choose_type)
                    .setView(view)
                    .create();
        } else if (screen.equals("ticketPriority")) {
            @SuppressLint("InflateParams")
            View view = host.getLayoutInflater().inflate(R.layout.fragment_choose_ticket_priority, null);
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.choose_priority)
                    .setView(view)
                    .create();
        } else {
            // Any other screen value gives null instead of a dialog.
            return null;
        }
    }
}
