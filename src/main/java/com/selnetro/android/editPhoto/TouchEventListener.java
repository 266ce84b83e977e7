/*
 * Callback for a view being pressed down and released.
 */
package com.selnetro.android.editPhoto;

import android.view.View;

public interface TouchEventListener {
    void onTouchDown(View view);
    void onTouchUp(View view);
}
