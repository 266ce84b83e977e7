package com.selnetro.android.music;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selnetro.android.MyApplication;
import com.selnetro.android.host.DeviceHost;
import com.selnetro.android.model.MediaItem;

import io.apptik.widget.MultiSlider;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the music screens' tests share: songs made with ffmpeg, a finger on the slider, the cut. */
final class MusicScreens {
    private MusicScreens() {
    }

    /** A sine tone of the given seconds as mp3. */
    static File tone(File out, int seconds, int hz) throws Exception {
        out.getParentFile().mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=" + hz + ":duration=" + seconds, "-ac", "1", "-b:a", "32k",
                out.getAbsolutePath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return out;
    }

    /** Lets the main looper run a frame or so, so views are laid out again. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Drags the thumb under the finger from one fraction of the slider's width to another. */
    static void drag(MultiSlider slider, float from, float to) {
        assertTrue("slider is laid out", slider.getWidth() > 0);
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() * from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, slider.getWidth() * to, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, slider.getWidth() * to, y, 0));
    }

    /**
     * The slideshow's music is a new file, cut by ffmpeg from source between the whole seconds of
     * startMs and endMs, and its duration is the cut's.
     */
    static MediaItem assertMusicIsCut(File source, int startMs, int endMs) {
        MediaItem music = MyApplication.getInstance().getBackgroundAudio();
        assertNotNull("a music was chosen", music);
        File cut = new File(music.getFilePath());
        assertTrue(cut.isFile());
        assertTrue(!cut.equals(source));
        long sourceMs = DeviceHost.durationMs(source);
        long expected = Math.min((endMs - startMs) / 1000 * 1000L, sourceMs - startMs / 1000 * 1000L);
        long cutMs = DeviceHost.durationMs(cut);
        assertTrue("cut of " + cutMs + " ms, expected about " + expected, Math.abs(cutMs - expected) < 300);
        assertTrue(cutMs < sourceMs);
        assertEquals(cutMs, music.getDurationMs(), 60);
        return music;
    }
}
