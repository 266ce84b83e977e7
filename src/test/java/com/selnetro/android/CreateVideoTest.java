/*
 * Drives the whole make-a-video flow in Robolectric, using the real ffmpeg and ffprobe programs on
 * the host path. Test photos and songs are generated with ffmpeg, pushed through the selection,
 * arrange and preview screens, rendered into frames by queued ImageCreatorService runs, and
 * encoded after Save. The helpers rely on one order: the shared selection in MyApplication is
 * filled first, renderFrames fills app.framePaths, save opens ProgressActivity, and encode runs
 * the queued encoder and waits on LauncherActivity.pendingVideoPath. Tests then check the output's
 * duration, frame rate and pixels, the notification and the album list, and the failure, cancel,
 * read-error and arranging paths.
 */
package com.selnetro.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnetro.android.activity.ImageEditActivity;
import com.selnetro.android.activity.ImageSelectionActivity;
import com.selnetro.android.activity.LauncherActivity;
import com.selnetro.android.activity.PreviewActivity;
import com.selnetro.android.activity.ProgressActivity;
import com.selnetro.android.activity.VideoAlbumActivity;
import com.selnetro.android.activity.VideoPlayActivity;
import com.selnetro.android.host.DeviceHost;
import com.selnetro.android.model.ImageItem;
import com.selnetro.android.model.MediaItem;
import com.selnetro.android.service.ImageCreatorService;
import com.videolib.libffmpeg.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics and a fixed 360x640 dp screen let real images be drawn and give the lists a size
 * to lay rows out in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CreateVideoTest {
    private Application context;
    private MyApplication app;

    @Before
    public void setUp() {
        // DeviceHost is installed before the application is read. pendingVideoPath is static and
        // outlives each test, so it is reset here; encode waits for it to change from this value.
        DeviceHost.install();
        context = RuntimeEnvironment.getApplication();
        app = MyApplication.getInstance();
        app.prepareStorage();
        LauncherActivity.pendingVideoPath = "";
    }

    /**
     * Builds the command as ffmpeg, -loglevel, error, then the given arguments, then the output
     * path. For photo's six arguments the array has 10 slots and the output lands at index 9. The
     * parent folder is made first, inheritIO sends ffmpeg's errors to the test log, and a non-zero
     * exit fails the test.
     */
    static File ffmpeg(File out, String... input) throws Exception {
        String[] cmd = new String[input.length + 4];
        cmd[0] = "ffmpeg";
        cmd[1] = "-loglevel";
        cmd[2] = "error";
        System.arraycopy(input, 0, cmd, 3, input.length);
        cmd[cmd.length - 1] = out.getAbsolutePath();
        out.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    /**
     * Writes one 64x48 frame of a solid colour from ffmpeg's lavfi colour source into the cache
     * folder as name.jpg, so each photo is easy to tell apart in the encoded video's pixels.
     */
    private File photo(String name, String colour) throws Exception {
        return ffmpeg(new File(context.getCacheDir(), name + ".jpg"),
                "-f", "lavfi", "-i", "color=c=" + colour + ":s=64x48", "-frames:v", "1");
    }

    /**
     * Advances the main looper's fake clock by ms and runs every task that falls due by then; the
     * waits give posted work and delayed status checks time to run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The parent must be a RecyclerView whose row at position is already bound; otherwise
     * findViewHolderForAdapterPosition returns null and the lookup throws.
     */
    private static View child(ViewGroup parent, int position, int id) {
        RecyclerView list = (RecyclerView) parent;
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Runs each render that the app started. */
    private void renderFrames() {
        // Loops until runNextService returns null, and fails if anything other than an
        // ImageCreatorService was queued.
        for (Service render; (render = DeviceHost.runNextService()) != null; ) {
            assertTrue(render instanceof ImageCreatorService);
        }
    }

    /** Two photos chosen and the preview open. */
    private PreviewActivity previewOfTwoPhotos() throws Exception {
        // The selection lives in the shared MyApplication, so both adds must come before the
        // activity is built for it to show both photos.
        app.addSelectedImage(new ImageItem(photo("one", "yellow").getAbsolutePath()));
        app.addSelectedImage(new ImageItem(photo("two", "purple").getAbsolutePath()));
        // setup runs create, start, resume and visible; the idle then runs work posted during
        // them.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        idle(100);
        return preview;
    }

    /** Save on the preview, then ProgressActivity starts the encode once the render is done. */
    private ProgressActivity save(PreviewActivity preview) {
        preview.findViewById(R.id.btnSave).performClick();
        // The click starts ProgressActivity, which DeviceHost.nextActivity hands back built.
        // idle(600) gives it time to see the finished render and queue the encoder that encode
        // runs.
        ProgressActivity progress = (ProgressActivity) DeviceHost.nextActivity();
        idle(600);
        return progress;
    }

    private File encode() {
        // The encoder must already be queued. waitFor then polls for up to 120 s of real time for
        // the path it publishes.
        assertTrue(DeviceHost.runNextService() != null);
        DeviceHost.waitFor(() -> !LauncherActivity.pendingVideoPath.equals(""), 120000);
        // The finished encode opens VideoPlayActivity with the video path as EXTRA_TEXT; both must
        // match the published path.
        Intent player = shadowOf(context).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(LauncherActivity.pendingVideoPath, player.getStringExtra(Intent.EXTRA_TEXT));
        return new File(LauncherActivity.pendingVideoPath);
    }

    @Test
    public void picksArrangesPreviewsAndSavesAVideoWithMusicAndFrame() throws Exception {
        ImageSelectionActivity selection = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        selection.findViewById(R.id.btnAddPhotos).performClick();
        // Add Photos must ask for ACTION_GET_CONTENT with a result. The next line reads the same
        // start off the application's plain list, so encode's later getNextStartedActivity finds
        // the player and not the picker.
        Intent picker = shadowOf(selection).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(context).getNextStartedActivity();
        // The three photos come back as one ClipData: the first item makes the clip and two more
        // are added, so the order is red, green, blue.
        ClipData picked = ClipData.newRawUri("photos",
                DeviceHost.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("red", "red")));
        picked.addItem(new ClipData.Item(DeviceHost.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("green", "green"))));
        picked.addItem(new ClipData.Item(DeviceHost.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("blue", "blue"))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(selection).receiveResult(picker, Activity.RESULT_OK, result);
        idle(100);
        ViewGroup shown = selection.findViewById(R.id.rvSelected);
        assertEquals(3, shown.getChildCount());
        // Rows show 1-based numbers, so the third row reads 3, and the shared selection keeps the
        // picked order.
        assertEquals("3", ((TextView) child(shown, 2, R.id.pos)).getText().toString());
        assertTrue(app.getSelectedImages().get(2).getOriginalPath().endsWith("blue.jpg"));

        // Done moves the three photos to the arrange screen, whose Next button opens the preview.
        shadowOf(selection).clickMenuItem(R.id.menu_done);
        ImageEditActivity arrange = (ImageEditActivity) DeviceHost.nextActivity();
        idle(100);
        assertEquals(3, ((RecyclerView) arrange.findViewById(R.id.rvImages)).getAdapter().getItemCount());
        arrange.findViewById(R.id.btnNext).performClick();
        PreviewActivity preview = (PreviewActivity) DeviceHost.nextActivity();
        idle(100);

        // 1.5 s a photo, the second effect, a purple frame, and a song.
        child(preview.findViewById(R.id.rvDuration), 1, R.id.item_duration).performClick();
        // Duration row 1 is the 1.5 s choice, and the app stores it as the time per photo.
        assertEquals(1.5f, app.getSecondsPerImage(), 0f);
        ViewGroup effects = ((ViewPager) preview.findViewById(R.id.vpEffects));
        // The second effect on page 0 selects the SLIDE theme; the enum's name is compared.
        effects.getChildAt(0).findViewById(R.id.clickableView2).performClick();
        assertEquals("SLIDE", app.currentTheme.name());
        ViewGroup frames = ((ViewPager) preview.findViewById(R.id.vpFrames));
        // The third frame on page 0 picks drawable fr25.
        frames.getChildAt(0).findViewById(R.id.clickableView3).performClick();
        assertEquals(R.drawable.fr25, app.getFrameResId());
        MediaItem song = new MediaItem();
        // A 2 s, 440 Hz sine tone encoded to MP3 serves as the song.
        song.setFilePath(ffmpeg(new File(context.getCacheDir(), "song.mp3"),
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "libmp3lame").getAbsolutePath());
        app.setSelectedMusic(song);
        idle(300);
        renderFrames();
        // The expected count is 22 frames for each pair of neighbouring photos: two pairs here and
        // one in the two-photo test.
        assertEquals(2 * 22, app.framePaths.size());

        save(preview);
        File video = encode();
        assertTrue(video.getParentFile().equals(FileUtils.getAppDirectory()));
        // Each photo holds timeOffset then 21 steps; the last frame holds timeOffset again.
        double seconds = 2 * (app.timeOffset + 21 * app.stepSize) - app.stepSize + app.timeOffset;
        // For 44 frames this works out to 3 * timeOffset + 41 * stepSize, which is three held
        // frames plus 41 stepped ones. The 120 ms tolerance is under four frames at the 30/1 rate
        // checked next.
        assertEquals(seconds * 1000, DeviceHost.durationMs(video), 120);
        // ffprobe prints the first video stream's frame rate as a fraction, so a 30 fps encode
        // reads 30/1.
        Process rate = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=r_frame_rate", "-of", "csv=p=0", video.getPath()).start();
        assertEquals("30/1", new String(rate.getInputStream().readAllBytes()).trim());
        // The frame lies over the red first photo at the top left.
        Process corner = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", video.getPath(), "-frames:v", "1",
                "-vf", "crop=4:4:0:0,scale=1:1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        // The crop and scale average the top-left 4x4 block into one rgb24 pixel, which is three
        // bytes in red, green, blue order.
        byte[] rgb = corner.getInputStream().readAllBytes();
        // The red photo has almost no blue, so a blue byte above 150 means the purple frame's
        // pixels fill that corner, not the photo's.
        assertTrue((rgb[2] & 0xFF) > 150);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A finished encode posts notification 1001 with the video-created text; the failure test
        // expects none under that id.
        Notification done = shadowOf(notifications).getNotification(1001);
        assertEquals(context.getString(R.string.title_video_create), shadowOf(done).getContentText());
    }

    @Test
    public void savesAVideoWithoutMusicAtTheDefaultTiming() throws Exception {
        PreviewActivity preview = previewOfTwoPhotos();
        renderFrames();
        assertEquals(22, app.framePaths.size());

        save(preview);
        // With 22 frames the total is two held frames plus 20 stepped ones.
        File video = encode();
        // The list's total: both end frames hold timeOffset, the 20 between them stepSize each.
        assertEquals((2 * app.timeOffset + 20 * app.stepSize) * 1000, DeviceHost.durationMs(video), 120);

        // The media scanner registers the new video, so My videos lists it.
        VideoAlbumActivity album = Robolectric.buildActivity(VideoAlbumActivity.class).setup().get();
        // Half a second lets the album load its list before the adapter is counted.
        idle(500);
        ViewGroup videos = album.findViewById(R.id.rvVideoAlbum);
        assertEquals(1, ((RecyclerView) videos).getAdapter().getItemCount());
        // Titles show the file name without its .mp4 extension.
        assertEquals(video.getName().replace(".mp4", ""), ((TextView) child(videos, 0, R.id.list_item_video_title)).getText().toString());
    }

    @Test
    public void aFailedEncodeIsReportedAndNotSaved() throws Exception {
        PreviewActivity preview = previewOfTwoPhotos();
        MediaItem song = new MediaItem();
        // A text file with an .mp3 name gives the encoder audio it cannot decode, so the encode
        // must fail after the frames render.
        File broken = new File(context.getCacheDir(), "broken.mp3");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("not a song");
        }
        song.setFilePath(broken.getAbsolutePath());
        app.setSelectedMusic(song);
        renderFrames();

        save(preview);
        // The encoder runs, and waitFor polls for up to 120 s for the failure toast, which reads
        // alert_title_failure followed by an exclamation mark.
        assertTrue(DeviceHost.runNextService() != null);
        String failure = context.getString(R.string.alert_title_failure) + "!";
        DeviceHost.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()), 120000);
        // After the toast the app must go back to LauncherActivity without publishing a path,
        // posting the done notification or leaving an .mp4 in the app folder.
        idle(600);
        assertEquals(LauncherActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", LauncherActivity.pendingVideoPath);
        assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001));
        assertEquals(0, FileUtils.getAppDirectory().list((dir, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void cancelWhileThePhotosArePreparedStartsNoVideoAndTheNextSaveMakesIt() throws Exception {
        PreviewActivity preview = previewOfTwoPhotos();
        // Saved and cancelled before the photos are prepared (paused frames hold the clock).
        ShadowChoreographer.setPaused(true);
        // Cancel is pressed on the progress screen that this click opens, while its delayed check
        // still cannot run.
        preview.findViewById(R.id.btnSave).performClick();
        DeviceHost.nextActivity().findViewById(R.id.cancel_save_video).performClick();
        // The render still runs and two more seconds pass, yet the cancelled save must not start
        // the encoder service.
        renderFrames();
        idle(2000);
        assertNull(shadowOf(context).getNextStartedService());

        // Once unpaused, a fresh save on the same preview must start and finish the encode, so the
        // cancel leaves nothing behind that blocks it.
        ShadowChoreographer.setPaused(false);
        save(preview);
        assertTrue(encode().isFile());
    }

    @Test
    public void aPhotoThatCantBeReadShowsItsPathThenGoesHome() throws Exception {
        File broken = new File(context.getCacheDir(), "broken.jpg");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("not a photo");
        }
        // One readable photo and one text file named .jpg; the render must stop on the second.
        app.addSelectedImage(new ImageItem(photo("fine", "white").getAbsolutePath()));
        app.addSelectedImage(new ImageItem(broken.getAbsolutePath()));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        idle(100);
        // Saved while the photos are still being prepared: the progress screen is made, then the
        // render fails, then the screen shows. Paused frames keep the fake clock from running past
        // the screen's first status check before the render has run.
        ShadowChoreographer.setPaused(true);
        preview.findViewById(R.id.btnSave).performClick();
        // Building from the started intent and calling only create lets the render run between
        // create and start.
        ActivityController<ProgressActivity> screen = Robolectric.buildActivity(ProgressActivity.class,
                shadowOf(context).getNextStartedActivity()).create();
        ProgressActivity progress = screen.get();
        assertTrue(DeviceHost.runNextService() instanceof ImageCreatorService);
        // The failed render sets the shared statusCode to 1234 before the screen starts.
        assertEquals(1234, app.statusCode);
        screen.start().resume().visible();
        // 900 ms lets the screen's status check run and show the error dialog.
        idle(900);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.read_error), ((TextView) dialog.findViewById(R.id.title_error)).getText().toString());
        // The dialog's body is the full path of the unreadable file.
        assertEquals(broken.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.content_dialog)).getText().toString());
        // No encoder is queued after a read failure.
        assertNull(shadowOf(context).getNextStartedService());
        // OK goes home, finishes the progress screen, and clears both the selection and the
        // background audio.
        dialog.findViewById(R.id.dialog_action_ok).performClick();
        assertEquals(LauncherActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertTrue(progress.isFinishing());
        assertTrue(app.getSelectedImages().isEmpty());
        assertNull(app.getBackgroundAudio());
    }

    @Test
    public void arrangingRemovesDownToTwoPhotosAndReorders() throws Exception {
        for (String colour : new String[]{"red", "green", "blue"}) {
            app.addSelectedImage(new ImageItem(photo(colour, colour).getAbsolutePath()));
        }
        ImageEditActivity arrange = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        idle(100);
        ViewGroup rows = arrange.findViewById(R.id.rvImages);
        assertTrue(child(rows, 1, R.id.ivRemove).isEnabled());
        // Removing row 1 drops green, leaving red then blue.
        child(rows, 1, R.id.ivRemove).performClick();
        idle(100);
        assertEquals(2, app.getSelectedImages().size());
        assertTrue(app.getSelectedImages().get(1).getOriginalPath().endsWith("blue.jpg"));
        // Two photos are the fewest a video takes.
        assertEquals(2, rows.getChildCount());
        // Both remove buttons are disabled once two photos remain.
        assertFalse(child(rows, 0, R.id.ivRemove).isEnabled());
        assertFalse(child(rows, 1, R.id.ivRemove).isEnabled());

        // Dragging the first row below the second swaps them; the rows are numbered again.
        com.selnetro.android.adapters.ImageEditAdapter adapter =
                (com.selnetro.android.adapters.ImageEditAdapter) ((RecyclerView) rows).getAdapter();
        // The move plus the end-of-drag call must leave blue first and red second in the shared
        // selection. The idle lets the rows rebind with numbers starting from 1.
        adapter.onViewMoved(0, 1);
        adapter.onClearView();
        idle(100);
        assertTrue(app.getSelectedImages().get(0).getOriginalPath().endsWith("blue.jpg"));
        assertTrue(app.getSelectedImages().get(1).getOriginalPath().endsWith("red.jpg"));
        assertEquals("1", ((TextView) child(rows, 0, R.id.textNumber)).getText().toString());
    }
}
