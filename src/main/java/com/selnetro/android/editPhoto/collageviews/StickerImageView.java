/*
 * A movable overlay view that draws either a bitmap (content type 0) or a text label over an
 * optional texture (content type 1). When active, it adds a selection frame with delete and resize
 * handles. Where a touch lands picks the mode: the top-left handle arms deletion, the bottom-right
 * handle scales and rotates around the content center, and anywhere else drags. Every handled
 * touch makes the view CollageState.currentSticker. The style setters update this view and, when
 * it is not the current sticker, forward the same value to CollageState.currentSticker so both
 * match. setText sizes the view to fit its text within the collage and centers it in its parent.
 */
package com.selnetro.android.editPhoto.collageviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnetro.android.R;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint({"ResourceAsColor"})
public class StickerImageView extends RelativeLayout implements View.OnTouchListener {
    String text;
    int baseTextSize = 100;
    final boolean isLocked;
    // -1 until setText sets it to 1. onDraw draws content only for 0 or 1.
    int contentType;
    int contentWidth;
    int contentHeight;
    Bitmap textureBitmap;
    // Ranges over 0..1 and is multiplied by 255 to give the paint alpha in onDraw.
    float contentAlpha;
    Typeface typeface;
    int textColor;
    int shadowColor;
    float shadowSize;
    float textAlpha;
    float shadowAlpha;
    int padding;
    boolean isResponsive;
    boolean isActive;
    int handleSize;
    // 0 drags, 1 resizes and rotates, 2 arms deletion. Chosen on touch-down from the corner hit.
    private int dragMode;
    // The touch position at touch-down, in this view's local coordinates.
    private float touchStartX;
    private float touchStartY;
    // The view's position (getX/getY) captured at touch-down, then accumulated by moveBy.
    private float posX;
    private float posY;
    // Mirrors scaleX/scaleY, clamped to 0.01..1. Handle sizes are divided by it so they keep a
    // constant on-screen size.
    private float scale;
    private int textBackground;
    private int fontIndex;

    Bitmap resizeIcon;
    Bitmap deleteIcon;
    GestureDetector gestureDetector;

