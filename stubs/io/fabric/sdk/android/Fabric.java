// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the Crashlytics/Fabric SDK is not served
// here). with() sets nothing up.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
