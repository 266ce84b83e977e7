// Stand-in for ActivityHelper of com.banana.lib, the app maker's helper library (served nowhere).
// Nothing that the app reads follows from it.
package com.banana.lib;

import android.app.Activity;

public class ActivityHelper {

    public static void onActivityCreate(Activity activity) {
    }
}
