package app.permission;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.milatro.softphone.activity.IncomingCallActivity;
import com.milatro.stringeex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Explains and then requests the permissions from PermissionHelper.ALL_PERMISSIONS that are still
 * missing; shows nothing when all are granted. The result comes to the host's
 * onRequestPermissionsResult with code 6 on IncomingCallActivity and 7 elsewhere.
 */
public class PermissionDialog {
    private final Activity activity;

    public PermissionDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        final List<String> missing = new ArrayList<>();
        for (String permission : PermissionHelper.ALL_PERMISSIONS) {
            if (!PermissionHelper.granted(activity, new String[]{permission})) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        final int requestCode = activity instanceof IncomingCallActivity ? 6 : 7;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_explain)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode))
                .show();
    }
}
