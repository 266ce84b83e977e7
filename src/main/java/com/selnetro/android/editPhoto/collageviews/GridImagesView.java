/*
 * Abstract base for a collage view that stacks four collage-sized RelativeLayouts (background,
 * images, stickers, border) in that z-order and routes single taps to cells defined by subclasses.
 * Subclasses supply the cell geometry through cellIndexAt and getCellView, plus the grid and image
 * setters. The base reads and writes the static CollageState for sizes, cell images, colors and
 * the border id. A confirmed single tap on a cell that holds an image goes to the CellTapListener,
 * which is the Context cast at construction. A tap on an empty cell only plays a shrink-and-grow
 * animation. Only the single-argument constructor calls initLayers.
 */
package com.selnetro.android.editPhoto.collageviews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class GridImagesView extends RelativeLayout implements View.OnTouchListener {

    /**
     * Static, so all instances share these values; initLayers overwrites them. For example,
     * screenWidth 1080 gives cellHeight round(194.4) = 194, and collageWidth 1000 gives cellMargin
     * 60.
     */
    public static int cellHeight;
    public static int cellMargin;
    public RelativeLayout backgroundLayer;

    RelativeLayout borderLayer;
    RelativeLayout stickerLayer;
    RelativeLayout imageLayer;
    GestureDetector gestureDetector;

    GridImagesView.CellTapListener tapListener = null;
    List<StickerImageView> stickers = new ArrayList<>();
    /**
     * These are kept as fields so a tap that arrives while either animation is running can be
     * detected and dropped.
     */
    AnimatorSet pressAnimator = new AnimatorSet();
    AnimatorSet releaseAnimator = new AnimatorSet();
    int gridColumns = 0;
    int gridRows = 0;

    /**
     * Each constructor casts the Context to CellTapListener, so a Context that does not implement
     * it throws ClassCastException here.
     */
    public GridImagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.tapListener = (GridImagesView.CellTapListener)context;
    }

    public GridImagesView(Context context) {
        super(context);
        this.tapListener = (GridImagesView.CellTapListener)context;
        this.initLayers();
    }

    public GridImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tapListener = (GridImagesView.CellTapListener)context;
    }

    abstract int cellIndexAt(Point point);

    public abstract View getCellView(int index);

    void initLayers() {
        this.setOnTouchListener(this);
        this.backgroundLayer = new RelativeLayout(this.getContext());
        this.imageLayer = new RelativeLayout(this.getContext());
        this.stickerLayer = new RelativeLayout(this.getContext());
        this.borderLayer = new RelativeLayout(this.getContext());
        // All four layers share one collage-sized LayoutParams. The order of addView sets the
        // drawing order: background at the bottom, then images, then stickers, with the border on
        // top.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CollageState.collageWidth, CollageState.collageHeight);
        cellHeight = Math.round(CollageState.screenWidth * 0.18F);
        cellMargin = Math.round(CollageState.collageWidth * 0.06F);
        this.backgroundLayer.setLayoutParams(params);
        this.addView(this.backgroundLayer);
        this.imageLayer.setLayoutParams(params);
        this.addView(this.imageLayer);
        this.stickerLayer.setLayoutParams(params);
        this.addView(this.stickerLayer);
        this.borderLayer.setLayoutParams(params);
        this.addView(this.borderLayer);
        this.gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }

            @SuppressLint({"ObjectAnimatorBinding"})
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // While CollageState.activeFragment is non-null, taps are ignored and reported as
                // unhandled.
                if (CollageState.activeFragment == null) {
                    Point point = new Point((int)e.getX(), (int)e.getY());
                    int index = GridImagesView.this.cellIndexAt(point);
                    // A negative index, or one at or past the length of cellImages, is dropped
                    // without any effect.
                    if (index >= 0 && CollageState.cellImages.length > index) {
                        if (CollageState.cellImages[index] == null) {
                            // empty cell: play a short press animation
                            if (GridImagesView.this.pressAnimator.isRunning() || GridImagesView.this.releaseAnimator.isRunning()) {
                                return false;
                            }

                            View cellView = GridImagesView.this.getCellView(index);
                            // Fresh AnimatorSets are built for each tap; the field check above
                            // only ever sees the latest pair.
                            GridImagesView.this.pressAnimator = new AnimatorSet();
                            GridImagesView.this.releaseAnimator = new AnimatorSet();
                            ObjectAnimator shrinkX = ObjectAnimator.ofFloat(cellView, "scaleX", 0.75F);
                            ObjectAnimator shrinkY = ObjectAnimator.ofFloat(cellView, "scaleY", 0.75F);
                            ObjectAnimator growX = ObjectAnimator.ofFloat(cellView, "scaleX", 1.0F);
                            ObjectAnimator growY = ObjectAnimator.ofFloat(cellView, "scaleY", 1.0F);
                            GridImagesView.this.pressAnimator.setDuration(50L);
                            GridImagesView.this.pressAnimator.play(shrinkX).with(shrinkY);
                            GridImagesView.this.pressAnimator.start();
                            GridImagesView.this.releaseAnimator.play(growX).with(growY);
                            // The release waits 50 ms, the length of the press. The cell shrinks
                            // to 75% over 50 ms, then grows back to full scale over the next 50
                            // ms, about 100 ms in all.
                            GridImagesView.this.releaseAnimator.setStartDelay(50L);
                            GridImagesView.this.releaseAnimator.setDuration(50L);
                            GridImagesView.this.releaseAnimator.addListener(new Animator.AnimatorListener() {
                                public void onAnimationStart(Animator animation) {
                                }

                                public void onAnimationEnd(Animator animation) {
                                }

                                public void onAnimationCancel(Animator animation) {
                                }

                                public void onAnimationRepeat(Animator animation) {
                                }
                            });

                            GridImagesView.this.releaseAnimator.start();
                        } else {
                            GridImagesView.this.tapListener.onCellTap(index, point);
                        }
                    }

                    // After a cell is handled, the result comes from SimpleOnGestureListener,
                    // which returns false.
                    return super.onSingleTapConfirmed(e);
                } else {
                    return false;
                }
            }
        });


    }

    public abstract int getImageListSize();

    public abstract void setCornerRadious(float radius);

    public void setCustomBackgroundColorId(int colorId) {
        // Out-of-range color ids are ignored. Choosing a color stores backgroundImageId as -1, so
        // the shared state records the color as the active background.
        if (colorId >= 0 && colorId < CollageState.backgroundColors.length) {
            this.backgroundLayer.setBackgroundColor(CollageState.backgroundColors[colorId]);
            CollageState.backgroundColorId = colorId;
            CollageState.backgroundImageId = -1;
        }

    }

    /**
     * A non-negative id loads a frame from the assets; id 3, for example, reads
     * images/frames/s_frame_3.png. If the open fails, the layer and CollageState.borderId stay
     * unchanged. A negative id clears the frame and stores that negative id.
     */
    public void setCustomBorderId(int borderId) {
        if (borderId >= 0) {
            String path = "images/frames/s_frame_" + borderId + ".png";

            try {
                InputStream in = this.getContext().getAssets().open(path);
                this.borderLayer.setBackgroundDrawable(Drawable.createFromStream(in, null));
                in.close();
                CollageState.borderId = borderId;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            this.borderLayer.setBackgroundDrawable(null);
            CollageState.borderId = borderId;
        }
    }

    public abstract void setGridNumber(int gridNumber);

    public abstract void setImageBitmap(Bitmap bitmap, int index);

    public abstract void setLineThickness(float thickness);

    public abstract void setShadowSize(float size);

    public abstract void setSize(int width, int height);

    /**
     * Implemented by whatever Context constructs the view; it receives the index and touch point
     * of taps on cells that hold an image.
     */
    public interface CellTapListener {
        void onCellTap(int index, Point point);
    }
}
