// Stand-in for FeedbackDialog of com.banana.lib, the app maker's helper library (served nowhere).
// showIfNeeded counts its calls; once the count reaches n, and until the user has answered with
// either button, it shows the text with a button that mails the given address and one that
// closes.
package com.banana.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class FeedbackDialog {
    private static final String PREFS = "banana_feedback_dialog";
    private static final String KEY_COUNT = "count";
    private static final String KEY_ANSWERED = "answered";

    public static boolean showIfNeeded(final Activity activity, int n, final String email, String text) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_ANSWERED, false)) {
            return false;
        }
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();
        if (count < n) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton("Send feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                        dialog.dismiss();
                    }
                })
                .show();
        return true;
    }
}
