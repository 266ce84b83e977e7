/*
 * Draws a ring with a disc inside, clipped so only its lower part shows, rising with progress.
 */
package com.selnetro.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled from the bottom up to the progress (0 ... 100).
 */
public class CircularFillableLoaders extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = 0;

    public CircularFillableLoaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xFF3F51B5);
        fillPaint.setColor(0xFF7986CB);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by the stroke width so the ring fits inside the view.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        canvas.save();
        // The clip's top moves from the circle's bottom at progress 0 to its top at 100; at 50 it
        // sits at cy, half full. Values outside 0 to 100 are not clamped.
        canvas.clipRect(0, cy + radius - 2 * radius * progress / 100f, getWidth(), getHeight());
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.restore();
        // The ring is drawn after the restore, so it is never clipped.
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }
}
