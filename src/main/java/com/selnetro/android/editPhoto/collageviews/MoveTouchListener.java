package com.selnetro.android.editPhoto.collageviews;

import android.view.MotionEvent;
import android.view.View;

import com.selnetro.android.activity.EditSelecteImageActivity;
import com.selnetro.android.editPhoto.TouchEventListener;

/**
 * Moves the view it is set on with one finger, rotates and scales it with two, or around its
 * centre by the finger on its rotate handle while EditSelecteImageActivity.isRotating is set.
 * Reports the start and end of each touch to the listener.
 */
public class MoveTouchListener implements View.OnTouchListener {
    private final TouchEventListener touchEventListener;
    private int count;
    private float x;
    private float y;
    private float angle;
    private float span;

    public MoveTouchListener(TouchEventListener touchEventListener) {
        this.touchEventListener = touchEventListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The event in the parent's frame (less the view's left and top), so it holds still
        // while the view moves, turns and grows under it.
        MotionEvent e = MotionEvent.obtain(event);
        e.transform(view.getMatrix());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchEventListener.onTouchDown(view);
                track(view, e);
                break;
            case MotionEvent.ACTION_MOVE:
                int prevCount = count;
                float prevX = x;
                float prevY = y;
                float prevAngle = angle;
                float prevSpan = span;
                track(view, e);
                if (count != prevCount) {
                    break;
                }
                if (EditSelecteImageActivity.isRotating || count > 1) {
                    view.setRotation(view.getRotation() + angle - prevAngle);
                    if (prevSpan > 0) {
                        view.setScaleX(view.getScaleX() * span / prevSpan);
                        view.setScaleY(view.getScaleY() * span / prevSpan);
                    }
                }
                if (!EditSelecteImageActivity.isRotating) {
                    view.setTranslationX(view.getTranslationX() + x - prevX);
                    view.setTranslationY(view.getTranslationY() + y - prevY);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The next move starts over from the fingers then down.
                count = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchEventListener.onTouchUp(view);
                break;
        }
        e.recycle();
        return true;
    }

    /**
     * Records where the fingers are now: the first finger, or the middle of two with their angle
     * and span, or with the rotate handle the finger's angle and distance from the view's centre.
     */
    private void track(View view, MotionEvent e) {
        count = e.getPointerCount();
        x = e.getX(0);
        y = e.getY(0);
        if (EditSelecteImageActivity.isRotating) {
            float cx = view.getWidth() / 2f + view.getTranslationX();
            float cy = view.getHeight() / 2f + view.getTranslationY();
            angle = angle(cx, cy, x, y);
            span = span(cx, cy, x, y);
        } else if (count > 1) {
            angle = angle(x, y, e.getX(1), e.getY(1));
            span = span(x, y, e.getX(1), e.getY(1));
            x = (x + e.getX(1)) / 2;
            y = (y + e.getY(1)) / 2;
        }
    }

    private static float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }

    private static float span(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }
}
