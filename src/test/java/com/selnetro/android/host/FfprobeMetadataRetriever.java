/*
 * Measures a file's duration with ffprobe and registers it as duration metadata before
 * Robolectric's ShadowMediaMetadataRetriever handles the source. Both setDataSource overloads pass
 * through register; a uri with another scheme, such as content, goes to the shadow unchanged.
 */
package com.selnetro.android.host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * MediaMetadataRetriever for files on disk: the duration comes from ffprobe, the rest from
 * Robolectric's shadow. Registered in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class FfprobeMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        register(DataSource.toDataSource(path), path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        // A uri with no scheme is taken as a plain file path.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            register(DataSource.toDataSource(context, uri), uri.getPath());
        }
        super.setDataSource(context, uri);
    }

    private static void register(DataSource dataSource, String path) {
        long duration = DeviceHost.durationMs(new File(path));
        // When ffprobe can't read the file, nothing is registered, so the shadow answers as if no
        // duration were known.
        if (duration >= 0) {
            addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        }
    }
}
