package com.selnetro.android.util;

import android.graphics.Bitmap;

/**
 * Box blur, a horizontal and a vertical pass with running sums over each ARGB channel.
 */
public class BlurHelper {

    /**
     * Blurs in place when canReuse is set and the bitmap is mutable, otherwise a copy.
     */
    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuse) {
        Bitmap bitmap = canReuse && sentBitmap.isMutable()
                ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        blurPass(pix, tmp, w, h, radius, 1, w);
        blurPass(tmp, pix, h, w, radius, w, 1);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each of the lines (count of them, len pixels long, step apart in src, lineStep
     * between lines) over a window of 2 * radius + 1 pixels, the edge pixels repeated.
     */
    private static void blurPass(int[] src, int[] dst, int len, int count, int radius, int step, int lineStep) {
        int div = radius * 2 + 1;
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[base + Math.min(Math.max(i, 0), len - 1) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int out = src[base + Math.max(i - radius, 0) * step];
                int in = src[base + Math.min(i + radius + 1, len - 1) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
