/*
 * Checks and asks for both storage permissions on behalf of an activity.
 */
package com.selnetro.android.util;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import com.selnetro.android.activity.SplashScreen;

/**
 * The storage permission that SplashScreen asks for, checked and asked again by the screens.
 */
public class StorageHelper {

    /**
     * The result of the request arrives in the activity's onRequestPermissionsResult with this
     * code.
     */
    private static final int REQUEST_STORAGE = 2;
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private final Activity activity;

    public StorageHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean needsPermission() {
        // True unless both permissions are already granted.
        return !SplashScreen.hasPermissions(activity, PERMISSIONS);
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_STORAGE);
    }
}
