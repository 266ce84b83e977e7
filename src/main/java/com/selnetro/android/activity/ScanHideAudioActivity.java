/*
 * Finds audio files on external storage whose path contains "/." or that lie under a folder
 * holding a .nomedia file, and lists them sorted by name. onCreate loads earlier results from
 * Realm, deleting records whose files are gone. A scan, started from the button or the reload
 * menu, wipes Realm and the list. It then runs FileScanner on a new thread, which sends each match
 * as message 1 and finally message 2 to a ScanResultHandler built on the main thread. That handler
 * does every Realm write and list change during a scan. A bottom banner ad loads with two fallback
 * units.
 */
package com.selnetro.android.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.selnetro.android.util.FeatureFlags;
import com.selnetro.android.R;
import com.selnetro.android.model.AudioEntry;
import com.selnetro.android.adapters.AudioHideAdapter;
import com.selnetro.android.model.AudioFileItem;
import com.selnetro.android.util.AdHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class ScanHideAudioActivity extends AppCompatActivity {
    private Toolbar toolbar;
    TextView countText;
    RecyclerView recyclerView;
    /**
     * Rows for the list: filled from Realm in onCreate and by message 1 during a scan, then handed
     * to the adapter by message 2.
     */
    LinkedList<AudioFileItem> audioList;
    /**
     * Null until the first scan ends, so the entries loaded from Realm in onCreate are not shown
     * before that.
     */
    AudioHideAdapter adapter;
    private Handler scanHandler;
    Realm realm;
    /**
     * All stored entries; the onCreate loop depends on this result shrinking when entries are
     * deleted.
     */
    RealmResults<AudioEntry> savedAudioFiles;
    private ArrayList<String> pathList = new ArrayList<>();
    private AdView adView;
    LinearLayout bannerContainer = null;

    /**
     * Runs only when FeatureFlags.isEnabled() is true. Each failure hides the view and tries
     * the next unit: first failure loads banner_common_1, second loads banner_common_2. The third
     * failure resets the count to 0 and stops retrying. A successful load also resets it.
     */
    private void loadBannerAd(String id) {
        if (FeatureFlags.isEnabled()) {
            // The listener reads the adView field, which each call overwrites, so a callback acts
            // on the most recently requested banner.
            adView = AdHelper.loadBanner(ScanHideAudioActivity.this, id,
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (adView != null) adView.setVisibility(View.GONE);
                            if (adRetryCount < 2) {
                                adRetryCount++;
                                if (adRetryCount == 1) {
                                    loadBannerAd(getString(R.string.banner_common_1));
                                } else if (adRetryCount == 2) {
                                    loadBannerAd(getString(R.string.banner_common_2));
                                }
                            } else adRetryCount = 0;
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adRetryCount = 0;
                            if (adView != null) {
                                adView.setVisibility(View.VISIBLE);
                            }
                            // Puts the loaded banner into the bottom container.
                            LauncherActivity.attachAdView(bannerContainer, adView);
                        }
                    });
        }
    }

    /**
     * Failures since the last success, from 0 to 2; loadBannerAd uses it to pick the fallback
     * unit.
     */
    int adRetryCount=0;

    /**
     * Case-sensitive suffix test: "song.mp3" matches, while "SONG.MP3" and "song.mp3.tmp" do not.
     */
    private boolean isAudioFileName(String name) {
        return name.endsWith(".mp3")
                || name.endsWith(".ogg")
                || name.endsWith(".wav")
                || name.endsWith(".flac")
                || name.endsWith(".wma")
                || name.endsWith(".m4a")
                || name.endsWith(".aac");
    }

    /**
     * Linear search used to drop repeats: true only when an entry has exactly this path and its
     * file still exists; null entries are skipped. A scan can report one file more than once, and
     * this keeps a single copy.
     */
    private boolean isInAudioList(String path) {
        if (audioList.size() > 0) {
            for (int i = 0; i < audioList.size(); i++) {
                if (audioList.get(i) != null) {
                    if (new File(audioList.get(i).getFilePath()).exists()) {
                        if (path.equals(audioList.get(i).getFilePath()))
                            return true;
                    }
                }
            }
        }

        return false;
    }

    // Scan files
    class FileScanner implements Runnable {
        /**
         * Three passes, all on the scanning thread: the top of external storage, then a walk of
         * every folder below it, then a walk of each folder found to hold a .nomedia file. A file
         * counts when isAudioFileName accepts it and it is over 512 bytes, and in the first two
         * passes its absolute path must also contain "/.".
         */
        @Override
        public void run() {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            LinkedList<File> dirList =new LinkedList<>();
            LinkedList<File> dirHavenomedia = new LinkedList<>();
            File dir = new File(path);
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isDirectory()) {
                        dirList.add(fileList[i]);
                    } else {
                        // A root-level file such as .tune.mp3 matches because its own name puts
                        // "/." into the path.
                        if (fileList[i].getAbsolutePath().contains("/.") && isAudioFileName(fileList[i].getName()) && fileList[i].length() > 512) {
                            AudioFileItem entry = new AudioFileItem();
                            entry.setFileName(fileList[i].getName());
                            entry.setFilePath(fileList[i].getAbsolutePath());
                            scanHandler.sendMessage(scanHandler.obtainMessage(1, entry));
                        } else {
                            // A .nomedia file in the root marks the root folder itself for the
                            // third pass, at most once.
                            if (fileList[i].getAbsolutePath().endsWith(".nomedia")) {
                                if (dirHavenomedia.size() <= 0) {
                                    dirHavenomedia.add(new File(path));
                                } else {
                                    //scan in dir list contain has .nomedia file
                                    for (int j = 0; j < dirHavenomedia.size(); j++) {
                                        if (dirHavenomedia.get(j).getAbsolutePath().contains(path)) {
                                            break;
                                        } else if (j == dirHavenomedia.size() - 1) {
                                            dirHavenomedia.add(new File(path));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Breadth-first: folders are taken from the front and their subfolders appended to
                // the back, so every folder below the root is visited level by level.
                while (!dirList.isEmpty()) {
                    File file = dirList.removeFirst();
                    // Check is directory
                    if (file.isDirectory()) {
                        // Get list of files in this directory
                        File[] fileList2 = file.listFiles();
                        if (fileList2 != null) {
                            for (int j = 0; j < fileList2.length; j++) {
                                // Check is directory
                                if (fileList2[j].isDirectory()) {
                                    // Add to list
                                    dirList.add(fileList2[j]);
                                } else {
                                    // Example: /storage/emulated/0/.music/a.mp3 of 600 bytes
                                    // qualifies here, while the same file under /music qualifies
                                    // only if the third pass reaches it.
                                    if (fileList2[j].getAbsolutePath().contains("/.") && isAudioFileName(fileList2[j].getName()) && fileList2[j].length() > 512) {
                                        AudioFileItem entry = new AudioFileItem();
                                        entry.setFileName(fileList2[j].getName());
                                        entry.setFilePath(fileList2[j].getAbsolutePath());
                                        scanHandler.sendMessage(scanHandler.obtainMessage(1, entry));
                                    } else {
                                        //scan dir has .nomedia
                                        if (fileList2[j].getAbsolutePath().endsWith(".nomedia")) {
                                            // A .nomedia file marks its parent folder unless a
                                            // listed folder's path plus "/" already contains this
                                            // one's; the trailing "/" stops /sdcard/AB from
                                            // matching /sdcard/A. With /sdcard/A listed,
                                            // /sdcard/A/B is still added, so the third pass walks
                                            // B twice and the handler drops the repeats. A folder
                                            // added at the last index then matches itself on the
                                            // next step and ends the loop.
                                            if (dirHavenomedia.size() <= 0) {
                                                dirHavenomedia.add(file);
                                            } else {
                                                //scan in dir list contain has .nomedia file
                                                for (int k = 0; k < dirHavenomedia.size(); k++) {
                                                    if ((dirHavenomedia.get(k).getAbsolutePath() + "/").contains(file.getAbsolutePath() + "/")) {
                                                        break;
                                                    } else if (k == dirHavenomedia.size() - 1) {
                                                        dirHavenomedia.add(file);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Handles a queued entry that is not a folder when read; a .nomedia entry
                        // marks its parent by stripping "/.nomedia" from the path.
                        if (file.getAbsolutePath().contains("/.") && isAudioFileName(file.getName()) && file.length() > 512) {
                            AudioFileItem entry = new AudioFileItem();
                            entry.setFileName(file.getName());
                            entry.setFilePath(file.getAbsolutePath());
                            scanHandler.sendMessage(scanHandler.obtainMessage(1, entry));
                        } else {
                            if (file.getAbsolutePath().endsWith(".nomedia")) {
                                if (dirHavenomedia.size() <= 0) {
                                    dirHavenomedia.add(new File(file.getAbsolutePath().replace("/.nomedia", "")));
                                } else {
                                    //scan in dir list contain has .nomedia file
                                    for (int k = 0; k < dirHavenomedia.size(); k++) {
                                        if (dirHavenomedia.get(k).getAbsolutePath().contains(file.getAbsolutePath().replace("/.nomedia", ""))) {
                                            break;
                                        } else if (k == dirHavenomedia.size() - 1) {
                                            dirHavenomedia.add(new File(file.getAbsolutePath().replace("/.nomedia", "")));
                                        }
                                    }

                                }

                            }

                        }
                    }
                }
            }
            // Third pass: each marked folder is walked with its subfolders appended to the same
            // queue, and every audio file over 512 bytes is sent with no "/." test.
            while (!dirHavenomedia.isEmpty()) {
                File dirnomedia = dirHavenomedia.removeFirst();
                File[] fileList3 = dirnomedia.listFiles();
                if (dirnomedia.isDirectory()) {
                    if (fileList3 != null) {
                        for (int m = 0; m < fileList3.length; m++) {
                            if (fileList3[m].isDirectory()) {
                                dirHavenomedia.add(fileList3[m]);
                            } else if (isAudioFileName(fileList3[m].getName()) && fileList3[m].length() > 512) {
                                AudioFileItem entry = new AudioFileItem();
                                entry.setFileName(fileList3[m].getName());
                                entry.setFilePath(fileList3[m].getAbsolutePath());
                                scanHandler.sendMessage(scanHandler.obtainMessage(1, entry));
                            }

                        }

                    }
                } else {
                    if (isAudioFileName(dirnomedia.getName()) && dirnomedia.length() > 512) {
                        AudioFileItem entry = new AudioFileItem();
                        entry.setFileName(dirnomedia.getName());
                        entry.setFilePath(dirnomedia.getAbsolutePath());
                        scanHandler.sendMessage(scanHandler.obtainMessage(1, entry));
                    }
                }
            }
            // Sent even when the root could not be listed, so the handler still sorts the list and
            // updates the count.
            scanHandler.sendEmptyMessage(2);
        }
    }

    //handle scan result
    class ScanResultHandler extends Handler {
        /**
         * Runs on the main thread, whose looper this handler took when onCreate built it, so the
         * scan's Realm writes and list changes happen there.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AudioFileItem entryItem = (AudioFileItem) msg.obj;
                    // Each new path gets its own Realm transaction before joining the list;
                    // repeats are ignored.
                    if (!isInAudioList(entryItem.getFilePath())) {
                        realm.beginTransaction();
                        AudioEntry entry = realm.createObject(AudioEntry.class);
                        entry.setmAudioFilePath(entryItem.getFilePath());
                        entry.setmAudioFileName(entryItem.getFileName());
                        realm.commitTransaction();
                        audioList.add(entryItem);
                    }
                    break;
                case 2:
                    // Orders by file name with String.compareTo, which is case-sensitive:
                    // "Zed.mp3" sorts before "alpha.mp3".
                    Collections.sort(audioList, new Comparator<AudioFileItem>() {
                        @Override
                        public int compare(AudioFileItem modelTitleLeft, AudioFileItem modelTitleRigt) {

                            return modelTitleLeft.getFileName().compareTo(modelTitleRigt.getFileName());
                        }
                    });
                    // The first finished scan creates the adapter; later scans hand it the same
                    // list again and refresh it.
                    if (adapter != null) {
                        countText.setText("found " + audioList.size() + " files");
                        adapter.setDataAudio(audioList);
                        adapter.notifyDataSetChanged();
                    } else {
                        countText.setText("found " + audioList.size() + " files");
                        adapter = new AudioHideAdapter(ScanHideAudioActivity.this, audioList);
                        recyclerView.setAdapter(adapter);
                    }

                    Toast.makeText(ScanHideAudioActivity.this, "finish! " + audioList.size(), Toast.LENGTH_SHORT).show();
                    break;

            }
            super.handleMessage(msg);
        }

    }

    // Handles a click on the scan button
    public void onClick(View v) {
        // Starts a scan from scratch: stored entries and the list are emptied first so the scan
        // rebuilds both, and the adapter is told of the empty list before the worker thread
        // begins.
        switch (v.getId()) {
            case R.id.scan_hide_file_audio:
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Deletes every stored AudioEntry.
                        realm.where(AudioEntry.class).findAll().clear();
                    }
                });
                audioList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Thread scanThread = new Thread(new FileScanner());
                scanThread.start();
                // The scan button is hidden and the count and list revealed as soon as the scan
                // begins; the count text changes only when message 2 arrives.
                findViewById(R.id.scan_hide_file_audio).setVisibility(View.INVISIBLE);
                countText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_hide_audio);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        countText = this.findViewById(R.id.count_file);
        audioList = new LinkedList<>();
        realm = Realm.getInstance(this);
        savedAudioFiles = realm.where(AudioEntry.class).findAll();
        recyclerView = findViewById(R.id.rvMusicHideList);
        // Drops stored entries whose files no longer exist. After a deletion, i-- reads index i
        // again, which relies on the results shrinking so the next entry moves into that slot. The
        // delete matches any path containing this one, so it may remove more than one entry.
        for (int i = 0; i < savedAudioFiles.size(); i++) {
            final AudioEntry entry = savedAudioFiles.get(i);
            if (!new File(savedAudioFiles.get(i).getmAudioFilePath()).exists()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.where(AudioEntry.class).contains("mAudioFilePath", entry.getmAudioFilePath()).findAll().clear();
                    }
                });
                i--;
            } else {
                AudioFileItem audioFileItem = new AudioFileItem();
                audioFileItem.setFileName(savedAudioFiles.get(i).getmAudioFileName());
                audioFileItem.setFilePath(savedAudioFiles.get(i).getmAudioFilePath());
                audioList.add(audioFileItem);
            }
        }
        // Counts the entries kept from Realm; the text stays hidden until a scan starts.
        countText.setText("found " + audioList.size() + " files");
        scanHandler = new ScanResultHandler();
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        countText.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        bannerContainer=findViewById(R.id.ll_banner_bottom);
        loadBannerAd(getString(R.string.banner_common_0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView!=null)
            adView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Same steps as the scan button: wipe Realm and the list, then start a new FileScanner
        // thread.
        if (id == R.id.menu_reload) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(AudioEntry.class).findAll().clear();
                }
            });
            audioList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Thread scanThread = new Thread(new FileScanner());
            scanThread.start();
            findViewById(R.id.scan_hide_file_audio).setVisibility(View.INVISIBLE);
            countText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (id == R.id.menu_done || id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


}
