/*
 * Renders transition frames between each pair of neighbouring selected images, saves them as JPEGs
 * and appends each path to app.framePaths, the list that CreateVideoService turns into its concat
 * input. onHandleIntent takes the selection, clears the failure path and sets the static running
 * flag before createImages walks the pairs. Each pair gets a theme effect chosen in rotation, and
 * the later image's bitmap is carried over as the next pair's first image. Decode and write
 * failures set app.statusCode and are broadcast as ACTION_CREATE_NEW_THEME_IMAGES with an isNull
 * code; progress goes to the app's listener on the main thread.
 */
package com.selnetro.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.selnetro.android.MyApplication;
import com.selnetro.android.PlaybackListener;
import com.selnetro.android.R;
import com.selnetro.android.model.ImageItem;
import com.selnetro.android.mask.ThemeMasks;
import com.selnetro.android.util.BitmapUtils;
import com.videolib.libffmpeg.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImageCreatorService extends IntentService {
    /**
     * Source path of the image that failed to decode; cleared to an empty string at the start of
     * each run.
     */
    private static String failedImagePath;
    /**
     * Static flag checked by isRunning in the pair loop and after each rendered frame;
     * setRunning(false) from any caller ends the run at the next check, and createImages clears it
     * when it finishes.
     */
    private static boolean running = false;

    private MyApplication app;
    private ArrayList<ImageItem> imageItems;
    /**
     * Image count at the start of the run, used only as reportProgress's denominator.
     */
    private int itemCount;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public ImageCreatorService() {
        super(ImageCreatorService.class.getName());
    }

    public ImageCreatorService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate so it is ready before onHandleIntent reads the selection.
        app = MyApplication.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("Preparing Video")
                .setContentText("Making in progress")
                .setSmallIcon(R.drawable.icon);

        // The list reference is taken before resetImages runs; decodeItemBitmap and the error
        // reports read app.getSelectedImages() again instead of this field.
        imageItems = app.getSelectedImages();
        app.resetImages();
        setFailedImagePath("");
        // Set before createImages because its loops stop as soon as isRunning is false.
        setRunning(true);

        createImages();
    }

    public static void setFailedImagePath(String value) {
        failedImagePath = value;
    }

    public static void setRunning(boolean value) {
        running = value;
    }

    public static boolean isRunning() {
        return running;
    }

    public static String getFailedImagePath() {
        return failedImagePath;
    }

    private void createImages() {
        // n selected images give n − 1 transitions, so fewer than two images write no frames and
        // go straight to cleanup.
        itemCount = imageItems.size();

        long startTimeStamp = System.currentTimeMillis();

        Bitmap bitmap0 = null;
        for (int i = 0; i < imageItems.size() - 1 && !app.stopRequested && isRunning(); i++) {
            // Each transition gets its own directory, keyed by the theme, the run's start time and
            // the pair index i.
            File dir = FileUtils.getImageDirectory(app.currentTheme.toString() + "." + startTimeStamp, i);

            Bitmap bitmap1;

            // Only the first pair decodes its left image; later pairs reuse the previous right
            // image unless it is null or recycled.
            if (i == 0) {
                try {
                    bitmap0 = decodeItemBitmap(i);
                }
                catch (Exception ex)
                {
                    // Decode failures report isNull 1 with the source path, set statusCode 1234 and
                    // end the run. The same path is kept in failedImagePath.
                    ex.printStackTrace();
                    ImageCreatorService.setFailedImagePath(app.getSelectedImages().get(i).getOriginalPath());
                    app.statusCode =1234;
                    Intent intentAlbum = new Intent();
                    intentAlbum.setAction("ACTION_CREATE_NEW_THEME_IMAGES");
                    intentAlbum.putExtra("isNull",1);
                    intentAlbum.putExtra("filePathError",app.getSelectedImages().get(i).getOriginalPath());
                    sendBroadcast(intentAlbum);
                    setRunning(false);
                    break;
                }
            }
            else if(bitmap0 == null || bitmap0.isRecycled()){
                try {
                    bitmap0 = decodeItemBitmap(i);
                } catch (Exception ex) {
                    app.statusCode =1234;
                    ImageCreatorService.setFailedImagePath(app.getSelectedImages().get(i).getOriginalPath());
                    Intent intentAlbum = new Intent();
                    intentAlbum.setAction("ACTION_CREATE_NEW_THEME_IMAGES");
                    intentAlbum.putExtra("isNull",1);
                    intentAlbum.putExtra("filePathError",app.getSelectedImages().get(i).getOriginalPath());
                    sendBroadcast(intentAlbum);
                    setRunning(false);
                    break;
                }
            }

            try {
                // The right image decoded here becomes bitmap0 of the next pair; a failure reports
                // the path of image i + 1.
                bitmap1 = decodeItemBitmap(i + 1);
            } catch (Exception ex) {
                app.statusCode =1234;
                ImageCreatorService.setFailedImagePath(app.getSelectedImages().get(i+1).getOriginalPath());
                Intent intentAlbum = new Intent();
                intentAlbum.setAction("ACTION_CREATE_NEW_THEME_IMAGES");
                intentAlbum.putExtra("isNull",1);
                intentAlbum.putExtra("filePathError",app.getSelectedImages().get(i+1).getOriginalPath());
                sendBroadcast(intentAlbum);
                setRunning(false);
                break;
            }
            ThemeMasks.prepare();
            // Effects are used in rotation: with 3 effects, pair 3 uses effect 0 again.
            ThemeMasks.ThemeEffect themeEffect = app.currentTheme.getEffects().get(i % app.currentTheme.getEffects().size());
            themeEffect.setup(bitmap0, bitmap1);
            boolean isBreak = false;
            // Holds the frame whose write was already retried, so each frame gets at most one
            // retry.
            int retriedFrame = -1;
            for (int frame = 0; frame < ThemeMasks.frameCount && !app.stopRequested; frame++) {
                Bitmap bitmap = themeEffect.render(bitmap0, bitmap1, frame);

                if (app.stopRequested || !isRunning()) break;

                // %02d pads to two digits, so frame 7 gives img07.jpg; frame 0's img00.jpg is the
                // name appendVideoEntry looks for to hold timeOffset.
                File imageFile = new File(dir, String.format("img%02d.jpg", frame));
                try {
                    // FileOutputStream truncates an existing file, so createNewFile only matters
                    // when the file is missing.
                    if (!imageFile.exists()) {
                        imageFile.createNewFile();
                    }

                    OutputStream out = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                }
                catch (Exception ex) {
                    // After a failed write, the code checks whether the app directory exists and
                    // then free space. At 20 MB or less it reports isNull 2; a missing directory,
                    // or a frame whose write fails again, reports isNull 3.
                    if (new File(FileUtils.getAppDirectory().getAbsolutePath()).exists() && retriedFrame != frame)
                    {
                        if (getFreeSpaceMb(FileUtils.getAppDirectory().getAbsolutePath()) <= 20)
                        {
                            app.statusCode =3;
                            Intent intentAlbum = new Intent();
                            intentAlbum.setAction("ACTION_CREATE_NEW_THEME_IMAGES");
                            intentAlbum.putExtra("isNull",2);
                            sendBroadcast(intentAlbum);
                            isBreak = true;
                            break;
                        }
                    }
                    else {
                        app.statusCode =3;
                        Intent intentAlbum = new Intent();
                        intentAlbum.setAction("ACTION_CREATE_NEW_THEME_IMAGES");
                        intentAlbum.putExtra("isNull",3);
                        intentAlbum.putExtra("filePathError","TEST");
                        sendBroadcast(intentAlbum);
                        isBreak = true;
                        break;
                    }
                    // enough free space left: render and write the same frame again, once
                    retriedFrame = frame;
                    // Decremented so the loop's frame++ lands on the same frame and the retry
                    // renders it again.
                    frame--;
                    continue;
                }

                if (app.stopRequested) {
                    break;
                }
                else{
                    // An empty JPEG raises statusCode. An empty img20 or img21 sets it straight to
                    // 3. While it stays below 3 the frame is still kept; at 3 the whole run ends.
                    if(imageFile.length() == 0){
                        if(imageFile.getAbsolutePath().contains("img21.jpg") ||
                                imageFile.getAbsolutePath().contains("img20.jpg")){
                            app.statusCode = 3;
                        }
                        else {
                            app.statusCode ++;
                        }
                        Intent intentAlbum = new Intent();
                        intentAlbum.setAction("ACTION_CREATE_NEW_THEME_IMAGES");
                        intentAlbum.putExtra("isNull",2);
                        sendBroadcast(intentAlbum);

                        if(app.statusCode < 3) {
                            app.framePaths.add(imageFile.getAbsolutePath());
                            reportProgress();
                        }
                        else{
                            isBreak = true;
                            break;
                        }
                    }
                    else{
                        app.framePaths.add(imageFile.getAbsolutePath());
                        reportProgress();
                    }
                }
            }

            // A write failure or a third empty frame ends all remaining transitions, not just the
            // current one.
            if(isBreak) break;

            // Carried over so the next pair starts from this image without decoding it again.
            bitmap0 = bitmap1;
        }
        // Runs on the service's worker thread after the loop ends, whatever the reason it ended.
        Glide.get(this).clearDiskCache();
        setRunning(false);
        stopSelf();
    }

    private void reportProgress() {
        // Assumes 30 frames per transition: 4 images give 3 × 30 = 90 expected frames, so 45 saved
        // paths report 50%.
        final float progress = (app.framePaths.size() * 100f) / ((itemCount - 1) * 30);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PlaybackListener listener = app.getListener();
                if (listener != null) {
                    listener.onFramesProgress(progress);
                }
            }
        });
    }

    /**
     * Uses the cached copy when it has a path, exists and is at least 10 bytes. Otherwise the
     * source is decoded, resized and combined to video size. Decode exceptions reach the caller,
     * which reports them.
     */
    private Bitmap decodeItemBitmap(int position) {
        Bitmap result;
        File copy = new File(app.getSelectedImages().get(position).getCachePath());

        // The cached copy is used only if its path is non-empty, the file exists and it is at
        // least 10 bytes long; anything shorter counts as unusable.
        if (app.getSelectedImages().get(position).getCachePath().equals("")||
                !copy.exists() || copy.length()<10)
        {
            Bitmap crop = BitmapUtils.decodeBitmap(app.getSelectedImages().get(position).getOriginalPath());
            Bitmap crop2 = BitmapUtils.scaleBitmap(crop, MyApplication.VIDEO_WIDTH,
                    MyApplication.VIDEO_HEIGHT);

            // The original and its scaled copy are merged at video size; both inputs are recycled
            // afterwards, leaving only the result.
            result = BitmapUtils.combineBitmaps(crop, crop2,
                    MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT);
            if (crop2 != null && !crop2.isRecycled()) {
                crop2.recycle();
            }

            crop.recycle();
            crop = null;
            crop2 = null;
            System.gc();
        }
        else {
            // BitmapFactory.decodeFile returns null instead of throwing when it cannot decode, so
            // an unreadable cache file yields null here.
            result = BitmapFactory.decodeFile(copy.getAbsolutePath());
        }

        return result;
    }

    public Long getFreeSpaceMb(String myPath)
    {
        StatFs stat;
        // From API 18 the long getters are used; older releases cast the int values to long before
        // multiplying, so the byte count cannot overflow. For example, 4096-byte blocks × 5120
        // free blocks = 20971520 bytes = 20 MB, which the write check treats as full.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stat = new StatFs(myPath);
            long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            return bytesAvailable / 1048576;
        }
        else{
            stat = new StatFs(myPath);
            long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
            return bytesAvailable / (1048576);
        }
    }
}
