/*
 * Robolectric tests of the two song-cutting screens. SongEditActivity lists audio files from the
 * device's media store and keeps the chosen file in sourcePath, rejecting a file it cannot read.
 * It filters its list through the toolbar's SearchView. NewSongEditActivity lists bundled melodies
 * that it copies into the app's directory. The tests check that it loads empty when the copy
 * location in the "location" preferences is a plain file. They also check that it sets up no
 * player when it is destroyed before its background load ends. Both screens end by cutting a song
 * with the shared MusicScreens helpers.
 */
package com.selnetro.android.music;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.activity.NewSongEditActivity;
import com.selnetro.android.activity.SongEditActivity;
import com.selnetro.android.host.DeviceHost;
import com.videolib.libffmpeg.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.selnetro.android.music.MusicScreens.cutAndSave;
import static com.selnetro.android.music.MusicScreens.row;
import static com.selnetro.android.music.MusicScreens.saveFails;
import static com.selnetro.android.music.MusicScreens.saveFailsWithout;
import static com.selnetro.android.music.MusicScreens.settle;
import static com.selnetro.android.music.MusicScreens.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SongEditTest {
    /**
     * The device's external storage root, returned by MusicScreens.setUpDevice; every test song is
     * written below it.
     */
    private File storage;

    @Before
    public void setUp() {
        storage = MusicScreens.setUpDevice();
    }

    @Test
    public void deviceSongsAreListedSearchedAndTheCutBecomesTheMusic() throws Exception {
        File alpha = tone(new File(storage, "Music/alpha.mp3"), 5, 440);
        File beta = tone(new File(storage, "Music/beta.mp3"), 7, 660);
        File gamma = new File(storage, "Music/gamma.mp3");
        // 1024 zero bytes under an mp3 name: a song the media store lists but that cannot be read
        // as audio.
        Files.write(gamma.toPath(), new byte[1024]);
        // The files are registered as beta, alpha, gamma, yet row 0 must be alpha.mp3, so the list
        // does not follow the order the media store received them in.
        DeviceHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, beta);
        DeviceHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, alpha);
        DeviceHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, gamma);

        SongEditActivity activity = Robolectric.buildActivity(SongEditActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvMusicList);
        DeviceHost.waitFor(() -> list.getAdapter() != null, 10000);
        settle();
        // All three files are listed, the unreadable gamma included; it fails only when chosen.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("alpha.mp3", row(list, 0));
        // On load, the first row's song is chosen as the source without a tap.
        assertEquals(alpha.getAbsolutePath(), activity.sourcePath);

        // A song that can't be read: the screen says so, and the song that plays stays chosen.
        ShadowToast.reset();
        // Position 2 is gamma (alpha, beta, gamma); tapping its name tries to play it.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.radioMusicName).performClick();
        assertEquals(activity.getString(R.string.read_error), ShadowToast.getTextOfLatestToast());
        assertEquals(alpha.getAbsolutePath(), activity.sourcePath);
        assertEquals("alpha.mp3", ((TextView) activity.findViewById(R.id.title_song)).getText().toString());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // The query is upper case and still matches beta.mp3, so the filter ignores case; false
        // only types the query without submitting it.
        search.setQuery("BET", false);
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("beta.mp3", row(list, 0));
        // After filtering, position 0 is beta, so this tap makes beta the source and the title.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radioMusicName).performClick();
        assertEquals(beta.getAbsolutePath(), activity.sourcePath);
        assertEquals("beta.mp3", ((TextView) activity.findViewById(R.id.title_song)).getText().toString());

        cutAndSave(activity, beta, 0.4f, 1);
    }

    @Test
    public void withoutDeviceSongsTheBundledMelodiesAreListedAndCut() throws Exception {
        // Melodies that can't be copied (the saved location is a file): the screen loads empty.
        File notAFolder = new File(storage, "notAFolder");
        // A plain file where the melodies' folder should be, so copying melodies into it fails.
        assertTrue(notAFolder.createNewFile());
        MyApplication.getInstance().getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                .putString("location", notAFolder.getPath()).commit();
        NewSongEditActivity empty = Robolectric.buildActivity(NewSongEditActivity.class).setup().get();
        // Waits until the loading dialog closes, which marks the end of the load.
        DeviceHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertNull(empty.mediaPlayer);
        saveFails(empty);
        // Clearing the preference sends the later screens back to the default copy location.
        MyApplication.getInstance().getSharedPreferences("location", Context.MODE_PRIVATE).edit().clear().commit();

        // A screen left while it loads sets up no player once the load ends.
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks AsyncTask's serial executor, so the work that the next screen queues there cannot
        // start until hold is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        ActivityController<NewSongEditActivity> left = Robolectric.buildActivity(NewSongEditActivity.class).setup();
        // The screen is destroyed while its load is still waiting.
        left.pause().stop().destroy();
        // Releasing the block lets the queued load run, now after the destroy.
        hold.countDown();
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this task counts down only
        // after the load's background work has ended; awaiting it waits for that work.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        // Lets the load's results reach the main thread before the player is checked.
        settle();
        assertNull(left.get().mediaPlayer);

        NewSongEditActivity activity = Robolectric.buildActivity(NewSongEditActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvMusicList);
        DeviceHost.waitFor(() -> list.getAdapter() != null, 10000);
        settle();
        // Four bundled melodies, listed by display name, with Basic_audio_1 first.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Basic_audio_1", row(list, 0));
        File melody = new File(FileUtils.getAppDirectory(), "audio_basic_1.mp3");
        assertTrue(melody.isFile());
        // The first melody is stored as audio_basic_1.mp3, and no file named Melody_1.mp3 is made
        // in the app directory.
        assertFalse(new File(FileUtils.getAppDirectory(), "Melody_1.mp3").exists());

        // A song gone by the time of saving is not cut.
        saveFailsWithout(activity, melody);

        // The start thumb goes to 55% of the slider's width, so cutAndSave's check that the start
        // lies at 2000 ms or later holds for this melody.
        cutAndSave(activity, melody, 0.55f, 1);
    }
}
