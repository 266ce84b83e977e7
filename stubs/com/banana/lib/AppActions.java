// Stand-in for AppActions of com.banana.lib, the app maker's helper library (served nowhere).
// Starts the mail and store intents that its arguments name.
package com.banana.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class AppActions {

    public static void sendFeedback(Activity activity, String email, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(intent);
    }

    // The app's page in the store, or on the store's web site when no store app is there.
    public static void rateApp(Activity activity, String email, String appName) {
        openStore(activity, "details?id=" + activity.getPackageName(),
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
    }

    // The store's search for the maker's other apps.
    public static void openMoreApps(Activity activity) {
        String publisher = Uri.encode(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        openStore(activity, "search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher);
    }

    private static void openStore(Activity activity, String marketPath, String webUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + marketPath)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
