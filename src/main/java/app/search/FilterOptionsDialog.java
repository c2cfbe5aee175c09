/*
 * Shows one filter picker as a dialog and reports the value the user picks through FilterListener.
 * The "type" argument chooses the picker: priority, status, type, channel, rating, role or serial.
 * onCreateDialog reads "type" and "value" from the arguments, shows the matching section of one
 * inflated layout, marks the current choice and wires each control to onClick. Single-choice
 * sections report and close on the first tap, while rating, role and serial keep edits in fields
 * and report only when OK is pressed. Closing goes through the host activity's fragment manager by
 * tag, and the listener must be set before any tap.
 */
package app.search;

import app.helpers.ChatUtils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.milatro.stringeex.R;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

/**
 * Acts as the click handler for every control it wires, so onClick dispatches on view id across
 * all sections; only the ids of the section shown in onCreateDialog get this listener, so only
 * those cases can run.
 */
public class FilterOptionsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, cast in onCreateDialog, so the host must be a BaseActivity; it is used to
     * inflate views and to find this dialog by tag when closing.
     */
    private BaseActivity activity;

    private LinearLayout optionsView;

    private String filterType;

    /**
     * Current choice for each single-choice or rating section; only the field matching filterType
     * is read from the arguments, so the others stay 0 and are never reported.
     */
    private int priorityValue, statusValue, typeValue, ratingValue, channelValue;
    /**
     * Text of the serial section, seeded from the arguments and overwritten from the input field
     * when OK is pressed.
     */
    private String serialValue;

    /**
     * Role rows and their check icons, bound only in the role section; updateRoleIcons reads the
     * icons, so it may run only after that binding.
     */
    private RelativeLayout normalRole, trackerRole, linkedRole, parentRole, childRole;
    private ImageView normalIcon, trackerIcon, linkedIcon, parentIcon, childIcon;
    private EditText serialInput;
    private TextView rateText;
    private RatingBar ratingBar;

    // Selected role indices: 0 normal, 1 tracker, 2 linked, 3 parent, 4 child
    private List<Integer> roleIds = new ArrayList<>();

    /**
     * Container for OK and Cancel; it is made visible only for rating, role and serial, the
     * sections that report on OK rather than on the first tap.
     */
    private LinearLayout editLayout;
    private Button okButton, cancelButton;

    /**
     * Receives the chosen value; it is called without a null check, so setListener has to run
     * before the user can tap anything.
     */
    private FilterListener listener;

    /**
     * Builds the dialog from the arguments: "type" picks the section and "value" seeds its current
     * choice, an int for most sections, an integer list for role and a string for serial. All
     * sections live in one layout and only the matching one is made visible, so changing a section
     * means touching both this switch and its cases in onClick.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        Bundle bundle = getArguments();
        // Switching on a null String throws NullPointerException, so the arguments must carry
        // "type"; an unrecognised type matches no case and shows only the untitled frame with no
        // section.
        filterType = bundle.getString("type");

        optionsView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.fragment_filter_options, null);

        editLayout = optionsView.findViewById(R.id.v_edit);
        okButton = optionsView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        cancelButton = optionsView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        // The title is a separate inflated view passed to setCustomTitle below, so each section
        // sets its own title text here.
        View titleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_titile, null);
        TextView tv_title = titleView.findViewById(R.id.tv_title);

        switch (filterType) {
            case "priority":
                // Bundle.getInt returns 0 when "value" is absent, which for priority is the "all"
                // entry; the other single-choice sections use -1 for "all", so a missing value
                // there highlights their first specific option instead.
                priorityValue = bundle.getInt("value");
                tv_title.setText(getResources().getString(R.string.priority));
                optionsView.findViewById(R.id.v_priority).setVisibility(View.VISIBLE);

                TextView priority_all = optionsView.findViewById(R.id.tv_priority_all);
                // Each option is highlighted by comparing the seeded value with the code it sends
                // in onClick, e.g. priorityValue 3 colors only tv_high, so the codes here and in
                // onClick must stay in step.
                priority_all.setBackgroundResource(priorityValue == 0 ? R.color.filter_selected : R.drawable.bg_white_selector);
                priority_all.setOnClickListener(this);

                TextView low = optionsView.findViewById(R.id.tv_low);
                low.setBackgroundResource(priorityValue == 1 ? R.color.filter_selected : R.drawable.bg_white_selector);
                low.setOnClickListener(this);

                TextView normal = optionsView.findViewById(R.id.tv_normal);
                normal.setBackgroundResource(priorityValue == 2 ? R.color.filter_selected : R.drawable.bg_white_selector);
                normal.setOnClickListener(this);

                TextView high = optionsView.findViewById(R.id.tv_high);
                high.setBackgroundResource(priorityValue == 3 ? R.color.filter_selected : R.drawable.bg_white_selector);
                high.setOnClickListener(this);

                TextView critical = optionsView.findViewById(R.id.tv_critical);
                critical.setBackgroundResource(priorityValue == 4 ? R.color.filter_selected : R.drawable.bg_white_selector);
                critical.setOnClickListener(this);
                break;
            case "status":
                statusValue = bundle.getInt("value");
                tv_title.setText(getResources().getString(R.string.status));
                optionsView.findViewById(R.id.v_status).setVisibility(View.VISIBLE);

                TextView all_status = optionsView.findViewById(R.id.tv_status_all);
                all_status.setBackgroundResource(statusValue == -1 ? R.color.filter_selected : R.drawable.bg_white_selector);
                all_status.setOnClickListener(this);

                TextView newStt = optionsView.findViewById(R.id.tv_new);
                newStt.setBackgroundResource(statusValue == 0 ? R.color.filter_selected : R.drawable.bg_white_selector);
                newStt.setOnClickListener(this);

                TextView processing = optionsView.findViewById(R.id.tv_processing);
                processing.setBackgroundResource(statusValue == 1 ? R.color.filter_selected : R.drawable.bg_white_selector);
                processing.setOnClickListener(this);

                TextView pending = optionsView.findViewById(R.id.tv_pending);
                pending.setBackgroundResource(statusValue == 2 ? R.color.filter_selected : R.drawable.bg_white_selector);
                pending.setOnClickListener(this);

                TextView closed = optionsView.findViewById(R.id.tv_closed);
                closed.setBackgroundResource(statusValue == 3 ? R.color.filter_selected : R.drawable.bg_white_selector);
                closed.setOnClickListener(this);
                break;
            case "type":
                typeValue = bundle.getInt("value");
                tv_title.setText(getResources().getString(R.string.type));
                optionsView.findViewById(R.id.v_type).setVisibility(View.VISIBLE);

                TextView all_type = optionsView.findViewById(R.id.tv_type_all);
                all_type.setBackgroundResource(typeValue == -1 ? R.color.filter_selected : R.drawable.bg_white_selector);
                all_type.setOnClickListener(this);

                TextView unknown = optionsView.findViewById(R.id.tv_unknown);
                unknown.setBackgroundResource(typeValue == 0 ? R.color.filter_selected : R.drawable.bg_white_selector);
                unknown.setOnClickListener(this);

                TextView question = optionsView.findViewById(R.id.tv_question);
                question.setBackgroundResource(typeValue == 1 ? R.color.filter_selected : R.drawable.bg_white_selector);
                question.setOnClickListener(this);

                TextView random = optionsView.findViewById(R.id.tv_random);
                random.setBackgroundResource(typeValue == 2 ? R.color.filter_selected : R.drawable.bg_white_selector);
                random.setOnClickListener(this);

                TextView problem = optionsView.findViewById(R.id.tv_problem);
                problem.setBackgroundResource(typeValue == 3 ? R.color.filter_selected : R.drawable.bg_white_selector);
                problem.setOnClickListener(this);

                TextView mission = optionsView.findViewById(R.id.tv_mission);
                mission.setBackgroundResource(typeValue == 4 ? R.color.filter_selected : R.drawable.bg_white_selector);
                mission.setOnClickListener(this);
                break;
            // Channel codes are not contiguous: the options send -1, 0, 1, 2, 5, 6, 8, 9, 10, 12,
            // 13 and 14, so a seeded value outside this set highlights no option.
            case "channel":
                channelValue = bundle.getInt("value");
                tv_title.setText(getResources().getString(R.string.channel));
                optionsView.findViewById(R.id.v_channel).setVisibility(View.VISIBLE);

                TextView all_channel = optionsView.findViewById(R.id.tv_channel_all);
                all_channel.setBackgroundResource(channelValue == -1 ? R.color.filter_selected : R.drawable.bg_white_selector);
                all_channel.setOnClickListener(this);

                TextView newCreated = optionsView.findViewById(R.id.tv_new_created);
                newCreated.setBackgroundResource(channelValue == 0 ? R.color.filter_selected : R.drawable.bg_white_selector);
                newCreated.setOnClickListener(this);

                TextView callOut = optionsView.findViewById(R.id.tv_call_out);
                callOut.setBackgroundResource(channelValue == 1 ? R.color.filter_selected : R.drawable.bg_white_selector);
                callOut.setOnClickListener(this);

                TextView callIn = optionsView.findViewById(R.id.tv_call_in);
                callIn.setBackgroundResource(channelValue == 2 ? R.color.filter_selected : R.drawable.bg_white_selector);
                callIn.setOnClickListener(this);

                TextView chat = optionsView.findViewById(R.id.tv_chat);
                chat.setBackgroundResource(channelValue == 5 ? R.color.filter_selected : R.drawable.bg_white_selector);
                chat.setOnClickListener(this);

                TextView voiceMail = optionsView.findViewById(R.id.tv_voice_mail);
                voiceMail.setBackgroundResource(channelValue == 6 ? R.color.filter_selected : R.drawable.bg_white_selector);
                voiceMail.setOnClickListener(this);

                TextView missingCall = optionsView.findViewById(R.id.tv_missing_call);
                missingCall.setBackgroundResource(channelValue == 8 ? R.color.filter_selected : R.drawable.bg_white_selector);
                missingCall.setOnClickListener(this);

                TextView fbComment = optionsView.findViewById(R.id.tv_fb_cmt);
                fbComment.setBackgroundResource(channelValue == 9 ? R.color.filter_selected : R.drawable.bg_white_selector);
                fbComment.setOnClickListener(this);

                TextView fbMess = optionsView.findViewById(R.id.tv_fb_mess);
                fbMess.setBackgroundResource(channelValue == 10 ? R.color.filter_selected : R.drawable.bg_white_selector);
                fbMess.setOnClickListener(this);

                TextView zalo = optionsView.findViewById(R.id.tv_zalo);
                zalo.setBackgroundResource(channelValue == 12 ? R.color.filter_selected : R.drawable.bg_white_selector);
                zalo.setOnClickListener(this);

                TextView email = optionsView.findViewById(R.id.tv_email);
                email.setBackgroundResource(channelValue == 13 ? R.color.filter_selected : R.drawable.bg_white_selector);
                email.setOnClickListener(this);

                TextView gmail = optionsView.findViewById(R.id.tv_gmail);
                gmail.setBackgroundResource(channelValue == 14 ? R.color.filter_selected : R.drawable.bg_white_selector);
                gmail.setOnClickListener(this);
                break;
            case "rating":
                ratingValue = bundle.getInt("value");
                // Rating, role and serial show the OK/Cancel bar because their edits are kept
                // locally until OK is pressed.
                editLayout.setVisibility(View.VISIBLE);

                tv_title.setText(getResources().getString(R.string.contact_priority));
                optionsView.findViewById(R.id.v_rating).setVisibility(View.VISIBLE);

                // ratingBar and rateText are bound before updateRatingView, which writes to both;
                // the back and forward buttons change ratingValue in onClick.
                ratingBar = optionsView.findViewById(R.id.rb);
                rateText = optionsView.findViewById(R.id.tv_rate);

                ImageButton back = optionsView.findViewById(R.id.btn_back);
                back.setOnClickListener(this);
                ImageButton forward = optionsView.findViewById(R.id.btn_forward);
                forward.setOnClickListener(this);

                updateRatingView();
                break;
            case "role":
                // The role list from the arguments replaces the empty default and is then edited
                // in place by toggleRole; the arguments must carry it, since updateRoleIcons calls
                // contains on it right away.
                roleIds = bundle.getIntegerArrayList("value");
                editLayout.setVisibility(View.VISIBLE);

                tv_title.setText(getResources().getString(R.string.ticket_role));
                optionsView.findViewById(R.id.v_ticket_role).setVisibility(View.VISIBLE);

                normalRole = optionsView.findViewById(R.id.v_role_normal);
                normalRole.setOnClickListener(this);
                trackerRole = optionsView.findViewById(R.id.v_role_tracker);
                trackerRole.setOnClickListener(this);
                linkedRole = optionsView.findViewById(R.id.v_role_linked);
                linkedRole.setOnClickListener(this);
                parentRole = optionsView.findViewById(R.id.v_role_parent);
                parentRole.setOnClickListener(this);
                childRole = optionsView.findViewById(R.id.v_role_child);
                childRole.setOnClickListener(this);

                normalIcon = optionsView.findViewById(R.id.iv_role_normal);
                trackerIcon = optionsView.findViewById(R.id.iv_role_tracker);
                linkedIcon = optionsView.findViewById(R.id.iv_role_linked);
                parentIcon = optionsView.findViewById(R.id.iv_role_parent);
                childIcon = optionsView.findViewById(R.id.iv_role_child);

                updateRoleIcons();
                break;
            case "serial":
                serialValue = bundle.getString("value");
                editLayout.setVisibility(View.VISIBLE);

                tv_title.setText(getResources().getString(R.string.serial));
                optionsView.findViewById(R.id.v_serial).setVisibility(View.VISIBLE);

                serialInput = optionsView.findViewById(R.id.et_serial);
                serialInput.setText(serialValue);
                // The keyboard toggle is tied to the field gaining focus; the listener is
                // registered before requestFocus below so that focus request is handled by it.
                serialInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            ChatUtils.toggleKeyboard(getActivity());
                        }
                    }
                });
                serialInput.requestFocus();
                break;
        }

        // OK and Cancel come from the inflated layout, not from builder buttons, so every close
        // goes through onClick and dismissFilterFragment.
        return new AlertDialog.Builder(getContext())
                .setCustomTitle(titleView)
                .setView(optionsView)
                .create();
    }

    /**
     * Looks this dialog up by the tag "filterOpstionFragment" instead of dismissing itself, so the
     * caller must show it under exactly that tag; with any other tag the lookup returns null and
     * nothing is dismissed.
     */
    private void dismissFilterFragment() {
        DialogFragment filterFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("filterOpstionFragment");
        if (filterFragment != null) {
            filterFragment.dismiss();
        }
    }

    /**
     * Each apply method reports its section's current value, boxed as an Integer, and closes at
     * once; the single-choice sections have no OK step.
     */
    private void applyChannelFilter() {
        listener.onFilterSelected(filterType, channelValue);
        dismissFilterFragment();
    }

    private void applyPriorityFilter() {
        listener.onFilterSelected(filterType, priorityValue);
        dismissFilterFragment();
    }

    private void applyTypeFilter() {
        listener.onFilterSelected(filterType, typeValue);
        dismissFilterFragment();
    }

    private void applyStatusFilter() {
        listener.onFilterSelected(filterType, statusValue);
        dismissFilterFragment();
    }

    /**
     * Flips one role in or out of the selection, so the list never holds the same index twice;
     * e.g. [1, 3] with roleId 3 becomes [1], and then with 0 becomes [1, 0].
     */
    private void toggleRole(int roleId) {
        if (roleIds.contains(roleId)) {
            // The cast selects remove(Object), which removes by value; without it remove(int)
            // would treat 3 as a position and throw on a list of size 2.
            roleIds.remove((Integer) roleId);
        } else {
            roleIds.add(roleId);
        }
        updateRoleIcons();
    }

    /**
     * Shows the check icon for each index present in roleIds and hides the rest, so after every
     * toggle the icons match the list.
     */
    private void updateRoleIcons() {
        normalIcon.setVisibility(roleIds.contains(0) ? View.VISIBLE : View.GONE);
        trackerIcon.setVisibility(roleIds.contains(1) ? View.VISIBLE : View.GONE);
        linkedIcon.setVisibility(roleIds.contains(2) ? View.VISIBLE : View.GONE);
        parentIcon.setVisibility(roleIds.contains(3) ? View.VISIBLE : View.GONE);
        childIcon.setVisibility(roleIds.contains(4) ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes ratingValue to both the bar and the number text, so the two always show the same
     * value.
     */
    private void updateRatingView() {
        ratingBar.setRating(ratingValue);
        rateText.setText(String.valueOf(ratingValue));
    }

    /**
     * The value's runtime type depends on filterType: Integer for priority, status, type, channel
     * and rating, String for serial, and the roleIds list for role.
     */
    public interface FilterListener {
        void onFilterSelected(String filterType, Object value);
    }

    /**
     * Must be called before the dialog can receive taps, since onClick and the apply methods call
     * the listener directly.
     */
    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Single-choice ids set their section's code and report immediately; role rows only toggle;
     * rating arrows only change the local value; OK reports the local value for rating, serial or
     * role; Cancel reports nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_priority_all:
                priorityValue = 0;
                applyPriorityFilter();
                break;
            case R.id.tv_low:
                priorityValue = 1;
                applyPriorityFilter();
                break;
            case R.id.tv_normal:
                priorityValue = 2;
                applyPriorityFilter();
                break;
            case R.id.tv_high:
                priorityValue = 3;
                applyPriorityFilter();
                break;
            case R.id.tv_critical:
                priorityValue = 4;
                applyPriorityFilter();
                break;
            case R.id.tv_status_all:
                statusValue = -1;
                applyStatusFilter();
                break;
            case R.id.tv_new:
                statusValue = 0;
                applyStatusFilter();
                break;
            case R.id.tv_processing:
                statusValue = 1;
                applyStatusFilter();
                break;
            case R.id.tv_pending:
                statusValue = 2;
                applyStatusFilter();
                break;
            case R.id.tv_closed:
                statusValue = 3;
                applyStatusFilter();
                break;
            case R.id.tv_type_all:
                typeValue = -1;
                applyTypeFilter();
                break;
            case R.id.tv_unknown:
                typeValue = 0;
                applyTypeFilter();
                break;
            case R.id.tv_question:
                typeValue = 1;
                applyTypeFilter();
                break;
            case R.id.tv_random:
                typeValue = 2;
                applyTypeFilter();
                break;
            case R.id.tv_problem:
                typeValue = 3;
                applyTypeFilter();
                break;
            case R.id.tv_mission:
                typeValue = 4;
                applyTypeFilter();
                break;
            case R.id.tv_channel_all:
                channelValue = -1;
                applyChannelFilter();
                break;
            case R.id.tv_new_created:
                channelValue = 0;
                applyChannelFilter();
                break;
            case R.id.tv_call_out:
                channelValue = 1;
                applyChannelFilter();
                break;
            case R.id.tv_call_in:
                channelValue = 2;
                applyChannelFilter();
                break;
            case R.id.tv_chat:
                channelValue = 5;
                applyChannelFilter();
                break;
            case R.id.tv_voice_mail:
                channelValue = 6;
                applyChannelFilter();
                break;
            case R.id.tv_missing_call:
                channelValue = 8;
                applyChannelFilter();
                break;
            case R.id.tv_fb_cmt:
                channelValue = 9;
                applyChannelFilter();
                break;
            case R.id.tv_fb_mess:
                channelValue = 10;
                applyChannelFilter();
                break;
            case R.id.tv_zalo:
                channelValue = 12;
                applyChannelFilter();
                break;
            case R.id.tv_email:
                channelValue = 13;
                applyChannelFilter();
                break;
            case R.id.tv_gmail:
                channelValue = 14;
                applyChannelFilter();
                break;
            case R.id.v_role_normal:
                toggleRole(0);
                break;
            case R.id.v_role_tracker:
                toggleRole(1);
                break;
            case R.id.v_role_linked:
                toggleRole(2);
                break;
            case R.id.v_role_parent:
                toggleRole(3);
                break;
            case R.id.v_role_child:
                toggleRole(4);
                break;
            // Keeps the rating within 0 to 5: at 5 forward leaves it at 5, and at 0 back leaves it
            // at 0; both branches still refresh the view.
            case R.id.btn_forward:
                if (ratingValue < 5) {
                    ratingValue++;
                    updateRatingView();
                } else {
                    updateRatingView();
                }
                break;
            case R.id.btn_back:
                if (ratingValue > 0) {
                    ratingValue--;
                    updateRatingView();
                } else {
                    updateRatingView();
                }
                break;
            // Only rating, serial and role have cases here; for any other type the inner switch
            // matches nothing and the dialog just closes.
            case R.id.btn_ok:
                switch (filterType) {
                    case "rating":
                        listener.onFilterSelected(filterType, ratingValue);
                        break;
                    case "serial":
                        ChatUtils.hideKeyboardAndResize(getActivity(), serialInput);
                        serialValue = serialInput.getText().toString();
                        // Only the exact text "0" is rejected with a toast; an empty field or "00"
                        // is reported as typed. The dismiss below runs in both branches, so a
                        // rejected serial closes the dialog without reaching the listener.
                        if (serialValue.equals("0"))
                            ChatUtils.showToast(getContext(), R.string.serial_error);
                        else
                            listener.onFilterSelected(filterType, serialValue);
                        break;
                    case "role":
                        // Passes the roleIds field itself, the same list the row taps edited
                        // through toggleRole.
                        listener.onFilterSelected(filterType, roleIds);
                        break;
                }
                dismissFilterFragment();
                break;
            // serialInput is bound only in the serial section, so the keyboard is hidden only
            // there before closing.
            case R.id.btn_cancel:
                if (filterType.equals("serial"))
                    ChatUtils.hideKeyboardAndResize(getActivity(), serialInput);
                dismissFilterFragment();
                break;
        }
    }
}
