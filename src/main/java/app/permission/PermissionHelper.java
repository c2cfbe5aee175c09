package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime-permission checks. Calls need the microphone and the phone state (to tell a GSM call is
 * going on); the contact lists need the contacts; the location picker needs the location; the app
 * as a whole asks for all of ALL_PERMISSIONS through PermissionDialog.
 */
public class PermissionHelper {
    public static final String[] CALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
    public static final String[] CONTACT_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] ALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};

    static boolean granted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Call permissions (the call screens). */
    public static boolean hasRequiredPermissions(Context context) {
        return granted(context, CALL_PERMISSIONS);
    }

    public static boolean hasContactPermissions(Context context) {
        return granted(context, CONTACT_PERMISSIONS);
    }

    /** The location picker's permission: precise or approximate, either will do. */
    public static boolean hasLocationPermissions(Context context) {
        for (String permission : LOCATION_PERMISSIONS) {
            if (granted(context, new String[]{permission})) {
                return true;
            }
        }
        return false;
    }

    /** Every permission the app asks for. */
    public static boolean hasPermission(Context context) {
        return granted(context, ALL_PERMISSIONS);
    }

    public static boolean needsPermission(Context context) {
        return !granted(context, ALL_PERMISSIONS);
    }
}
