/*
 * Asks for the storage-related permissions before moving on to LauncherActivity. On API 23 and up,
 * onCreate checks every entry of PERMISSIONS and either opens the launcher or requests them; the
 * answer arrives in onRequestPermissionsResult, which opens the launcher or asks again. Below API
 * 23 it goes straight to the launcher. openLauncher finishes this activity, so back does not
 * return here.
 */
package com.selnetro.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class SplashScreen extends Activity {
    private Context mContext = this;

    /**
     * Request code that onRequestPermissionsResult matches; results carrying other codes are
     * ignored.
     */
    private static final int REQUEST = 1;
    /**
     * Order matters because index 0 is the only entry the result handler checks, both in
     * grantResults and in the rationale call.
     */
    String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_INSTALL_PACKAGES,

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(mContext, PERMISSIONS)) {
                requestPermissions();
            } else {
                openLauncher();
            }
        } else {
            openLauncher();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,  @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case REQUEST:

                    // Only the first result, WRITE_EXTERNAL_STORAGE, decides. If it is denied, the
                    // request is shown again, unless the user chose not to be asked again: then
                    // the launcher opens, and its buttons ask again.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        openLauncher();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[0])) {
                        requestPermissions();
                    } else {
                        openLauncher();
                    }
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns true when every listed permission is granted. It also returns true below API 23, for
     * a null context or a null array, where nothing is checked, and for an empty array.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void requestPermissions() {
        try {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST);
        } catch (Exception e) {

        }
    }

    /**
     * Finishing right after starting the launcher removes the splash from the back stack.
     */
    public void openLauncher() {

        Intent intent = new Intent(this, LauncherActivity.class);
        startActivity(intent);
        finish();
    }
}
