package com.selnetro.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * The storage permission that SplashScreen asks for, checked and asked again by the screens.
 */
public class StorageHelper {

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
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_STORAGE);
    }
}
