/*
 * Lists the app's saved videos in a single-column list, lets the user select and delete them, and
 * shows a banner ad at the bottom. The list in videoItems is built in two passes: a media-store
 * query for videos whose path contains the app's folder name, keeping only files that still exist,
 * and then a scan of that folder that adds any .mp4 files the query missed, reading each one's
 * duration. onCreate has to run findViews, setupToolbar and setupRecyclerView in that order,
 * because setupToolbar loads the list and finds the empty and bottom layouts that the recycler
 * setup uses. The delete menu item turns on select mode and the bottom bar, and the bar's delete
 * button asks for confirmation, removes the files, and rebuilds both list and adapter from
 * scratch.
 */
package com.selnetro.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.selnetro.android.util.FeatureFlags;
import com.selnetro.android.R;
import com.selnetro.android.model.HistoryEntry;
import com.selnetro.android.adapters.VideoAlbumAdapter;
import com.selnetro.android.util.AdHelper;
import com.selnetro.android.util.AppUtils;
import com.selnetro.android.view.EmptyRecyclerView;
import com.selnetro.android.view.SpacingItemDecoration;
import com.videolib.libffmpeg.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each adapter it creates gets this activity through setListenInterface, and isEmptyVideoFile is
 * the callback through which the adapter can ask for the empty state.
 */
public class VideoAlbumActivity extends AppCompatActivity implements VideoAlbumAdapter.isEmptyVideo {
    LinearLayout bottomLayout;
    TextView cancelButton;
    LinearLayout emptyLayout;
    TextView deleteButton;
    MenuItem deleteMenuItem;
    private boolean selectMode;
    private AdView adView;
    private EmptyRecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Replaced by a new list on every loadVideoItems call; scanAppVideoFiles only appends to it,
     * so the scan must always follow a load.
     */
    private ArrayList<HistoryEntry> videoItems;
    private VideoAlbumAdapter adapter;
    private boolean fromVideo = false;

    /**
     * Assigned in onCreate just before the first loadBannerAd, because onAdLoaded passes it to
     * attachAdView.
     */
    LinearLayout bannerContainer = null;
    /**
     * Fallback ad units tried since the last success or the last exhausted chain; stays between 0
     * and 2.
     */
    int adRetryCount = 0;

    /**
     * Returns the video's length as read from the file's metadata, or 0 for a file without that
     * value.
     */
    private Long readDuration(File file) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(this, Uri.fromFile(file));
        long duration = 0;
        try {
            // extractMetadata gives null when the key is absent, and Long.parseLong(null) throws
            // NumberFormatException, which is how a missing duration ends up as 0.
            duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (NumberFormatException e) {
            // no duration in the metadata
        }
        try {
            // Released in its own try so the duration is still returned if releasing fails.
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return duration;
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.rvVideoAlbum);
    }

    private void loadBannerAd(String unitId) {
        // ADMOB - BEGIN
        if (FeatureFlags.isEnabled()) {
            // The previous banner is destroyed before the field is replaced, including when this
            // runs again from the failure callback to try a fallback unit.
            if (adView != null) adView.destroy();
            adView = AdHelper.loadBanner(VideoAlbumActivity.this, unitId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int error) {
                    super.onAdFailedToLoad(error);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    // Trace: first failure moves the count 0→1 and loads banner_common_1, second
                    // moves 1→2 and loads banner_common_2, third finds 2 and resets to 0 without
                    // retrying, so one chain makes at most three requests.
                    if (adRetryCount < 2) {
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadBannerAd(getString(R.string.banner_common_1));
                        } else if (adRetryCount == 2) {
                            loadBannerAd(getString(R.string.banner_common_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Resetting on success means a later failure starts the fallback chain again
                    // from banner_common_1.
                    adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    LauncherActivity.attachAdView(bannerContainer, adView);
                }
            });
        }
        // ADMOB - END
    }

    private void deleteVideos(List<HistoryEntry> selectedVideos) {
        for (HistoryEntry video : selectedVideos) {
            FileUtils.deleteFile(new File(video.getFilePath()));
        }
        // Deleted files can still have media-store rows, but loadVideoItems drops paths that no
        // longer exist, so they do not come back into the list.
        loadVideoItems();
        scanAppVideoFiles();
        // A new adapter is built over the new list rather than updating the old one.
        adapter = new VideoAlbumAdapter(this, videoItems);
        adapter.setListenInterface(this);
        recyclerView.setAdapter(adapter);
        if (videoItems.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            LauncherActivity.attachAdView((LinearLayout) findViewById(R.id.ll_ads_container_exit), LauncherActivity.exitBannerAd);
            if (deleteMenuItem != null) {
                deleteMenuItem.setEnabled(false);
            }
        }
    }

    private void setupToolbar() {
        // Loading happens here, so videoItems exists before setupRecyclerView and
        // onCreateOptionsMenu read its size.
        loadVideoItems();

        scanAppVideoFiles();

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.path_location)).setText(FileUtils.getAppDirectory().getAbsolutePath().toString());

