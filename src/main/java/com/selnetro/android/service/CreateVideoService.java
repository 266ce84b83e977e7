/*
 * Builds an MP4 slideshow from the frame paths held in the application object, running ffmpeg
 * asynchronously and reporting progress through a notification and the app's playback listener.
 * onHandleIntent prepares the notification and the ffmpeg instance, then createVideo writes a
 * concat list in which appendVideoEntry gives each frame a duration and adds it to totalDuration.
 * That sum must be complete before mixAudio loops the background track to cover it, and before the
 * encode command trims its output with -t. The ffmpeg callbacks turn time= stamps into progress,
 * and onFinish either registers and announces the file or clears the notification, deleting
 * temporary files on both paths.
 */
package com.selnetro.android.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.PlaybackListener;
import com.selnetro.android.activity.LauncherActivity;
import com.selnetro.android.activity.VideoPlayActivity;
import com.selnetro.android.util.AppUtils;
import com.selnetro.android.util.BitmapUtils;
import com.videolib.libffmpeg.ExecuteBinaryResponseHandler;
import com.videolib.libffmpeg.FFmpeg;
import com.videolib.libffmpeg.FileUtils;
import com.videolib.libffmpeg.Util;
import com.videolib.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateVideoService extends IntentService {
    /**
     * Shared across instances. onProgress checks it on each progress message and, when it is set,
     * ends the run through onFinish, which resets it to false.
     */
    public static boolean cancelled = false;

    MyApplication app;
    /**
     * Matches ffmpeg's progress stamp such as time=00:00:12.50; parseProgress turns the part after
     * '=' into seconds, here 12.5.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    FFmpeg ffmpeg;
    private float fadeDuration = 0f;
    private float frameDuration = 0f;
    private float holdDuration = 0f;
    private float totalDuration;
    /**
     * Percentage from the last message that parseProgress accepted. It is returned unchanged for
     * messages with no time stamp, so the bar does not drop back to zero between stamps.
     */
    int lastProgress = 0;
    /**
     * Written by mixAudio as the looped background track and passed as an encode input only when
     * background audio exists, so it is set before it is read.
     */
    private File audioFile;
    private File audioListFile;

    public CreateVideoService() {
        super(CreateVideoService.class.getName());
    }

    public CreateVideoService(String name) {
        super(name);
    }

    private void createVideo() {
        // Taken at the start of the whole job, so the elapsed time shown in onStart includes
        // writing the list and mixing audio.
        long startMS = System.currentTimeMillis();

        // Frame timings derive from the frames-per-transition count; no ffmpeg rate uses them, the
        // list's durations set the timing. fadeDuration (10 × frameCount / 30 s) is later
        // subtracted in parseProgress.
        frameDuration = app.frameCount / 30f;
        holdDuration = 10f * frameDuration;
        fadeDuration = 10f * frameDuration;

        // appendVideoEntry only appends, so the old list is removed first; otherwise this run's
        // entries would follow the previous run's in one concat input.
        new File(FileUtils.TEMP_DIRECTORY, "video.txt").delete();

        // Only the final path is flagged, so it gets the timeOffset hold like each img00.jpg
        // frame. For three paths the flags are false, false, true.
        for(int i=0;i<app.framePaths.size();i++) {
            if(i+1 == app.framePaths.size()) {
                appendVideoEntry(String.format("file '%s'", app.framePaths.get(i)), true);
            }
            else {
                appendVideoEntry(String.format("file '%s'", app.framePaths.get(i)), false);
            }
        }

        // Runs after the list is complete because its loop count depends on the totalDuration that
        // the list entries have just summed.
        if (app.getBackgroundAudio() != null) {
            mixAudio();
        }

        // The name is resolved before outputName is cleared further down; the callbacks capture
        // this path to delete, register and announce the file.
        final String outputPath = new File(FileUtils.getAppDirectory(),
                getOutputFileName()).getAbsolutePath();

        final File framesFile = new File(FileUtils.TEMP_DIRECTORY, "video.txt");

        String[] command;

        // Without audio, each frame lasts its list duration at 30 fps output. The concat demuxer
        // drops the last entry's duration, so tpad holds the last frame for it.
        if (app.getBackgroundAudio() == null) {
            command = new String[] {
                    "-f", "concat",
                    "-safe", "0",
                    "-i", framesFile.getAbsolutePath(),
                    "-vf", "tpad=stop_mode=clone:stop_duration=" + app.timeOffset,
                    "-r", "30",
                    "-c:v", "libx264",
                    "-preset", "ultrafast",
                    "-pix_fmt", "yuv420p",
                    outputPath
            };
        } else {
            // -1 means no decorative frame. The overlay PNG is rendered once at video size and
            // reused while it exists. A failure here is swallowed and leaves no overlay file for
            // ffmpeg.
            if (app.getFrameResId() != -1) {
                if (!FileUtils.frameFile.exists()) {
                    try {
                        Bitmap original = BitmapFactory.decodeResource(getResources(), app.getFrameResId());

                        // Scaling is skipped when the resource already matches the video size, so
                        // overlay=0:0 covers the whole frame either way.
                        if (original.getWidth() != MyApplication.VIDEO_WIDTH || original.getHeight() != MyApplication.VIDEO_HEIGHT) {
                            original = BitmapUtils.scaleBitmap(original,
                                    MyApplication.VIDEO_WIDTH,
                                    MyApplication.VIDEO_HEIGHT);
                        }

                        // Quality 100 has no effect for PNG, which is lossless. The bitmap is
                        // recycled right after writing to free its pixels before the encode
                        // starts.
                        FileOutputStream out = new FileOutputStream(FileUtils.frameFile);

                        original.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();

                        original.recycle();
                        original = null;
                        System.gc();
                    } catch (Exception ignored) {
                    }
                }

                // Input 0 is the frame list, 1 the overlay PNG and 2 the looped audio; overlay=0:0
                // draws the PNG over the frames from the top-left corner. -t cuts the output at
                // totalDuration because the looped audio usually runs longer than the slides, and
                // -ac 2 makes the audio stereo.
                command = new String[]{
                        "-f", "concat",
                        "-safe", "0",
                        "-i", framesFile.getAbsolutePath(),
                        "-i", FileUtils.frameFile.getAbsolutePath(),
                        "-i", audioFile.getAbsolutePath(),
                        "-filter_complex", "overlay= 0:0",
                        "-strict", "experimental",
                        "-r", "30",
                        "-t", "" + totalDuration,
                        "-c:v", "libx264",
                        "-preset", "ultrafast",
                        "-pix_fmt", "yuv420p",
                        "-ac", "2",
                        outputPath
                };
            } else {
                // Same as the overlay command without the PNG input or the filter: frames are
                // input 0 and audio input 1, trimmed to totalDuration.
                command = new String[]{
                        "-f", "concat",
                        "-safe", "0",
                        "-i", framesFile.getAbsolutePath(),
                        "-i", audioFile.getAbsolutePath(),
                        "-strict", "experimental",
                        "-r", "30",
                        "-t", "" + totalDuration,
                        "-c:v", "libx264",
                        "-preset", "ultrafast",
                        "-pix_fmt", "yuv420p",
                        "-ac", "2",
                        outputPath
                };
            }
        }

        System.gc();

        // Cleared after getOutputFileName has used it, so a later run falls back to the default or
        // timestamp name unless outputName is set again.
        app.outputName = "";

        try {
            // The command runs asynchronously and reports through these callbacks. If a command is
            // already running, the exception is only printed and none of these callbacks runs.
            ffmpeg.execute(command,  new ExecuteBinaryResponseHandler() {
                // Set by onFailure and read in onFinish to choose between publishing the file and
                // cleanup alone.
                boolean failed = false;

                @Override
                public void onFailure(String message) {
                    Log.i("jdoe_ffmpeg" + "onFailure", message);
                    failed = true;

                    // Listener calls go to the main thread. The output file is deleted only inside
                    // the listener check, so with no listener registered the file stays.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackListener listener = app.getListener();
                            if (listener != null) {
                                listener.onVideoFailed();

                                FileUtils.deleteFile(outputPath);
                            }
                        }
                    });
                }

                // Success needs no work here: onFinish sees failed as false and publishes the
                // file.
                @Override
                public void onSuccess(String message) {
                }

                @Override
                public void onStart() {
                    // setProgress(0, 0, false) removes the bar while the text shows the elapsed
                    // time since startMS.
                    notificationBuilder.setContentText(getString(R.string.title_video_create) + " : " + FileUtils.getDuration(System.currentTimeMillis() - startMS))
                            .setProgress(0, 0, false);
                    if (!AppUtils.isIconHidden()) {
                        // Progress and the finished notification share id 1001, so each notify
                        // replaces the previous one instead of stacking.
                        notificationManager.notify(1001, notificationBuilder.build());
                    }
                }

                @Override
                public void onFinish() {
                    // onFinish is also called directly from onProgress on cancel, while ffmpeg is
                    // still encoding; this kill is what stops that encode.
                    if (ffmpeg.isFFmpegCommandRunning()) {
                        ffmpeg.killRunningProcesses();
                    }

                    // Only an uncancelled run that succeeded is registered with MediaStore and
                    // scanned. The stored duration is in milliseconds, e.g. 50 s becomes 50000.
                    if(!cancelled && !failed)
                    {
                        try {
                            // Read after ffmpeg has finished writing, so the size matches the
                            // final file.
                            long size = new File(outputPath).length();
                            String artist = getResources().getText(R.string.artist_name).toString();
                            ContentValues content = new ContentValues();
                            content.put(MediaStore.Images.ImageColumns.DATA, outputPath);
                            content.put(MediaStore.Images.ImageColumns.SIZE, size);
                            content.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/mp4");
                            content.put(MediaStore.Video.VideoColumns.ARTIST, artist);
                            content.put(MediaStore.Audio.Media.DURATION, totalDuration * 1000);
                            // The content URI is chosen from the output path by the MediaStore
                            // helper rather than fixed.
                            Uri videoUri =  MediaStore.Audio.Media.getContentUriForPath(outputPath);
                            ContentResolver mContentResolver = getContentResolver();
                            mContentResolver.insert(videoUri, content);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Asks the media scanner to index the new file so it shows up in media
                            // apps.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath))));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        app.resetState();

                        final String path = outputPath;
                        showFinishedNotification(outputPath);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Stored even when no listener is registered, so the path stays
                                // available to LauncherActivity.
                                LauncherActivity.pendingVideoPath = path;

                                PlaybackListener listener = app.getListener();
                                if (listener != null) {
                                    // The listener first gets 100%, then the finished path.
                                    listener.onVideoProgress(100);
                                    listener.onVideoSaved(path);
                                }
                            }
                        });
                    }
                    else{
                        // A cancelled or failed run leaves no result notification behind.
                        // Removing id 1001 also drops the progress bar.
                        if (notificationManager != null)
                            notificationManager.cancel(1001);
                    }

                    // The temporary mp3 is removed here and checked again below after
                    // outputNameAudio is cleared.
                    File audio = new File(FileUtils.TEMP_IMG_DIRECTORY, "temp1.mp3");
                    if (audio.exists()){
                        audio.delete();
                    }

                    // Runs on both paths, so temp files and status are cleared whether the encode
                    // succeeded, failed or was cancelled.
                    MyApplication.getInstance().outputNameAudio = "";
                    audio = new File(FileUtils.TEMP_IMG_DIRECTORY, "temp1.mp3");
                    if (audio.exists()){
                        audio.delete();
                    }
                    FileUtils.deleteTempDir();
                    app.statusCode = -1;
                    // Reset here so a cancel request applies only to the run that was active.
                    cancelled = false;

                    stopSelf();
                }

                @Override
                public void onProgress(String message) {
                    // parseProgress gives a percent of the slide time, scaled into 25–100: 40%
                    // maps to 40 × 0.75 + 25 = 55, and 100% maps to 100. The offset means the bar
                    // starts at 25 once encoding reports time.
                    int progress = (int) (parseProgress(message) * 75.0F / 100.0F) + 25;
                    if (cancelled) {
                        // onFinish kills ffmpeg and, since cancelled is true, takes the cleanup
                        // branch without publishing anything.
                        onFinish();
                        return;
                    }

                    notificationBuilder.setProgress(100, progress, false);

                    if(!AppUtils.isIconHidden()) {
                        notificationManager.notify(1001, notificationBuilder.build());
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    private void postProgress(float time) {
        // Unlike parseProgress, the fade time is not subtracted here: time 15 s of a 60 s total
        // gives 25% to the listener.
        final double percent = (time * 100.0) / totalDuration;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PlaybackListener listener = app.getListener();
                if (listener != null) {
                    listener.onVideoProgress((float) percent);
                }
            }
        });
    }

    /**
     * Static helper that creates the temp directory and list file on demand and appends one concat
     * line; mixAudio deletes the list first, so each run starts empty.
     */
    public static void appendToAudioList(String value) {
        if (!FileUtils.TEMP_DIRECTORY.exists()) {
            FileUtils.TEMP_DIRECTORY.mkdirs();
        }

        File file = new File(FileUtils.TEMP_DIRECTORY, "audio.txt");
        if (!file.exists()) {
            try {
                // Create new file
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            Log.e("jdoe_"+"joinAudio",value);
            // BufferedWriter for performance, true to set append to file flag
            BufferedWriter buffWriter = new BufferedWriter(new FileWriter(file, true));
            buffWriter.append(value);
            buffWriter.newLine();
            buffWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Concatenates copies of the background track into audio.mp3, long enough to cover the slides,
     * using a blocking ffmpeg process rather than the async FFmpeg wrapper.
     */
    private void mixAudio() {
        audioListFile = new File(FileUtils.TEMP_DIRECTORY, "audio.txt");
        audioFile = new File(FileUtils.getAppDirectory(), "audio.mp3");
        audioFile.delete();
        audioListFile.delete();

        // add audio as background audio
        int index = 0;
        // The do-while always writes one entry, then keeps adding while the copies before the
        // latest one fall short of the slides. For a 50 s video and a 20 s track: index 1 checks
        // 50000 > 0, index 2 checks 50000 > 20000, index 3 checks 50000 > 40000, and index 4 fails
        // 50000 > 60000, giving four copies (80 s). A track duration of zero stops after one copy.
        do {
            appendToAudioList(String.format("file '%s'", app.getBackgroundAudio().getFilePath()));
            index++;
        }
        while ((totalDuration * 1000 > (app.getBackgroundAudio().getDurationMs() * (index - 1))) && (app.getBackgroundAudio().getDurationMs() != 0));

        Process process = null;
        try {
            // -c copy joins the entries without re-encoding; every entry points at the same source
            // file, so the formats match.
            String[] command = new String[]{FileUtils.getFFmpeg(this),
                    "-f", "concat",
                    "-safe", "0",
                    "-i", audioListFile.getAbsolutePath(),
                    "-c", "copy",
                    "-preset", "ultrafast",
                    "-ac", "2",
                    audioFile.getAbsolutePath()

            };

            process = Runtime.getRuntime().exec(command);
            // stderr is drained until the process ends, so the child cannot block on a full pipe;
            // the lines themselves are discarded.
            while(!Util.isProcessCompleted(process))
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                String line = "";
                while ((line = reader.readLine()) != null) {

                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // destroyProcess is called on success and on IOException alike, before createVideo
            // goes on to build the encode command.
            Util.destroyProcess(process);
        }
    }

    @SuppressLint("WrongConstant")
    private void showFinishedNotification(String message) {
        // Nothing is posted when the icon is hidden, matching the progress notifications, which
        // are also skipped then.
        if (AppUtils.isIconHidden()) return;

        Intent intent = new Intent(this, VideoPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The message is the output path, passed to VideoPlayActivity as EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap
        // opens the newest video rather than a stale extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        final Resources res = this.getResources();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getString(R.string.title_video_create));

        Notification notification;

        notification = builder.build();
        // DEFAULT_ALL adds the default sound, vibration and lights; using id 1001 replaces the
        // progress notification.
        notification.defaults |= Notification.DEFAULT_ALL;
        notificationManager.notify(1001, notification);
    }

    private int parseProgress(String result) {
        // Compiled on each call from timePattern.
        final Pattern pattern = Pattern.compile(timePattern);
        Matcher matcher = pattern.matcher(result);

        // Messages are parsed when they contain time=, or whenever video.txt no longer exists; in
        // the latter case a message without a match sets both the result and lastProgress to 0.
        if ((!TextUtils.isEmpty(result) && result.contains("time=")) || !new File(FileUtils.TEMP_DIRECTORY, "video.txt").exists()) {
            float time = 0;
            String duration;
            String[] hourMinSec;
            float sec;
            int progress = 0;

            // Every stamp in the message is parsed and posted to the listener; the last one sets
            // the returned value.
            while(matcher.find()) {
                duration = matcher.group();
                duration = duration.substring(duration.lastIndexOf('=') + 1);
                hourMinSec = duration.split(":");
                sec = (Float.valueOf(hourMinSec[0])) * 60 * 60 + (Float.valueOf(hourMinSec[1])) * 60 + Float.valueOf(hourMinSec[2]);

                //eg:sec = 62.04 sec
                time = sec;
                // The fade time is subtracted from the total: with a total of 60 s, a fade of 2 s
                // and a time of 29 s, this gives 29 × 100 / 58 = 50.
                progress = (int) ((time * 100) / (totalDuration - fadeDuration));
                postProgress(time);
            }

            lastProgress = progress;
            return progress;
        } else {
            return lastProgress;
        }
    }

    private String getOutputFileName() {
        String res;

        // With no chosen name, the default name gets a counter until it is free: if Clip.mp4
        // exists, Clip1.mp4 and then Clip2.mp4 are tried. An empty or null default name falls back
        // to a timestamp name. A chosen outputName is used as it is, with no existence check.
        if (app.outputName.equals("")) {
            String fileName = AppUtils.getDefaultFileName(app.getBaseContext());

            if (fileName != null && !fileName.equals("")) {
                res = fileName + ".mp4";

                if (new File(FileUtils.getAppDirectory(), res).exists()) {
                    int counter = 0;

                    do {
                        counter++;
                        res = fileName + counter + ".mp4";
                    } while (new File(FileUtils.getAppDirectory(), res).exists());
                }
            } else {
                res = AppUtils.getTimestampName() + ".mp4";
            }
        } else {
            res = app.outputName + ".mp4";
        }

        return res;
    }

    /**
     * Each call writes a file line and a duration line for the concat demuxer and adds that
     * duration to totalDuration, so the list and the -t value stay in step. For example, with
     * timeOffset 2 and stepSize 0.1, entries img00.jpg, img01.jpg and a last img02.jpg add 2 + 0.1
     * + 2 = 4.1 s.
     */
    public void appendVideoEntry(String value, boolean isLast) {
        if (!FileUtils.TEMP_DIRECTORY.exists()) {
            FileUtils.TEMP_DIRECTORY.mkdirs();
        }

        File file = new File(FileUtils.TEMP_DIRECTORY, "video.txt");
        if (!file.exists()) {
            try {
                // Create new file
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // BufferedWriter for performance, true to set append to file flag
            BufferedWriter buffWriter = new BufferedWriter(new FileWriter(file, true));
            buffWriter.append(value);
            buffWriter.newLine();
            // img00.jpg is the first frame of each transition, so it and the final frame hold for
            // timeOffset. Every in-between frame lasts stepSize.
            if (value.contains("img00.jpg")) {
                buffWriter.append("duration " + app.timeOffset);
                totalDuration += app.timeOffset;
            } else {
                if (isLast) {
                    buffWriter.append("duration " + app.timeOffset);
                    totalDuration += app.timeOffset;
                } else {
                    buffWriter.append("duration " + app.stepSize);
                    totalDuration += app.stepSize;
                }
            }
            buffWriter.newLine();
            buffWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fields are set up in the order createVideo needs: app for the frame data, then the
        // notification manager and builder, then the ffmpeg instance.
        app = MyApplication.getInstance();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        // Ongoing keeps the progress notification from being swiped away while ffmpeg runs.
        notificationBuilder.setContentTitle(getString(R.string.title_create_video))
                .setContentText(getString(R.string.making_in_progress))
                .setAutoCancel(true)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon);

        ffmpeg = FFmpeg.getInstance(this);

        createVideo();
    }
}
