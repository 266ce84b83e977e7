package com.selnetro.android.music;

import android.widget.ListView;
import android.widget.TextView;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.activity.ListSongsActivity;
import com.selnetro.android.activity.OnlineAlbumActivity;
import com.selnetro.android.host.DeviceHost;

import io.apptik.widget.MultiSlider;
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

import static com.selnetro.android.music.MusicScreens.assertMusicIsCut;
import static com.selnetro.android.music.MusicScreens.drag;
import static com.selnetro.android.music.MusicScreens.settle;
import static com.selnetro.android.music.MusicScreens.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OnlineMusicTest {
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Before
    public void setUp() {
        DeviceHost.install();
        MyApplication.getInstance().prepareStorage();
        MyApplication.getInstance().setSelectedMusic(null);
    }

    @After
    public void tearDown() {
        MusicServiceStub.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void albumsListTheirSongsAndAClipBecomesTheMusic() throws Exception {
        File wave = tone(new File(server.getRoot(), "Chill/wave.mp3"), 6, 440);
        MusicServiceStub.start(server.getRoot());
        // The player streams the song from the service: it is the file the service serves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) DeviceHost.durationMs(wave), 0));

        OnlineAlbumActivity albums = Robolectric.buildActivity(OnlineAlbumActivity.class).setup().get();
        ListView albumList = albums.findViewById(R.id.list_album);
        DeviceHost.waitFor(() -> albumList.getAdapter() != null, 10000);
        assertEquals(1, albumList.getAdapter().getCount());
        assertEquals("Chill", text(albumList, 0, R.id.name_album));
        albumList.performItemClick(albumList.getAdapter().getView(0, null, albumList), 0, 0);

        ListSongsActivity songs = (ListSongsActivity) DeviceHost.nextActivity();
        assertEquals("1", songs.getIntent().getStringExtra("id"));
        ListView songList = songs.findViewById(R.id.list_song);
        DeviceHost.waitFor(() -> songList.getAdapter() != null, 10000);
        settle();
        assertEquals(1, songList.getAdapter().getCount());
        assertEquals("wave", text(songList, 0, R.id.name_song));
        assertEquals("wave", ((TextView) songs.findViewById(R.id.title_song)).getText().toString());

        MultiSlider slider = songs.findViewById(R.id.rangeSeekbar);
        drag(slider, 0f, 0.4f);
        int start = slider.getThumb(0).getValue();
        int end = slider.getThumb(1).getValue();
        assertTrue(start >= 2000);
        songs.findViewById(R.id.save_file_audio).performClick();
        DeviceHost.waitFor(songs::isFinishing, 20000);
        assertMusicIsCut(wave, start, end);
    }

    @Test
    public void anUnreachableServiceIsToldInAToast() throws Exception {
        MusicServiceStub.start(server.getRoot());
        MusicServiceStub.stop();
        ShadowToast.reset();
        OnlineAlbumActivity albums = Robolectric.buildActivity(OnlineAlbumActivity.class).setup().get();
        DeviceHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("Couldn't get json from server. Check LogCat for possible errors!", ShadowToast.getTextOfLatestToast());
        DeviceHost.waitFor(() -> ((ListView) albums.findViewById(R.id.list_album)).getAdapter() != null, 10000);
        assertEquals(0, ((ListView) albums.findViewById(R.id.list_album)).getAdapter().getCount());
    }
}
