/*
 * A PointF with in-place normalization and a signed angle in degrees from v1 to v2. angleBetween
 * normalizes both arguments, so it changes the caller's vectors.
 */
package com.selnetro.android.editPhoto.collageviews;

import android.graphics.PointF;

public class Vector2D extends PointF {
    public Vector2D () {}

    public static float angleBetween(Vector2D v1, Vector2D v2) {
        v1.normalize();
        v2.normalize();
        return (float)((180.0D / Math.PI) * (Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x)));
    }

    /**
     * A zero-length vector gives 0/0, so both components become NaN.
     */
    public void normalize() {
        float length = (float)Math.sqrt(this.x * this.x + this.y * this.y);
        this.x /= length;
        this.y /= length;
    }
}
