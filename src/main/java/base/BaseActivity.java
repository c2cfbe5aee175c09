package base;

import android.app.ProgressDialog;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens: a click listener for their views, a progress dialog while a
 * request runs, and the support action bar as their title controller.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressDialog progressDialog;

    public void showProgress(int messageRes) {
        hideProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(messageRes));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public ActionBar getTitleController() {
        return getSupportActionBar();
    }

    @Override
    public void onClick(View view) {
    }
}
