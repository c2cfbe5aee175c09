package app.search;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.milatro.stringeex.R;

/**
 * Shows a progress indicator with an optional message. Title and message are set only through
 * newInstance, before the view is built.
 */
public class ProgressDialogFragment extends DialogFragment {

    private TextView messageView;
    private TextView  titleView;
    protected ProgressBar progressBar3;

    protected String title;
    protected String message;

    /**
     * The title line shows only when a title is set.
     */
    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        final View v = inflater.inflate(R.layout.progress_dialog, container, false);

        progressBar3 = (ProgressBar) v.findViewById(R.id.pr_loading);
        messageView = (TextView) v.findViewById(R.id.tv_message);
        titleView = (TextView) v.findViewById(R.id.tv_title);
        titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        return v;
    }

    /**
     * Text is set before the bar is touched.
     */
    private void updateViews() {
        try {
            if(titleView != null) titleView.setText(title);
            if(messageView != null) messageView.setText(message);

            progressBar3.setEnabled(true);
            progressBar3.setVisibility(View.VISIBLE);
        } catch(Exception e) {
            // the progress bar is missing until the view is built
        }
    }

    public static ProgressDialogFragment newInstance(String title, String message) {
        final ProgressDialogFragment df = new ProgressDialogFragment();
        df.title = title;
        df.message = message;
        df.setCancelable(true);
        return df;
    }

    /**
     * Hides and disables the bar before passing the dismissal on.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            progressBar3.setEnabled(false);
            progressBar3.setVisibility(View.INVISIBLE);
        } catch(Exception e) {
            // the progress bar is missing until the view is built
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before the window's content is set, so these calls come before
        // the view is built.
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final View view = inflateView(inflater, container);
        // Runs after inflateView so the views it fills are already looked up.
        updateViews();
        return view;
    }
}
