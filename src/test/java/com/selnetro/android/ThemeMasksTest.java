/*
 * Checks every theme that has exactly one effect. It renders a red photo turning into a blue one
 * and compares three frames: the first, the middle and the last. The first and last frames must
 * equal the two photos. The middle frame must differ from both photos and from the middle frame of
 * every theme checked before it. ThemeMasks.prepare runs before each effect's setup, and at least
 * four themes must take part.
 */
package com.selnetro.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.movienaker.movie.themes.THEMES;
import com.selnetro.android.mask.ThemeMasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeMasksTest {

    private static Bitmap solid(int colour) {
        // 72×48 pixels filled with one colour, so that any two frames can be compared pixel by
        // pixel with sameAs.
        Bitmap bitmap = Bitmap.createBitmap(72, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    @Test
    public void eachEffectMovesFromTheFirstPhotoToTheSecondInItsOwnWay() {
        Bitmap first = solid(Color.RED);
        Bitmap second = solid(Color.BLUE);
        List<Bitmap> middles = new ArrayList<>();
        for (THEMES theme : THEMES.values()) {
            // Themes that combine several effects, or have none, are skipped; only single-effect
            // themes are compared here.
            if (theme.getEffects().size() != 1) {
                continue;
            }
            ThemeMasks.prepare();
            ThemeMasks.ThemeEffect effect = theme.getEffects().get(0);
            effect.setup(first, second);
            assertTrue(theme.name(), effect.render(first, second, 0).sameAs(first));
            // For a frameCount of 20, the middle is frame 10 and the last is frame 19. The copy
            // keeps this frame's pixels for the comparisons with later themes.
            Bitmap middle = effect.render(first, second, ThemeMasks.frameCount / 2).copy(Bitmap.Config.ARGB_8888, false);
            assertFalse(theme.name(), middle.sameAs(first));
            assertFalse(theme.name(), middle.sameAs(second));
            assertTrue(theme.name(), effect.render(first, second, ThemeMasks.frameCount - 1).sameAs(second));
            for (Bitmap other : middles) {
                assertFalse(theme.name(), middle.sameAs(other));
            }
            middles.add(middle);
        }
        // Requires at least four single-effect themes, so the check that middle frames are
        // distinct covers several effects.
        assertTrue(middles.size() >= 4);
    }
}