    public StickerImageView(Context context) {
        super(context);
        this.isLocked = false;
        this.contentType = -1;
        this.contentAlpha = 1.0F;
        // setFont(0) restores this same face.
        this.typeface = Typeface.create("System", Typeface.BOLD);
        this.textColor = -1;
        this.shadowColor = -1;
        this.shadowSize = 0.0F;
        this.textAlpha = 1.0F;
        this.shadowAlpha = 1.0F;
        this.isResponsive = true;
        this.isActive = true;
        // Integer arithmetic: a screen width of 1080 gives 27000/480 = 56 px of padding. A width
        // of 480 gives 25 px.
        this.padding = CollageState.screenWidth * 25 / 480;
        // A width of 1080 gives min(100, 112) = 100. A width of 480 gives 50.
        this.handleSize = Math.min(100, CollageState.screenWidth * 50 / 480);
        this.dragMode = 0;
        this.touchStartX = 0.0F;
        this.touchStartY = 0.0F;
        this.posX = 0.0F;
        this.posY = 0.0F;
        this.fontIndex = 0;
        this.textBackground = 0;
        this.scale = 1.0F;
        this.gestureDetector = null;
        // A RelativeLayout skips onDraw unless told otherwise; onDraw draws the handles from these.
        this.setWillNotDraw(false);
        this.resizeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker_resize);
        this.deleteIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker_delete);
    }

    // Local touch coordinates live in the scaled, rotated frame, so the delta is multiplied by
    // scale and rotated by the view's rotation to get a parent offset. For example, at 90° and
    // scale 1, a move of +10 in x adds 0 to posX and 10 to posY. setX/setY move the view under the
    // finger, so each event's delta is roughly the movement since the last one.
    void moveBy(float x, float y) {
        float dx = (x - this.touchStartX) * this.scale;
        float dy = (y - this.touchStartY) * this.scale;
        // rotate the touch delta into the parent's coordinates
        float cos = (float)Math.cos(Math.PI * this.getRotation() / 180.0D);
        float sin = (float)Math.sin(Math.PI * this.getRotation() / 180.0D);
        this.posX += cos * dx - sin * dy;
        this.posY += sin * dx + cos * dy;
        this.setX(this.posX);
        this.setY(this.posY);
    }

    void resizeAndRotate(float x, float y) {
        // The center uses integer halves of the content size, the point the view pivots around.
        float centerX = (float)(this.contentWidth / 2);
        float centerY = (float)(this.contentHeight / 2);
        float startDistance = (float)Math.sqrt((this.touchStartX - centerX) * (this.touchStartX - centerX) + (this.touchStartY - centerY) * (this.touchStartY - centerY));
        float dx = x - centerX;
        float dy = y - centerY;
        float distance = (float)Math.sqrt(dx * dx + dy * dy);
        // A touch that started exactly at the center gives no reference length, so nothing
        // changes.
        if(startDistance == 0.0F) {
            return;
        }
        // The new scale is the current scale times the ratio of the current distance to the start
        // distance. For example, scaleX 0.6 with the distance going from 50 to 75 gives 0.9, which
        // is then clamped to 0.01..1.
        this.scale = this.getScaleX() * distance / startDistance;
        this.scale = Math.max(this.scale, 0.01F);
        this.scale = Math.min(1.0F, this.scale);
        this.setScaleX(this.scale);
        this.setScaleY(this.scale);
        // The angle swept between the start and current points is measured around the center, the
        // view's pivot, and added to the rotation in degrees.
        double angle = Math.atan2(dy, dx) - Math.atan2(this.touchStartY - centerY, this.touchStartX - centerX);
        // A start vector of (1,0) and a current vector of (0,1), for example, add 90° to the
        // rotation.
        this.setRotation((float)(this.getRotation() + 180.0D * angle / Math.PI));
        this.invalidate();
    }


    public int getFontNum() {
        return this.fontIndex;
    }

    public float getMyAlpha() {
        return this.contentAlpha;
    }

    public float getShadowAlpha() {
        return this.shadowAlpha;
    }

    public int getShadowColor() {
        return this.shadowColor;
    }

    public float getShadowSize() {
        return this.shadowSize;
    }

    public String getText() {
        return this.text;
    }

    public float getTextAlpha() {
        return this.textAlpha;
    }

    public int getTextBackground() {
        return this.textBackground;
    }

    public int getTextColor() {
        return this.textColor;
    }


    // Content is drawn inside the padded rectangle, with the handles drawn over it. Type 0
    // stretches textureBitmap to fill that rectangle. Type 1 draws the texture only when one is
    // loaded, then the text and its optional shadow.
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAlpha((int)(this.contentAlpha * 255.0F));
        float width = this.getWidth();
        float height = this.getHeight();
        if(this.contentType == 0) {
            int bitmapWidth = this.textureBitmap.getWidth();
            int bitmapHeight = this.textureBitmap.getHeight();
            Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
            float left = this.padding;
            float top = this.padding;
            float right = width - this.padding;
            float bottom = height - this.padding;
            RectF dst = new RectF(left, top, right, bottom);
            canvas.drawBitmap(this.textureBitmap, src, dst, paint);
        } else if(this.contentType == 1) {
            if(this.textureBitmap != null) {
                int bitmapWidth = this.textureBitmap.getWidth();
                int bitmapHeight = this.textureBitmap.getHeight();
                Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
                float left = this.padding;
                float top = this.padding;
                float right = width - this.padding;
                float bottom = height - this.padding;
                RectF dst = new RectF(left, top, right, bottom);
                canvas.drawBitmap(this.textureBitmap, src, dst, paint);
            }

            // The text size is half the inner height. For example, a height of 362 with padding 56
            // gives 0.5 × 250 = 125.
            float textSize = 0.5F * (this.getHeight() - 2 * this.padding);
            paint.setTypeface(this.typeface);
            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            if(this.text != null && this.text.length() > 0) {
                if(this.shadowSize != 0.0F) {
                    paint.setColor(this.shadowColor);
                    paint.setAlpha((int)(this.shadowAlpha * 255.0F));
                    // The text is centered at 45% of the width, with its baseline at two thirds of
                    // the height minus half the padding. The shadow is offset up and left by 8 ×
                    // shadowSize px; shadowSize 0.5 gives 4 px.
                    float centerX = width / 2.0F * 0.9F;
                    float baseline = 2.0F * height / 3.0F;
                    float textY = baseline - (float)(this.padding / 2);
                    float offset = 8.0F * this.shadowSize;
                    float shadowX = centerX - offset;
                    float shadowY = textY - 8.0F * this.shadowSize;
                    canvas.drawText(this.text, shadowX, shadowY, paint);
                }

                paint.setColor(this.textColor);
                paint.setAlpha((int)(this.textAlpha * 255.0F));
                canvas.drawText(this.text, width / 2.0F * 0.9F, 2.0F * height / 3.0F - (float)(this.padding / 2), paint);
            }
        }

        // Alpha resets to opaque so the frame and handles ignore contentAlpha.
        paint.setAlpha(255);
        if(this.isActive) {
            // selection frame with resize handle (bottom-right) and delete handle (top-left)
            paint.setColor(-11776948);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0F);
            float left = this.padding;
            float top = this.padding;
            float right = width - this.padding;
            float bottom = height - this.padding;
            RectF frame = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(frame, 5.0F, 5.0F, paint);
            Rect iconSrc = new Rect(0, 0, this.resizeIcon.getWidth(), this.resizeIcon.getHeight());
            // The handle rectangles are sized handleSize/scale in local pixels. For example,
            // handleSize 100 at scale 0.5 gives 200, which shows as 100 on screen after scaling.
            float iconLeft = width - this.handleSize / this.scale;
            float iconTop = height - this.handleSize / this.scale;
            float iconRight = width;
            float iconBottom = height;
            RectF iconDst = new RectF(iconLeft, iconTop, iconRight, iconBottom);
            canvas.drawBitmap(this.resizeIcon, iconSrc, iconDst, paint);
            iconSrc = new Rect(0, 0, this.deleteIcon.getWidth(), this.deleteIcon.getHeight());
            iconLeft = 0.0F;
            iconTop = 0.0F;
            iconRight = this.handleSize / this.scale;
            iconBottom = this.handleSize / this.scale;
            iconDst = new RectF(iconLeft, iconTop, iconRight, iconBottom);
            canvas.drawBitmap(this.deleteIcon, iconSrc, iconDst, paint);
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // A non-responsive sticker returns false so touches pass through. gestureDetector stays
        // null unless set elsewhere.
        if(!this.isResponsive) {
            return false;
        } else if(this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            float touchX = event.getX();
            float touchY = event.getY();
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    CollageState.onStickerTouched();
                    // top-left corner deletes, bottom-right corner resizes and rotates, elsewhere drags
                    if(event.getX() < this.handleSize / this.scale && event.getY() < this.handleSize / this.scale) {
                        this.dragMode = 2;
                    } else if(event.getX() > this.getWidth() - this.handleSize / this.scale && event.getY() > this.getHeight() - this.handleSize / this.scale) {
                        this.dragMode = 1;
                    } else {
                        this.dragMode = 0;
                    }

                    this.posX = this.getX();
                    this.posY = this.getY();
                    this.touchStartX = touchX;
                    this.touchStartY = touchY;
                    this.setActive(true);
                // The down cases fall through to here with no break. The down point equals
                // touchStart, so moveBy adds zero, and resizeAndRotate only syncs scale to scaleX
                // with a rotation of 0°.
                case MotionEvent.ACTION_MOVE:
                    if(this.dragMode == 0) {
                        this.moveBy(touchX, touchY);
                    } else if(this.dragMode == 1) {
                        this.resizeAndRotate(touchX, touchY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    if(this.dragMode == 0) {
                        this.moveBy(touchX, touchY);
                    } else if(this.dragMode == 1) {
                        this.resizeAndRotate(touchX, touchY);
                    } else if(this.dragMode == 2 && event.getX() < this.handleSize / this.scale && event.getY() < this.handleSize / this.scale) {
                        CollageState.onStickerRemoved();
                        CollageState.stickerContainer.removeView(this);
                    }
            }

            // Every handled event, whatever its action, makes this the current sticker and copies
            // its text to CollageState.currentText.
            CollageState.currentSticker = this;
            CollageState.currentText = CollageState.currentSticker.getText();
            return true;
        }
    }

    public void setActive(boolean active) {
        this.isActive = active;
        if(this.isActive) {
            // Activating raises this sticker above its siblings in CollageState.stickerContainer.
            CollageState.stickerContainer.bringChildToFront(this);
        }
        Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
        this.invalidate(dirty);
    }

    // Overrides View.setAlpha without calling it. Only contentAlpha, used by onDraw's paint,
    // changes; the frame and handles stay opaque.
    public void setAlpha(float alpha) {
        this.contentAlpha = alpha;
        Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
        this.invalidate(dirty);
    }

    // Index 0 is the built-in bold face. Any other index loads "fonts/" plus
    // CollageState.fontNames[index]. setText then re-measures and re-sizes the view with the new
    // face. Forwarding to the current sticker stops after one level, because that call sees itself
    // as current.
    public void setFont(int fontIdx) {
        this.fontIndex = fontIdx;
        if(this.fontIndex == 0) {
            this.typeface = Typeface.create("System", Typeface.BOLD);
        } else {
            this.typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/" + CollageState.fontNames[fontIdx]);
        }

        this.setText(this.text);
        // keep the current sticker in sync
        if(this != CollageState.currentSticker) {
            CollageState.currentSticker.setFont(fontIdx);
        }

    }

    // Turning responsiveness off also deactivates the sticker, which hides its frame and handles.
    public void setIsResponse(boolean active) {
        this.isResponsive = active;
        if(!active) {
            this.setActive(false);
        }
    }

    public void setShadowAlpha(float alpha) {
        this.shadowAlpha = alpha;
        Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
        this.invalidate(dirty);
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
        Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
        this.invalidate(dirty);
        // The current sticker gets the field, a redraw, and the setter. Because it is current, the
        // setter does not forward any further.
        if(this != CollageState.currentSticker) {
            CollageState.currentSticker.shadowColor = color;
            dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
            CollageState.currentSticker.invalidate(dirty);
            CollageState.currentSticker.setShadowColor(color);
        }

    }

    public void setShadowSize(float size) {
        this.shadowSize = size;
        Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
        this.invalidate(dirty);
        // Forwarded to the current sticker with the same one-level pattern as setShadowColor.
        if(this != CollageState.currentSticker) {
            CollageState.currentSticker.shadowSize = size;
            dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
            CollageState.currentSticker.invalidate(dirty);
            CollageState.currentSticker.setShadowSize(size);
        }

    }

    // The text is measured at 100 px, then scaled by the smaller of the width and height ratios to
    // fit the collage. For example, a 1000×800 collage and a text width of 400 give min(2.5, 8) =
    // 2.5, so contentWidth = 1000 + 112 = 1112 and contentHeight = 250 + 112 = 362 with padding
    // 56.
    public void setText(String text) {
        this.text = text;
        this.contentType = 1;
        Paint paint = new Paint();
        paint.setTypeface(this.typeface);
        paint.setTextSize(100.0F);
        float textWidth = paint.measureText(text);
        // fit the text into the collage bounds
        float widthRatio = CollageState.collageWidth / textWidth;
        float heightRatio = CollageState.collageHeight / 100.0F;
        float ratio = Math.min(widthRatio, heightRatio);
        this.contentWidth = (int)(ratio * textWidth) + 2 * this.padding;
        this.contentHeight = (int)(ratio * 100.0F) + 2 * this.padding;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.contentWidth, this.contentHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.setLayoutParams(params);
        // getLeft/getTop return the last layout pass; the new centered params take effect on the
        // next pass.
        this.posX = this.getLeft();
        this.posY = this.getTop();
        Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
        this.invalidate(dirty);
    }

    public void setTextAlpha(float alpha) {
        this.textAlpha = alpha;
        Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
        this.invalidate(dirty);
    }

    // Loads images/ground/ground_<n>.png into the texture; 2, for example, reads ground_2.png. If
    // the load fails, the texture becomes null and type-1 drawing shows the text alone. The same
    // load is repeated for the current sticker when it is a different view.
    public void setTextBackground(int background) {
        this.textBackground = background;

        String assetPath = "images/ground/ground_" + background + ".png";

        try {
            InputStream in = this.getContext().getAssets().open(assetPath);
            this.textureBitmap = BitmapFactory.decodeStream(in);
            in.close();
            Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
            this.invalidate(dirty);
        } catch (IOException e) {
            this.textureBitmap = null;
            e.printStackTrace();
        }

        if(this != CollageState.currentSticker) {
            CollageState.currentSticker.textBackground = background;

            assetPath = "images/ground/ground_" + background + ".png";

            try {
                InputStream in = this.getContext().getAssets().open(assetPath);
                CollageState.currentSticker.textureBitmap = BitmapFactory.decodeStream(in);
                in.close();
                Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
                CollageState.currentSticker.invalidate(dirty);
            } catch (IOException e) {
                CollageState.currentSticker.textureBitmap = null;
                e.printStackTrace();
            }

            CollageState.currentSticker.setTextBackground(background);
        }
    }

    public void setTextColor(int color) {
        this.textColor = color;
        Rect dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
        this.invalidate(dirty);
        // Forwarded to the current sticker with the same one-level pattern as setShadowColor.
        if(this != CollageState.currentSticker) {
            CollageState.currentSticker.textColor = color;
            dirty = new Rect(0, 0, this.getWidth(), this.getHeight());
            CollageState.currentSticker.invalidate(dirty);
            CollageState.currentSticker.setTextColor(color);
        }

    }

}
