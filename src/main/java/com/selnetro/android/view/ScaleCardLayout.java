/*
 * Sizes a frame layout so its height is its width times the video's height-to-width ratio,
 * whatever height the parent offers.
 */
package com.selnetro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.selnetro.android.MyApplication;

/**
 * A card that keeps the video's shape: its height follows its width.
 */
public class ScaleCardLayout extends FrameLayout {

    public ScaleCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Multiplying before dividing keeps integer division from truncating the ratio; the result
        // still rounds down.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * MyApplication.VIDEO_HEIGHT / MyApplication.VIDEO_WIDTH, MeasureSpec.EXACTLY));
    }
}
