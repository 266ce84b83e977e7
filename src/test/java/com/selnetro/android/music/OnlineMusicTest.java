/*
 * Robolectric tests of the online music screens, with MusicServiceStub serving a temporary folder.
 * In the first test, the folder's subfolder "Chill" becomes the only album. A tap on it opens
 * ListSongsActivity with the album's id, and that screen lists the album's song and plays a stream
 * whose length and prepare delay come from ShadowMediaPlayer. Finally the song is cut and saved
 * through the MusicScreens helpers. The second test reaches a stopped service and expects a toast
 * and an empty album list.
 */
package com.selnetro.android.music;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.selnetro.android.R;
import com.selnetro.android.activity.ListSongsActivity;
import com.selnetro.android.activity.OnlineAlbumActivity;
import com.selnetro.android.adapters.ListSongsAdapter;
import com.selnetro.android.host.DeviceHost;

import musicservice.MusicServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static com.selnetro.android.music.MusicScreens.cutAndSave;
import static com.selnetro.android.music.MusicScreens.saveFailsWithout;
import static com.selnetro.android.music.MusicScreens.settle;
import static com.selnetro.android.music.MusicScreens.tone;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give every test a 360x640 dp screen, so lists and the range slider get a real
 * width, which MusicScreens.drag asserts before it touches the slider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OnlineMusicTest {
    /**
     * A fresh folder for each test, deleted afterwards; it is the root the music service serves,
     * so files put under it become albums and songs.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Before
    public void setUp() {
        MusicScreens.setUpDevice();
    }

    /**
     * Runs even when a test fails, so the service is stopped and both proxy properties are cleared
     * before the next test in the same JVM.
     */
    @After
    public void tearDown() {
        MusicServiceStub.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Asks the adapter for a new row (null convertView) and reads one of its TextViews, so the
     * data can be checked without the ListView having laid out any child.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void albumsListTheirSongsAndAClipBecomesTheMusic() throws Exception {
        // A 6 s, 440 Hz tone in the subfolder "Chill"; copying an app drawable next to it as
        // cover.png gives the album a cover that the song rows show.
        File wave = tone(new File(server.getRoot(), "Chill/wave.mp3"), 6, 440);
        Files.copy(new File("src/main/res/drawable/edit_sticker_1.png").toPath(), new File(server.getRoot(), "Chill/cover.png").toPath());
        MusicServiceStub.start(server.getRoot());
        // The player streams the song from the service: it is the file the service serves, and
        // preparing the stream takes a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) DeviceHost.durationMs(wave), 1000));

        OnlineAlbumActivity albums = Robolectric.buildActivity(OnlineAlbumActivity.class).setup().get();
        ListView albumList = albums.findViewById(R.id.list_album);
        // The albums come from the service off the main thread, so the adapter appears only later;
        // waitFor polls until it is set or 10 s pass.
        DeviceHost.waitFor(() -> albumList.getAdapter() != null, 10000);
        assertEquals(1, albumList.getAdapter().getCount());
        assertEquals("Chill", text(albumList, 0, R.id.name_album));
        albumList.performItemClick(albumList.getAdapter().getView(0, null, albumList), 0, 0);

        ListSongsActivity songs = (ListSongsActivity) DeviceHost.nextActivity();
        // Tapping the only album passes its id, "1", to the song screen in the "id" extra.
        assertEquals("1", songs.getIntent().getStringExtra("id"));
        ListView songList = songs.findViewById(R.id.list_song);
        DeviceHost.waitFor(() -> songList.getAdapter() != null, 10000);
        // The stream is prepared off the main thread, which shows the progress meanwhile.
        View progress = songs.findViewById(R.id.progress_show);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Moving the main looper one second on covers the 1000 ms prepare delay set in the
        // MediaInfo above, so the progress view must then be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, progress.getVisibility());
        settle();
        assertEquals(1, songList.getAdapter().getCount());
        assertEquals("wave", text(songList, 0, R.id.name_song));
        assertEquals("wave", ((TextView) songs.findViewById(R.id.title_song)).getText().toString());

        // The row shows the album's cover; bound again to a song without a preview, it shows the music icon.
        View row = songList.getChildAt(0);
        ImageView image = row.findViewById(R.id.image_song);
        DeviceHost.waitFor(() -> image.getDrawable() instanceof GlideDrawable, 10000);
        Drawable cover = image.getDrawable();
        // A song map whose "preview" is empty; a new adapter binds it into the row already shown
        // (passed as convertView), so the same ImageView is rebound and must drop the album cover.
        HashMap<String, String> plain = new HashMap<>();
        plain.put("name", "plain");
        plain.put("preview", "");
        new ListSongsAdapter(songs, new ArrayList<>(Collections.singletonList(plain))).getView(0, row, songList);
        DeviceHost.waitFor(() -> image.getDrawable() != null && image.getDrawable() != cover, 5000);

        // A song the service can't send is not saved.
        saveFailsWithout(songs, wave);

        // Drags the start thumb from the left edge to 40% of the slider's width; thumb 1 is the
        // end thumb whose value bounds the cut that cutAndSave checks.
        cutAndSave(songs, wave, 0.4f, 1);
    }

    @Test
    public void anUnreachableServiceIsToldInAToast() throws Exception {
        // Starting and then stopping the service means the album screen's request reaches no
        // running service.
        MusicServiceStub.start(server.getRoot());
        MusicServiceStub.stop();
        ShadowToast.reset();
        OnlineAlbumActivity albums = Robolectric.buildActivity(OnlineAlbumActivity.class).setup().get();
        DeviceHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        // The toast text is a fixed string compared literally, not a string resource.
        assertEquals("Couldn't get json from server. Check LogCat for possible errors!", ShadowToast.getTextOfLatestToast());
        // Even after the failure the screen sets an adapter, which must hold no album.
        DeviceHost.waitFor(() -> ((ListView) albums.findViewById(R.id.list_album)).getAdapter() != null, 10000);
        assertEquals(0, ((ListView) albums.findViewById(R.id.list_album)).getAdapter().getCount());
    }
}
