/*
 * Shows a list of phone number strings as a dialog and reports the one the user taps.
 * onCreateDialog reads the list from the arguments, inflates a container, hides its built-in
 * divider and builds the rows with buildNumberOptions before wrapping everything in an AlertDialog
 * with a custom title. A tapped row passes its number to the NumberSelectListener given through
 * setListener and then dismisses the fragment through a tag lookup. setListener has to be called
 * before any row is tapped.
 */
package app.search;

import base.BaseActivity;
import app.helpers.ChatUtils;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.milatro.stringeex.R;

import java.util.ArrayList;
import java.util.List;

public class NumberPickerDialog extends DialogFragment {
    /**
     * Replaced in onCreateDialog by the list passed in the arguments; the empty initial list only
     * matters if rows are built before that.
     */
    private List<String> numbers = new ArrayList<>();
    private NumberSelectListener listener;
    private LinearLayout optionsContainer;
    /**
     * Points to the view with id v_text inside the inflated container, which is hidden so only the
     * per-row separators are drawn.
     */
    private LinearLayout divider;
    /**
     * Set in onCreateDialog by casting the host activity, so the dialog must be hosted by a
     * BaseActivity or the cast throws ClassCastException.
     */
    private BaseActivity activity;

    /**
     * Needs optionsContainer and activity to be assigned first, which is why onCreateDialog calls
     * it only after inflating. Rows are appended after the layout's own children; two numbers add
     * four views: a 50dp row and a 1dp line for each.
     */
    private void buildNumberOptions() {
        for (int i = 0; i < numbers.size(); i++) {
            // One clickable row followed by a separator line for each number
            TextView tvOption = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ChatUtils.dpToPx(getContext(), 50));
            tvOption.setLayoutParams(params);
            tvOption.setTextColor(getActivity().getResources().getColor(R.color.text_normal));
            tvOption.setGravity(Gravity.CENTER_VERTICAL);
            tvOption.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_size_16));
            tvOption.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_white_selector));
            tvOption.setClickable(true);
            tvOption.setText(numbers.get(i));
            optionsContainer.addView(tvOption);
            View dividerLine = new View(getContext());
            dividerLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ChatUtils
                    .dpToPx(getContext(), 1)));
            dividerLine.setBackgroundColor(activity.getResources().getColor(R.color.separator));
            optionsContainer.addView(dividerLine);
            // An anonymous listener can capture only effectively final locals, so each row keeps
            // its own copy of the index.
            final int position = i;
            tvOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is notified before the dismiss, so it runs while the dialog is
                    // still attached.
                    listener.onNumberSelected(numbers.get(position));
                    dismissOptionsDialog();
                }
            });
        }
    }

    /**
     * Closes the dialog only if it is registered under that exact tag; shown under any other tag,
     * the lookup returns null and the dialog stays open.
     */
    private void dismissOptionsDialog() {
        // Looks itself up under the tag ContactDetailActivity shows it with.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChooseContactNumber");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        activity = (BaseActivity) getActivity();
        // The arguments must hold a serialized List<String> under "numberList"; the cast is
        // unchecked, and a missing entry leaves numbers null for buildNumberOptions.
        numbers = (List<String>) getArguments().getSerializable("numberList");
        // Inflated without a parent because AlertDialog attaches it later through setView.
        optionsContainer = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.fragment_custom_field_text, null);
        RelativeLayout title = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.custom_dialog_titile, null);
        TextView tvTitle = title.findViewById(R.id.tv_title);
        tvTitle.setText(getContext().getResources().getString(R.string.choose_contact_number));
        divider = optionsContainer.findViewById(R.id.v_text);
        divider.setVisibility(View.GONE);
        // Rows are built before the builder runs, so the dialog is created with every option
        // already in place.
        buildNumberOptions();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setCustomTitle(title)
                .setView(optionsContainer);
        dialog = builder.create();
        return dialog;
    }

    public interface NumberSelectListener {
        void onNumberSelected(String number);
    }

    public void setListener(NumberSelectListener listener) {
        this.listener = listener;
    }
}
