/*
 * A horizontal colour bar whose gradient runs evenly through the eight COLORS, white to black. A
 * touch maps its x to a position from 0 to 1, colorAt blends the two neighbouring stops there, and
 * the result tints the thumb and goes to the callback. setColor works the other way: it places the
 * thumb where the bar's colour is nearest a given colour, and it does not call the callback.
 * onSizeChanged must run before drawing or touch handling, because it lays out barRect and the
 * shader that both use.
 */
package com.selnetro.android.editPhoto.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal colour bar: dragging along it picks the colour under the finger and reports it.
 */
public class ColorSeekBar extends View {

    public interface ColorChangeCallback {
        void onColorChanged(int alpha, int red, int color);
    }

    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.BLACK};

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private ColorChangeCallback callback;
    private float position;
    private int color = Color.WHITE;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangeListener(ColorChangeCallback callback) {
        this.callback = callback;
    }

    /**
     * Moves the thumb to the place on the bar whose colour is nearest to the given one.
     */
    public void setColor(int color) {
        // Samples 257 evenly spaced points and keeps the first one with the smallest squared RGB
        // distance. For Color.RED, point 37 gives (255, 3, 0) at distance 9 and beats point 36,
        // which gives (255, 4, 4) at distance 32, so the position becomes 37/256.
        float best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i <= 256; i++) {
            int c = colorAt(i / 256f);
            int dr = Color.red(c) - Color.red(color);
            int dg = Color.green(c) - Color.green(color);
            int db = Color.blue(c) - Color.blue(color);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i / 256f;
            }
        }
        position = best;
        // The thumb shows the colour passed in, not the sampled one, so the two can differ
        // slightly.
        this.color = color;
        invalidate();
    }

    private static int colorAt(float t) {
        float f = t * (COLORS.length - 1);
        // Clamping keeps i + 1 inside the array: at t = 1, f is 7, i becomes 6 and p is 1, which
        // gives pure black.
        int i = Math.min((int) f, COLORS.length - 2);
        float p = f - i;
        int c0 = COLORS[i];
        int c1 = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(c0) + (Color.red(c1) - Color.red(c0)) * p),
                Math.round(Color.green(c0) + (Color.green(c1) - Color.green(c0)) * p),
                Math.round(Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * p));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float thumb = h / 2f;
        // The bar is the middle third of the height and is inset by half the height at each end,
        // so a thumb of radius h/2 stays inside the view at 0 and at 1.
        barRect.set(thumb, h / 3f, w - thumb, h * 2 / 3f);
        // With null positions the gradient spreads its stops evenly, matching the interpolation in
        // colorAt.
        barPaint.setShader(new LinearGradient(barRect.left, 0, barRect.right, 0, COLORS, null,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = barRect.height() / 2;
        canvas.drawRoundRect(barRect, radius, radius, barPaint);
        float x = barRect.left + position * barRect.width();
        float cy = getHeight() / 2f;
        // Shrinking the thumb by the stroke width keeps its outline inside the view's height.
        float r = getHeight() / 2f - thumbPaint.getStrokeWidth();
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(color);
        canvas.drawCircle(x, cy, r, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, cy, r, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag. There is no break here, so a
                // down also sets the colour, like a move.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                // Clamped so a finger past either end picks the end colour.
                position = Math.min(Math.max((event.getX() - barRect.left) / barRect.width(), 0), 1);
                color = colorAt(position);
                invalidate();
                if (callback != null) {
                    callback.onColorChanged(Color.alpha(color), Color.red(color), color);
                }
                return true;
        }
        // Up and other actions go to the default handling. A down returns true above, so the moves
        // that follow reach this view.
        return super.onTouchEvent(event);
    }
}
