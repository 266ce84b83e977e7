package com.selnetro.android.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * MediaPlayer for files on disk: the duration comes from ffprobe, and a file that ffprobe can't
 * read makes setDataSource throw IOException, as on a device. Other sources (a stream's url) are
 * left to Robolectric's shadow. Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class FfprobeMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void setDataSource(DataSource dataSource) throws IOException {
        String path = DeviceHost.pathOf(dataSource);
        if (path != null && !path.contains("://")) {
            long duration = DeviceHost.durationMs(new File(path));
            if (duration < 0) {
                throw new IOException("setDataSource failed: can't read " + path);
            }
            addMediaInfo(dataSource, new MediaInfo((int) duration, 0));
        }
        super.setDataSource(dataSource);
    }
}
