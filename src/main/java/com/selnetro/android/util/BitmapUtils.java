package com.selnetro.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class BitmapUtils {

    /**
     * The photo at path, or null when it can't be read.
     */
    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The bitmap stretched to exactly width x height.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A width x height picture: background fills it, and photo is fitted whole in its middle.
     */
    public static Bitmap combineBitmaps(Bitmap photo, Bitmap background, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(background, null, new RectF(0, 0, width, height), paint);
        float scale = Math.min(width / (float) photo.getWidth(), height / (float) photo.getHeight());
        float w = photo.getWidth() * scale;
        float h = photo.getHeight() * scale;
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        canvas.drawBitmap(photo, null, new RectF(left, top, left + w, top + h), paint);
        return result;
    }
}
