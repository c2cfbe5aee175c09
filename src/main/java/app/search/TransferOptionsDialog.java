/*
 * Dialog on a call screen offering agent, phone number and queue targets for transferring the
 * call. When the isAddParticipant argument is true, it offers adding a participant instead, hides
 * the queue option and relabels the rest. Each tap dismisses the dialog and forwards to the host
 * activity's matching method, chosen by whether the host is an outgoing or an incoming call
 * screen, passing the mode along. Any other host receives no call.
 */
package app.search;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.milatro.softphone.activity.IncomingCallActivity;
import com.milatro.softphone.activity.OutgoingCallActivity;
import com.milatro.stringeex.R;

import base.BaseActivity;

public class TransferOptionsDialog extends DialogFragment implements View.OnClickListener {

    private boolean addParticipantMode;
    private BaseActivity callScreen;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            addParticipantMode = args.getBoolean("isAddParticipant");
        }

        // The cast requires the host activity to extend BaseActivity; the reference is kept for
        // onClick.
        callScreen = (BaseActivity) getActivity();
        // Inflated without a parent because the AlertDialog attaches the view through setView.
        View transferView = callScreen.getLayoutInflater().inflate(R.layout.fragment_transfer_options, null);
        TextView tvToAgent = (TextView) transferView.findViewById(R.id.tv_to_agent);
        tvToAgent.setOnClickListener(this);
        TextView tvToPhone = (TextView) transferView.findViewById(R.id.tv_to_phone);
        tvToPhone.setOnClickListener(this);
        TextView tvToQueue = (TextView) transferView.findViewById(R.id.tv_to_queue);
        tvToQueue.setOnClickListener(this);

        String title = getString(R.string.transfer_options);
        // In add-participant mode the queue row is gone, so only the agent and phone paths can be
        // reached.
        if (addParticipantMode) {
            tvToQueue.setVisibility(View.GONE);
            title = getString(R.string.group_call_options);
            tvToAgent.setText(R.string.add_agent);
            tvToPhone.setText(R.string.add_phone);
        }
        return new AlertDialog.Builder(callScreen)
                .setTitle(title)
                .setView(transferView)
                .create();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_to_agent:
                // Every option dismisses first, so the dialog closes even when the host is neither
                // call screen type.
                dismiss();
                if (callScreen instanceof OutgoingCallActivity) {
                    ((OutgoingCallActivity) callScreen).openTransferList(true, addParticipantMode);
                } else if (callScreen instanceof IncomingCallActivity) {
                    ((IncomingCallActivity) callScreen).showChooseAgentFragment(true, addParticipantMode);
                }
                break;

            case R.id.tv_to_phone:
                dismiss();
                if (callScreen instanceof OutgoingCallActivity) {
                    ((OutgoingCallActivity) callScreen).openPhoneTransfer(addParticipantMode);
                } else if (callScreen instanceof IncomingCallActivity) {
                    ((IncomingCallActivity) callScreen).showTransferToPhoneFragment(addParticipantMode);
                }
                break;

            // The queue row shares the agent-list methods; the first argument false selects
            // queues, where the agent row passes true.
            case R.id.tv_to_queue:
                dismiss();
                if (callScreen instanceof OutgoingCallActivity) {
                    ((OutgoingCallActivity) callScreen).openTransferList(false, addParticipantMode);
                } else if (callScreen instanceof IncomingCallActivity) {
                    ((IncomingCallActivity) callScreen).showChooseAgentFragment(false, addParticipantMode);
                }
                break;

            default:
                break;
        }
    }
}
