package com.selnetro.android.editPhoto.collageviews;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * State the collage controls share: sizes, the chosen border and background, the cell images and
 * the stickers.
 */
public class CollageState {
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    // A square collage as wide as the screen until the host sets another size.
    public static int collageWidth = screenWidth;
    public static int collageHeight = screenWidth;

    // Files under assets/fonts. Index 0 is the system bold face, for which setFont loads no file.
    public static String[] fontNames = {"System", "ROBOTO-MEDIUM.TTF", "SANS-BOLD.TTF", "SERIF.TTF",
            "SERIF-ITALIC.TTF", "MONO.TTF"};

    public static StickerImageView currentSticker;
    public static String currentText;
    public static RelativeLayout stickerContainer;

    // One entry per cell; null while the cell is empty.
    public static Bitmap[] cellImages = new Bitmap[0];
    // While a panel fragment is open, taps on the cells are ignored.
    public static Fragment activeFragment;

    // -1: no border (images/frames/s_frame_N.png otherwise).
    public static int borderId = -1;
    public static int[] backgroundColors = {0xFFFFFFFF, 0xFF000000, 0xFFE91E63, 0xFF3F51B5,
            0xFF4CAF50, 0xFFFFC107};
    public static int backgroundColorId = 0;
    // -1: the background is a colour, not an image.
    public static int backgroundImageId = -1;

    /**
     * A touched sticker becomes the only active one: the others hide their frame and handles.
     */
    public static void onStickerTouched() {
        for (int i = 0; i < stickerContainer.getChildCount(); i++) {
            View child = stickerContainer.getChildAt(i);
            if (child instanceof StickerImageView) {
                ((StickerImageView) child).setActive(false);
            }
        }
    }

    /**
     * Called just before a sticker leaves stickerContainer; the sticker still reads as the current
     * one afterwards, so nothing else changes.
     */
    public static void onStickerRemoved() {
    }
}
