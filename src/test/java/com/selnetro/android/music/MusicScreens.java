package com.selnetro.android.music;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.host.DeviceHost;
import com.selnetro.android.model.MediaItem;

import io.apptik.widget.MultiSlider;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the music screens' tests share: songs made with ffmpeg, a finger on the slider, the cut. */
final class MusicScreens {
    private MusicScreens() {
    }

    /** The device host, the app's folders and no music chosen; returns the device's storage. */
    static File setUpDevice() {
        DeviceHost.install();
        MyApplication.getInstance().prepareStorage();
        MyApplication.getInstance().setSelectedMusic(null);
        return Environment.getExternalStorageDirectory();
    }

    /** The song name shown in a row of a song list. */
    static String row(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.radioMusicName)).getText().toString();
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

    /** Taps the screen's save and waits until the screen closes. */
    static void save(Activity screen) {
        screen.findViewById(R.id.save_file_audio).performClick();
        DeviceHost.waitFor(screen::isFinishing, 20000);
    }

    /** Taps the screen's save, which cuts nothing: it says so, stays open and chooses no music. */
    static void saveFails(Activity screen) {
        ShadowToast.reset();
        screen.findViewById(R.id.save_file_audio).performClick();
        DeviceHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals(screen.getString(R.string.read_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(MyApplication.getInstance().getBackgroundAudio());
    }

    /** Save with the song gone meanwhile fails as saveFails says; the song is put back. */
    static void saveFailsWithout(Activity screen, File song) {
        File away = new File(song.getPath() + ".away");
        assertTrue(song.renameTo(away));
        saveFails(screen);
        assertTrue(away.renameTo(song));
    }

    /**
     * Drags the start thumb past two seconds (to the fraction to of the slider), saves, and checks
     * the cut between the start and the end thumb (endThumb) that became the music.
     */
    static MediaItem cutAndSave(Activity screen, File source, float to, int endThumb) {
        MultiSlider slider = screen.findViewById(R.id.rangeSeekbar);
        drag(slider, 0f, to);
        int start = slider.getThumb(0).getValue();
        int end = slider.getThumb(endThumb).getValue();
        assertTrue(start >= 2000);
        save(screen);
        return assertMusicIsCut(source, start, end);
    }
}
