/*
 * Builds the dial pad and sends every button to onClick, which turns key ids into characters
 * through the matching KEYS and DIGITS arrays. The inCall and outgoing flags are read once from
 * the arguments. They decide which buttons show and whether a key press also goes to the current
 * call as a tone. Outside a call, the call button passes the trimmed number to dial. dial saves
 * the number in AppState.lastMessage, so onResume can refill an empty field later.
 */
package app.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milatro.softphone.activity.IncomingCallActivity;
import com.milatro.softphone.activity.OutgoingCallActivity;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import app.call3.CallSession;
import app.callback.ActionCallback;
import app.error.ChatError;
import app.helpers.AppState;
import app.helpers.ChatUtils;
import model.Contact;

/**
 * The dial pad. As the main screen's tab it dials: the typed number (prefilled from
 * AppState.lastMessage) calls the agent whose extension it is, or else goes out as a phone call,
 * through OutgoingCallActivity. Inside a call (argument isInCall) each key is sent as a DTMF tone
 * on the outgoing (argument outgoing) or incoming call, "end" ends the call and "hide" closes the
 * pad.
 */
public class DialFragment extends Fragment implements View.OnClickListener {

    /**
     * KEYS and DIGITS must line up. The key at index i types DIGITS.charAt(i), so btn_key_star at
     * index 10 gives '*' and btn_key_hash at 11 gives '#'. Both arrays must keep twelve entries in
     * the same order.
     */
    private static final int[] KEYS = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
            R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9, R.id.btn_key_star, R.id.btn_key_hash};
    private static final String DIGITS = "0123456789*#";

    private EditText numberInput;
    private boolean inCall;
    private boolean outgoing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dial, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments both flags stay false, and the pad acts as the main-screen
            // dialler.
            inCall = args.getBoolean("isInCall");
            outgoing = args.getBoolean("outgoing");
        }
        numberInput = view.findViewById(R.id.et_number);
        for (int id : KEYS) {
            view.findViewById(id).setOnClickListener(this);
        }
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_call).setOnClickListener(this);
        view.findViewById(R.id.btn_hide).setOnClickListener(this);
        view.findViewById(R.id.btn_end_call).setOnClickListener(this);
        // The call button and the in-call pair never show together: the in-call pad shows hide and
        // end, and the dialler shows call.
        view.findViewById(R.id.btn_call).setVisibility(inCall ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btn_hide).setVisibility(inCall ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_end_call).setVisibility(inCall ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty field is filled, so digits already typed survive a pause; the in-call pad
        // never gets the last number.
        if (!inCall && AppState.lastMessage != null && numberInput.getText().length() == 0) {
            numberInput.setText(AppState.lastMessage);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Key ids are checked first, and a match returns so it is not tested against the other
        // buttons.
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i] == id) {
                onKey(DIGITS.charAt(i));
                return;
            }
        }
        if (id == R.id.btn_delete) {
            int length = numberInput.getText().length();
            // This guard keeps an empty field from deleting with a negative start.
            if (length > 0) {
                numberInput.getText().delete(length - 1, length);
            }
        } else if (id == R.id.btn_call) {
            dial(numberInput.getText().toString().trim());
        } else if (id == R.id.btn_hide) {
            // Hide removes only the pad, with slide animations; the call itself goes on.
            getParentFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                    .remove(this).commit();
        } else if (id == R.id.btn_end_call) {
            // The end request goes out as a local broadcast for the call screen to act on, then
            // the pad removes itself.
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent(BroadcastAction.END_CALL_FROM_DIAL.getAction()));
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    private void onKey(char key) {
        // The key is appended during a call too, so the user sees which tones were sent.
        numberInput.append(String.valueOf(key));
        if (!inCall) {
            return;
        }
        // The outgoing flag picks which activity's current call gets the tone; when that call is
        // null, nothing is sent.
        CallSession call = outgoing ? OutgoingCallActivity.currentCall : IncomingCallActivity.currentCall;
        if (call != null) {
            call.sendDtmf(String.valueOf(key), new ActionCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(ChatError error) {
                    // The error may arrive off the main thread, so the toast is posted to it. It
                    // is skipped once the fragment has left its activity.
                    ChatUtils.runOnMainThread(() -> {
                        if (getActivity() != null) {
                            ChatUtils.showLongToastRes(getActivity(), R.string.dtmf_failed);
                        }
                    });
                }
            });
        }
    }

    /** An agent's extension makes an app call to that agent; anything else is called out. */
    private void dial(String number) {
        // An empty entry starts nothing; the caller has already trimmed blanks.
        if (number.length() == 0) {
            return;
        }
        AppState.lastMessage = number;
        Intent intent = new Intent(getActivity(), OutgoingCallActivity.class);
        Contact agent = null;
        // The first agent whose extension equals the number exactly wins. For example, "101"
        // matching an agent's extension "101" makes an app call with callout false. A number with
        // no match goes out with callout true, and the number also serves as user_id.
        for (Contact contact : ContactsFragment.agents) {
            if (number.equals(contact.getExtension())) {
                agent = contact;
                break;
            }
        }
        if (agent != null) {
            intent.putExtra("name", agent.getName());
            intent.putExtra("extension", agent.getExtension());
            intent.putExtra("user_id", agent.getUserId());
            intent.putExtra("callout", false);
        } else {
            intent.putExtra("phone", number);
            intent.putExtra("user_id", number);
            intent.putExtra("callout", true);
        }
        startActivity(intent);
    }
}
