package com.selnetro.android.editPhoto;

import com.selnetro.android.R;

import java.util.ArrayList;

/**
 * The fonts under assets/fonts that the editor offers (the first is the default for new text) and
 * the sticker drawables of the sticker list.
 */
public class FontList {
    public static String[] fonts = {
            "ROBOTO-MEDIUM.TTF",
            "SANS-BOLD.TTF",
            "SERIF.TTF",
            "SERIF-ITALIC.TTF",
            "MONO.TTF"
    };

    public static ArrayList<Integer> stickers;

    public static void init() {
        stickers = new ArrayList<>();
        stickers.add(R.drawable.edit_sticker_1);
        stickers.add(R.drawable.edit_sticker_2);
        stickers.add(R.drawable.edit_sticker_3);
        stickers.add(R.drawable.edit_sticker_4);
        stickers.add(R.drawable.edit_sticker_5);
        stickers.add(R.drawable.edit_sticker_6);
    }
}
