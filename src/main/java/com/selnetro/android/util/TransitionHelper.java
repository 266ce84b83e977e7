package com.selnetro.android.util;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class TransitionHelper {

    /**
     * Starts the intent's activity from the view's context, the new screen growing out of the
     * view's bounds.
     */
    public static void startWithTransition(View view, Intent intent) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        ContextCompat.startActivity(view.getContext(), intent, options.toBundle());
    }
}
