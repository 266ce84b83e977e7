/*
 * Plain holder for one layer's saved state. Nothing is checked or derived here: every field keeps
 * what was last set, and an unset field stays at Java's default.
 */
package com.selnetro.android.model;

import android.graphics.Typeface;

/**
 * One layer of an edited photo: the photo itself, a text or a sticker: the layer's view id and a
 * sticker's drawable id (-1 for the photo and for text).
 */
public class TextStyle {
    private int viewId;
    private String text;
    private float scale;
    /**
     * May be null when no typeface was set, for example for the photo or a sticker layer.
     */
    private Typeface typeface;
    private float rotation;
    private float x;
    private float y;
    private int color;
    /**
     * An unset value reads 0, not -1, so code that builds the photo and text layers has to set -1
     * itself for other code to tell them from stickers.
     */
    private int stickerResId;

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getStickerResId() {
        return stickerResId;
    }

    public void setStickerResId(int stickerResId) {
        this.stickerResId = stickerResId;
    }
}
