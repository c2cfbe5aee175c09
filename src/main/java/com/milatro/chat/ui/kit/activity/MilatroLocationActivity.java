/*
 * Obtains a coordinate pair for the chat to send. onCreate either reads the location at once or
 * asks for permission, and onRequestPermissionsResult retries the same read once the grant
 * arrives. showLocation stores what it finds in the location field, which onClick later reads to
 * build the reply intent.
 */
package com.milatro.chat.ui.kit.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.milatro.stringeex.R;

import app.permission.PermissionHelper;
import base.BaseActivity;

/**
 * Shows the device's last known location, asking for the location permission first when it is
 * missing, and returns it ("latitude", "longitude") with RESULT_OK when the user taps send.
 * Without a known location nothing is returned.
 */
public class MilatroLocationActivity extends BaseActivity {

    /**
     * onRequestPermissionsResult matches this code so it only reacts to its own request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 8;

    /**
     * Null until showLocation finds a fix; while it is null the send button does nothing.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        getTitleController().setDisplayHomeAsUpEnabled(true);
        getTitleController().setTitle(R.string.send_location);
        if (PermissionHelper.hasLocationPermissions(this)) {
            showLocation();
        } else {
            ActivityCompat.requestPermissions(this, PermissionHelper.LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
        }
        // The listener is set whether or not the permission is held, so the button responds only
        // after a location has been read.
        findViewById(R.id.btn_send_location).setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again instead of reading grantResults, so a denial leaves the
        // screen open without a location.
        if (requestCode == REQUEST_LOCATION_PERMISSION && PermissionHelper.hasLocationPermissions(this)) {
            showLocation();
        }
    }

    @SuppressLint("MissingPermission")
    private void showLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is tried first, with the network provider's cached fix as the fallback; both
            // calls return the last known position and do not start a new fix.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            location = null;
        }
        if (location != null) {
            ((TextView) findViewById(R.id.tv_location)).setText(location.getLatitude() + ", " + location.getLongitude());
        }
    }

    @Override
    public void onClick(android.view.View view) {
        if (view.getId() == R.id.btn_send_location && location != null) {
            Intent result = new Intent();
            result.putExtra("latitude", location.getLatitude());
            result.putExtra("longitude", location.getLongitude());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
