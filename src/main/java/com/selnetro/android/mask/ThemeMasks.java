package com.selnetro.android.mask;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Transitions between two photos of the same size over frameCount frames: frame 0 is the first
 * photo, the last frame the second.
 */
public class ThemeMasks {
    /**
     * img00 ... img21 for each pair of photos.
     */
    public static final int frameCount = 22;

    private static Paint paint;

    public static void prepare() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }
        paint.setAlpha(255);
    }

    public abstract static class ThemeEffect {
        protected Bitmap output;
        protected Canvas canvas;

        public void setup(Bitmap first, Bitmap second) {
            output = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(output);
        }

        /**
         * The frame-th picture of the move from first to second, drawn into the bitmap that
         * setup made (the caller saves it before asking for the next).
         */
        public Bitmap render(Bitmap first, Bitmap second, int frame) {
            float progress = frame / (float) (frameCount - 1);
            int width = output.getWidth();
            int height = output.getHeight();
            canvas.drawBitmap(first, 0, 0, null);
            canvas.save();
            draw(first, second, progress, width, height);
            canvas.restore();
            return output;
        }

        /**
         * Draws the part of second shown at progress (0 ... 1) over the first photo.
         */
        protected abstract void draw(Bitmap first, Bitmap second, float progress, int width, int height);
    }

    public static final ThemeEffect FADE = new ThemeEffect() {
        @Override
        protected void draw(Bitmap first, Bitmap second, float progress, int width, int height) {
            paint.setAlpha(Math.round(255 * progress));
            canvas.drawBitmap(second, 0, 0, paint);
            paint.setAlpha(255);
        }
    };

    public static final ThemeEffect SLIDE = new ThemeEffect() {
        @Override
        protected void draw(Bitmap first, Bitmap second, float progress, int width, int height) {
            canvas.drawBitmap(first, -width * progress, 0, null);
            canvas.drawBitmap(second, width * (1 - progress), 0, null);
        }
    };

    public static final ThemeEffect WIPE = new ThemeEffect() {
        @Override
        protected void draw(Bitmap first, Bitmap second, float progress, int width, int height) {
            canvas.clipRect(0, 0, width, height * progress);
            canvas.drawBitmap(second, 0, 0, null);
        }
    };

    public static final ThemeEffect CIRCLE = new ThemeEffect() {
        @Override
        protected void draw(Bitmap first, Bitmap second, float progress, int width, int height) {
            Path path = new Path();
            float radius = ((float) Math.hypot(width / 2f, height / 2f) + 2) * progress;
            path.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
            canvas.clipPath(path);
            canvas.drawBitmap(second, 0, 0, paint);
        }
    };
}
