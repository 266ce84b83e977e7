/*
 * Draws a progress ring: a full grey track, a green arc over it and the percentage text in the
 * middle. setProgress stores the value and redraws; onDraw works out the square bounds from the
 * current size each time.
 */
package com.selnetro.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that closes as the progress (0 ... 100) grows, with the percentage in its middle.
 */
public class FreshDownloadView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public FreshDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(0xFF455A64);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setColor(0xFF4CAF50);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // A square as large as the shorter side, centred in the view and inset by the stroke width
        // so the stroke is not cut off.
        bounds.set((getWidth() - size) / 2f + inset, (getHeight() - size) / 2f + inset,
                (getWidth() + size) / 2f - inset, (getHeight() + size) / 2f - inset);
        canvas.drawOval(bounds, trackPaint);
        // Starts at twelve o'clock (-90°) and sweeps clockwise: progress 25 gives a 90° arc ending
        // at three o'clock. Progress is not clamped.
        canvas.drawArc(bounds, -90, 360 * progress / 100f, false, arcPaint);
        // The ascent is negative and the descent positive, so subtracting half their sum moves the
        // baseline down by half the text's height, which centres the digits vertically.
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }
}
