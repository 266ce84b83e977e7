// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (the Crashlytics/Fabric SDK is not
// served here). Nothing is reported anywhere: log lines go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }
}
