package com.movienaker.movie.themes;

import com.selnetro.android.R;
import com.selnetro.android.mask.ThemeMasks;
import com.selnetro.android.mask.ThemeMasks.ThemeEffect;

import java.util.Arrays;
import java.util.List;

/**
 * The effects offered for a slideshow: the transitions it cycles through, its thumbnail and its
 * melody.
 */
public enum THEMES {
    FADE(R.drawable.theme_fade, R.raw._1, ThemeMasks.FADE),
    SLIDE(R.drawable.theme_slide, R.raw._2, ThemeMasks.SLIDE),
    WIPE(R.drawable.theme_wipe, R.raw._3, ThemeMasks.WIPE),
    CIRCLE(R.drawable.theme_circle, R.raw._4, ThemeMasks.CIRCLE),
    MIXED(R.drawable.theme_mixed, R.raw._1, ThemeMasks.FADE, ThemeMasks.SLIDE, ThemeMasks.WIPE, ThemeMasks.CIRCLE);

    private final int drawable;
    private final int music;
    private final List<ThemeEffect> effects;

    THEMES(int drawable, int music, ThemeEffect... effects) {
        this.drawable = drawable;
        this.music = music;
        this.effects = Arrays.asList(effects);
    }

    public List<ThemeEffect> getEffects() {
        return effects;
    }

    public int getThemeDrawable() {
        return drawable;
    }

    public int getThemeMusic() {
        return music;
    }
}