        emptyLayout = findViewById(R.id.list_empty);
        bottomLayout = findViewById(R.id.layout_bottom_list);

        deleteButton = findViewById(R.id.btn_del_list);
        cancelButton = findViewById(R.id.btn_cancel_list);

        // Undoes what the delete menu item set up in onOptionsItemSelected: the adapter's select
        // state, the bottom bar and the red icon.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.clearSelect();
                adapter.ShowSelect(false);
                bottomLayout.setVisibility(View.GONE);
                deleteMenuItem.setIcon(getResources().getDrawable(R.drawable.pss_ic_delete));
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteConfirmDialog();
            }
        });
    }

    private void setupRecyclerView() {
        // A span count of 1 makes the grid a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));
        recyclerView.setEmptyView(emptyLayout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.spacing)));
        adapter = new VideoAlbumAdapter(VideoAlbumActivity.this, videoItems);
        adapter.setListenInterface(this);
        recyclerView.setAdapter(adapter);

        // deleteMenuItem may still be null at this point, which is why onCreateOptionsMenu repeats
        // the empty check when the menu is built.
        if (videoItems.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            LauncherActivity.attachAdView((LinearLayout) findViewById(R.id.ll_ads_container_exit), LauncherActivity.exitBannerAd);
            if (deleteMenuItem != null) {
                deleteMenuItem.setEnabled(false);
            }
        } else if (deleteMenuItem != null) {
            deleteMenuItem.setEnabled(true);
        }
    }

    private void loadVideoItems() {
        videoItems = new ArrayList<>();
        String[] projection = new String[]{"_data", "_id", "bucket_display_name", "duration", MediaStore.MediaColumns.TITLE, "datetaken", "_display_name"};
        // The LIKE pattern matches the folder name anywhere in the stored path, not just under one
        // parent; rows come newest datetaken first.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data like '%" + getString(R.string.file_path) + "%'", null, "datetaken DESC");

        // moveToFirst is false for an empty result, leaving videoItems empty.
        if (cursor.moveToFirst()) {
            int durationIndex = cursor.getColumnIndex("duration");
            int dataIndex = cursor.getColumnIndex("_data");
            int titleIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
            do {
                HistoryEntry pathItem = new HistoryEntry();
                // The duration in milliseconds, the full path (_data) and the media title as the
                // file name.
                pathItem.setDuration(cursor.getLong(durationIndex));
                pathItem.setFilePath(cursor.getString(dataIndex));
                pathItem.setFileName(cursor.getString(titleIndex));
                // Media-store rows can point to files already removed from disk; this check keeps
                // those out.
                if (new File(pathItem.getFilePath()).exists()) {
                    videoItems.add(pathItem);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    private void setupPlaceholder() {
    }

    private void showDeleteConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        // The transparent window background leaves only the dialog layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.layout_confirm_delete_video);

        TextView tv = dialog.findViewById(R.id.action_cancel);
        tv.setText(getString(R.string.cancel).toUpperCase());
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView deleteTv = dialog.findViewById(R.id.action_delete);
        deleteTv.setText(getString(R.string.delete).toUpperCase());
        deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection UI is reset below whether or not anything was deleted; after
                // deleteVideos, adapter already refers to the new adapter.
                dialog.dismiss();
                List<HistoryEntry> selectedVideos = adapter.getListSelect();
                if (selectedVideos != null && selectedVideos.size() > 0) {
                    deleteVideos(selectedVideos);
                }
                adapter.clearSelect();
                adapter.ShowSelect(false);
                bottomLayout.setVisibility(View.GONE);
                deleteMenuItem.setIcon(getResources().getDrawable(R.drawable.pss_ic_delete));
            }
        });
        dialog.show();
    }

    private void scanAppVideoFiles() {
        // listFiles returns null when the path is not a readable directory, and the null check
        // then skips the scan.
        File[] listFiles = new File(FileUtils.getFolderExtSDCard(this, Environment.getExternalStorageDirectory().getAbsolutePath()) + "/" + getString(R.string.file_path)).listFiles();
        if (listFiles != null && listFiles.length > 0) {
            // Paths from the media store are collected so the same file is not added twice;
            // contains is a linear search, so the cost grows with both list and folder size.
            List<String> listed = new ArrayList<>();
            for (HistoryEntry item : videoItems) {
                listed.add(item.getFilePath());
            }
            for (File file : listFiles) {
                // Only files ending in .mp4 that the media store did not list are read. Each one
                // is opened for its duration, so a large folder makes this slower.
                if (file.getName().endsWith(".mp4") && !listed.contains(file.getAbsolutePath())) {
                    HistoryEntry pathItem = new HistoryEntry();
                    pathItem.setDuration(readDuration(file).longValue());
                    pathItem.setFilePath(file.getAbsolutePath());
                    pathItem.setFileName(file.getName());
                    // Folder-only files are appended after the date-sorted media-store entries, in
                    // whatever order listFiles returned them.
                    videoItems.add(pathItem);
                }
            }
        }
    }

    @Override
    public void isEmptyVideoFile() {
        // Same empty-state steps as the empty branches in setupRecyclerView and deleteVideos:
        // disable delete, show the empty layout, attach the exit banner.
        if (deleteMenuItem != null) {
            deleteMenuItem.setEnabled(false);
        }
        emptyLayout.setVisibility(View.VISIBLE);
        LauncherActivity.attachAdView((LinearLayout) findViewById(R.id.ll_ads_container_exit), LauncherActivity.exitBannerAd);
    }

    @Override
    public void onBackPressed() {
        // The static flag is set before LauncherActivity starts; super is not called, and the
        // CLEAR_TASK flag removes this activity along with the rest of the task.
        LauncherActivity.exitPending = true;
        Intent i = new Intent(this, LauncherActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            // Sent before super.onCreate; any exception is printed and ignored so the screen still
            // opens.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(FileUtils.getAppDirectory())));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onCreate(savedInstanceState);

        // Only the presence of the extra is recorded, not its value.
        fromVideo = getIntent().hasExtra("EXTRA_FROM_VIDEO");

        // set content view
        setContentView(R.layout.activity_movie_album);

        // hide progress bar
        findViewById(R.id.progress_horizontal).setVisibility(View.GONE);

        // set normal mode on start up
        selectMode = false;

        // init views
        findViews();

        // setup toolbar
        setupToolbar();

        // setup recycler view
        setupRecyclerView();

        // setup place holder
        setupPlaceholder();

        // BANNER AD
        bannerContainer = findViewById(R.id.ll_banner_bottom);
        // banner_common_0 is the first unit; failures then fall back through loadBannerAd's retry
        // chain.
        loadBannerAd(getString(R.string.banner_common_0));
    }

    // START OF CONFIGURING OPTION MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_album, menu);
        // Kept in a field so the setup, delete and callback code can enable or disable it later.
        deleteMenuItem = menu.findItem(R.id.menu_delete);

        // Relies on videoItems having been loaded during onCreate.
        if (videoItems.size() == 0) {
            deleteMenuItem.setEnabled(false);
        }
        return true;
    }
    // END OF CONFIGURING OPTION MENU

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Both onCreateView overrides only delegate to the superclass.
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner is destroyed after super.onDestroy so no more ad callbacks use it.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // selectMode is always true here, so the ternary picks the red icon; the cancel
                // and confirm-delete handlers set the normal icon back.
                selectMode = true;
                item.setIcon(getResources().getDrawable(selectMode ? R.drawable.ic_delete_select_red : R.drawable.pss_ic_delete));
                adapter.ShowSelect(selectMode);
                if (selectMode) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // super is still called for both handled items and for any other item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The banner is resumed here and paused in onStop rather than onPause.
        if (adView != null) {
            adView.resume();
        }

        super.onResume();

        // Reapplied on every resume, not only at creation.
        AppUtils.applyKeepScreenOn(this);
    }

    @Override
    protected void onStop() {
        if (adView != null) {
            adView.pause();
        }
        super.onStop();
    }
}
