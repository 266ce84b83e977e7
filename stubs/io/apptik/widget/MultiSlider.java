// Stand-in for io.apptik.widget:multislider's MultiSlider (not served here). A slider on 0..max
// with as many thumbs as the layout's app:thumbNumber gives (default 2). A thumb's value stays
// between its neighbours' values; a drag moves the nearest visible thumb. Track, ranges and thumbs
// are drawn with the drawables given, or as plain lines and circles.
package io.apptik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selnetro.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumb values pass through setThumbValue, which keeps each value between its neighbours and
 * within 0..max, then tells the value listener and redraws. Touches pick the nearest visible thumb
 * and turn x into a value with valueAt; drawing maps values back to x with xOf, insetting the
 * track by the largest thumb offset. Unlike the library, this stub has no minimum and no step:
 * values always run from 0 to max.
 */
public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public class Thumb {
        private int value;
        private Drawable thumb;
        private Drawable range;
        private int thumbOffset = defaultRadius;
        // an invisible thumb is not drawn and cannot be dragged
        private boolean invisibleThumb = false;

        public int getValue() {
            return value;
        }

        public Thumb setValue(int value) {
            setThumbValue(this, value);
            return this;
        }

        public Thumb setThumb(Drawable thumb) {
            this.thumb = thumb;
            invalidate();
            return this;
        }

        // the drawable of the stretch from the previous thumb (or the start) to this thumb
        public Thumb setRange(Drawable range) {
            this.range = range;
            invalidate();
            return this;
        }

        // half the thumb's width in pixels: the track is inset by it so a thumb at either end
        // stays whole
        public Thumb setThumbOffset(int thumbOffset) {
            this.thumbOffset = thumbOffset;
            invalidate();
            return this;
        }

        public void setInvisibleThumb(boolean invisibleThumb) {
            this.invisibleThumb = invisibleThumb;
            invalidate();
        }
    }

    private final int defaultRadius;
    private final int lineHeight;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Thumb> thumbs = new ArrayList<>();
    private int max = 100;
    private Drawable track;
    private Thumb dragging;
    private OnThumbValueChangeListener onThumbValueChangeListener;
    private OnTrackingChangeListener onTrackingChangeListener;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        defaultRadius = (int) (10 * density);
        lineHeight = Math.max(1, (int) (4 * density));
        trackPaint.setColor(0xFFBDBDBD);
        rangePaint.setColor(0xFF3F51B5);
        thumbPaint.setColor(0xFF3F51B5);

        // Only thumbNumber is read from the layout. Any other MultiSlider attributes, such as a
        // scale range or drawables, are ignored by this stub, so max stays at 100 until setMax is
        // called.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiSlider);
        int thumbNumber = a.getInt(R.styleable.MultiSlider_thumbNumber, 2);
        a.recycle();
        // The first thumb starts at 0, the last at max, the others evenly between.
        for (int i = 0; i < thumbNumber; i++) {
            Thumb thumb = new Thumb();
            thumb.value = thumbNumber > 1 ? max * i / (thumbNumber - 1) : 0;
            thumbs.add(thumb);
        }
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener l) {
        onThumbValueChangeListener = l;
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener l) {
        onTrackingChangeListener = l;
    }

    public void setTrackDrawable(Drawable d) {
        track = d;
        invalidate();
    }

    // Thumbs above the new max move down to it.
    public void setMax(int max) {
        this.max = Math.max(0, max);
        for (Thumb thumb : thumbs) {
            if (thumb.value > this.max) {
                setThumbValue(thumb, this.max);
            }
        }
        invalidate();
    }

    private void setThumbValue(Thumb thumb, int value) {
        int index = thumbs.indexOf(thumb);
        if (index + 1 < thumbs.size() && value > thumbs.get(index + 1).value) {
            value = thumbs.get(index + 1).value;
        }
        if (index > 0 && value < thumbs.get(index - 1).value) {
            value = thumbs.get(index - 1).value;
        }
        value = Math.max(0, Math.min(max, value));
        thumb.value = value;
        if (onThumbValueChangeListener != null) {
            onThumbValueChangeListener.onValueChanged(this, thumb, index, value);
        }
        invalidate();
    }

    private int inset() {
        int inset = 0;
        for (Thumb thumb : thumbs) {
            inset = Math.max(inset, thumb.thumbOffset);
        }
        return inset;
    }

    private float xOf(int value) {
        float left = getPaddingLeft() + inset();
        float width = getWidth() - getPaddingRight() - inset() - left;
        return max > 0 ? left + width * value / max : left;
    }

    private int valueAt(float x) {
        float left = getPaddingLeft() + inset();
        float width = getWidth() - getPaddingRight() - inset() - left;
        if (width <= 0) {
            return 0;
        }
        return Math.round((x - left) * max / width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 2 * defaultRadius;
        for (Thumb thumb : thumbs) {
            if (thumb.thumb != null) {
                height = Math.max(height, thumb.thumb.getIntrinsicHeight());
            }
        }
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int top = (int) (cy - lineHeight / 2f);
        int bottom = top + lineHeight;
        drawStretch(canvas, track, trackPaint, xOf(0), xOf(max), top, bottom);
        float previous = xOf(0);
        for (Thumb thumb : thumbs) {
            float x = xOf(thumb.value);
            drawStretch(canvas, thumb.range, rangePaint, previous, x, top, bottom);
            previous = x;
        }
        for (Thumb thumb : thumbs) {
            if (thumb.invisibleThumb) {
                continue;
            }
            float x = xOf(thumb.value);
            if (thumb.thumb != null) {
                int w = thumb.thumb.getIntrinsicWidth() > 0 ? thumb.thumb.getIntrinsicWidth() : 2 * thumb.thumbOffset;
                int h = thumb.thumb.getIntrinsicHeight() > 0 ? thumb.thumb.getIntrinsicHeight() : 2 * defaultRadius;
                thumb.thumb.setBounds((int) (x - w / 2f), (int) (cy - h / 2f), (int) (x - w / 2f) + w, (int) (cy - h / 2f) + h);
                thumb.thumb.draw(canvas);
            } else {
                canvas.drawCircle(x, cy, defaultRadius, thumbPaint);
            }
        }
    }

    private void drawStretch(Canvas canvas, Drawable drawable, Paint paint, float from, float to, int top, int bottom) {
        if (to <= from) {
            return;
        }
        if (drawable != null) {
            drawable.setBounds((int) from, top, (int) to, bottom);
            drawable.draw(canvas);
        } else {
            canvas.drawRect(from, top, to, bottom, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = nearestThumb(x);
                if (dragging == null) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (onTrackingChangeListener != null) {
                    onTrackingChangeListener.onStartTrackingTouch(this, dragging, dragging.value);
                }
                setThumbValue(dragging, valueAt(x));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging != null) {
                    setThumbValue(dragging, valueAt(x));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setThumbValue(dragging, valueAt(x));
                    }
                    Thumb thumb = dragging;
                    dragging = null;
                    if (onTrackingChangeListener != null) {
                        onTrackingChangeListener.onStopTrackingTouch(this, thumb, thumb.value);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    // Of thumbs at the same spot, the last is taken when the finger is right of it (so it can move
    // right), else the first.
    private Thumb nearestThumb(float x) {
        Thumb nearest = null;
        float best = Float.MAX_VALUE;
        for (Thumb thumb : thumbs) {
            if (thumb.invisibleThumb) {
                continue;
            }
            float thumbX = xOf(thumb.value);
            float distance = Math.abs(thumbX - x);
            if (distance < best || (distance == best && x > thumbX)) {
                best = distance;
                nearest = thumb;
            }
        }
        return nearest;
    }
}
