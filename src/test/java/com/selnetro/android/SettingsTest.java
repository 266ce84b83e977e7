/*
 * Checks the settings screens: the standby and hide-icon switches, the default file name screen,
 * and the folder tree that picks where videos are saved. Each is judged by what the next encode
 * produces. setUp puts two solid-colour frames in app.framePaths, so render can run
 * CreateVideoService directly without the photo and preview flow. render then waits on
 * LauncherActivity.pendingVideoPath for the saved file, and tests compare its name, folder and
 * notification. Settings persist through AppUtils and FileUtils, so screens built later in a test
 * read what earlier ones saved.
 */
package com.selnetro.android;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selnetro.android.activity.EditFileNameActivity;
import com.selnetro.android.activity.LauncherActivity;
import com.selnetro.android.activity.SettingActivity;
import com.selnetro.android.activity.TreeViewActivity;
import com.selnetro.android.host.DeviceHost;
import com.selnetro.android.service.CreateVideoService;
import com.selnetro.android.util.AppUtils;
import com.videolib.libffmpeg.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application context;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        DeviceHost.install();
        context = RuntimeEnvironment.getApplication();
        app = MyApplication.getInstance();
        app.prepareStorage();
        // Two rendered frames, as ImageCreatorService leaves them for the encode.
        for (String colour : new String[]{"red", "blue"}) {
            File frame = new File(context.getCacheDir(), colour + ".jpg");
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                    "color=c=" + colour + ":s=64x48", "-frames:v", "1", frame.getAbsolutePath()).inheritIO().start();
            assertEquals(0, ffmpeg.waitFor());
            // Paths go into the shared frame list in order, red then blue, and ffmpeg must exit
            // with 0 for each.
            app.framePaths.add(frame.getAbsolutePath());
        }
    }

    /** Runs the encode that ProgressActivity starts and returns the saved video. */
    private File render() {
        // Clearing the static path first lets waitFor tell this encode's result apart from an
        // earlier one.
        LauncherActivity.pendingVideoPath = "";
        // create followed by handleIntent runs the service's work on the test thread, with an
        // explicit intent naming the service.
        Robolectric.buildIntentService(CreateVideoService.class, new Intent(context, CreateVideoService.class))
                .create().handleIntent();
        // Polls for up to 60 s of real time until the encode publishes its path.
        DeviceHost.waitFor(() -> !LauncherActivity.pendingVideoPath.equals(""), 60000);
        return new File(LauncherActivity.pendingVideoPath);
    }

    private EditFileNameActivity openFileName() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The default-name row opens EditFileNameActivity, which DeviceHost returns as the next
        // started activity.
        settings.findViewById(R.id.action_defaul_file_name).performClick();
        return (EditFileNameActivity) DeviceHost.nextActivity();
    }

    private static void enterPrefix(EditFileNameActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.input_file_name)).setText(text);
        // OK applies the typed prefix, or sets an error on the input when it is blank.
        screen.findViewById(R.id.action_ok).performClick();
    }

    @Test
    public void switchesAreSavedAndShownAgainAndHideIconHidesTheFinishedNotice() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CompoundButton standby = settings.findViewById(R.id.btn_action_allow_standby);
        CompoundButton hideIcon = settings.findViewById(R.id.btn_action_hide_icon);
        // Both switches start off, and each click saves its new value at once, as AppUtils reads
        // back.
        assertFalse(standby.isChecked());
        assertFalse(hideIcon.isChecked());
        standby.performClick();
        hideIcon.performClick();
        assertTrue(AppUtils.isStandbyAllowed());
        assertTrue(AppUtils.isIconHidden());
        settings.findViewById(R.id.action_feedback).performClick();
        assertEquals("SM.1.0", shadowOf(context).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

        // A fresh screen reads the saved values back into the switches.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((CompoundButton) settings.findViewById(R.id.btn_action_allow_standby)).isChecked());
        hideIcon = settings.findViewById(R.id.btn_action_hide_icon);
        assertTrue(hideIcon.isChecked());
        settings.findViewById(R.id.action_defaul_file_name).performClick();
        EditFileNameActivity screen = (EditFileNameActivity) DeviceHost.nextActivity();
        // With standby allowed, a screen opened afterwards carries FLAG_KEEP_SCREEN_ON.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        File first = render();
        assertTrue(first.isFile());
        // With the icon hidden, a finished encode posts no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // a date name repeats within the same second, and ffmpeg would ask before overwriting
        assertTrue(first.delete());

        // Unhiding the icon makes the next encode post notification 1001 with the video-created
        // text.
        hideIcon.performClick();
        assertFalse(AppUtils.isIconHidden());
        render();
        assertEquals(context.getString(R.string.title_video_create),
                shadowOf(shadowOf(notifications).getNotification(1001)).getContentText());
    }

    @Test
    public void aPrefixNamesTheNextVideosWithACounter() {
        EditFileNameActivity screen = openFileName();
        // Date naming is the default choice.
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_default_date)).isChecked());
        screen.findViewById(R.id.rb_prefix).performClick();
        enterPrefix(screen, "trip");
        assertEquals("trip", ((TextView) screen.findViewById(R.id.tv_prefix_result)).getText().toString());
        // Back saves the choice, after which AppUtils returns the prefix.
        screen.onBackPressed();
        assertEquals("trip", AppUtils.getDefaultFileName(context));

        // The first video takes the bare prefix; with trip.mp4 still present, the next one is
        // named trip1.mp4.
        assertEquals(new File(FileUtils.getAppDirectory(), "trip.mp4"), render());
        assertEquals(new File(FileUtils.getAppDirectory(), "trip1.mp4"), render());
    }

    @Test
    public void aBlankPrefixIsRefusedAndTheDateModeSavesNoName() {
        EditFileNameActivity screen = openFileName();
        screen.findViewById(R.id.rb_prefix).performClick();
        EditText input = screen.findViewById(R.id.input_file_name);
        // A prefix of only spaces sets an error and keeps the prefix editor open; a padded one is
        // trimmed to party and closes it.
        enterPrefix(screen, "   ");
        assertNotNull(input.getError());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_prefix).getVisibility());
        enterPrefix(screen, " party ");
        assertEquals(View.GONE, screen.findViewById(R.id.layout_prefix).getVisibility());
        screen.onBackPressed();
        assertEquals("party", AppUtils.getDefaultFileName(context));

        // Reopened on the saved prefix; the date choice then saves no name.
        screen = openFileName();
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_prefix)).isChecked());
        assertEquals("party", ((TextView) screen.findViewById(R.id.tv_prefix_result)).getText().toString());
        // Choosing date mode saves an empty default name.
        screen.findViewById(R.id.rb_default_date).performClick();
        screen.onBackPressed();
        assertEquals("", AppUtils.getDefaultFileName(context));
    }

    /** Clicks the tree node whose row shows the text. */
    private static void clickNode(View view, String name) {
        // find returns the TextView itself, and the walk up stops at its nearest ancestor with a
        // click listener. The text must be shown under such an ancestor, or this throws.
        View row = find(view, name);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static View find(View view, String text) {
        // Searches depth first, parent before children, and returns the first TextView whose whole
        // text equals the string, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aFolderChosenInTheTreeHoldsTheNewVideosAndDefaultResetsIt() {
        File storage = Environment.getExternalStorageDirectory();
        File trips = new File(storage, "Holidays/Trips");
        // mkdirs must create both folders, so Holidays/Trips must not exist before the test.
        assertTrue(trips.mkdirs());
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        settings.findViewById(R.id.action_location_to_save_the_video).performClick();
        TreeViewActivity tree = (TreeViewActivity) DeviceHost.nextActivity();
        View root = tree.getWindow().getDecorView();
        // Nodes are opened from the storage root down; each click must show the next folder before
        // it can be found.
        clickNode(root, context.getString(R.string.internal_storage));
        clickNode(root, "Holidays");
        clickNode(root, "Trips");
        // tv_path shows the tapped folder plus the file_path folder name where videos will go.
        assertEquals(trips.getPath() + "/" + context.getString(R.string.file_path),
                ((TextView) tree.findViewById(R.id.tv_path)).getText().toString());
        tree.findViewById(R.id.tv_choose).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_content_dialog)).getText().toString().contains(trips.getPath()));
        // Confirming stores the folder and finishes the tree; the app directory then sits inside
        // Trips.
        dialog.findViewById(R.id.action_ok).performClick();
        assertTrue(tree.isFinishing());
        assertEquals(trips, FileUtils.getAppDirectory().getParentFile());

        // Back on the settings screen: the new folder is shown and the next video goes there.
        controller.pause().resume();
        // Pause then resume makes the settings screen refresh the location it shows from the
        // stored one.
        assertEquals(FileUtils.getAppDirectory().getAbsolutePath(),
                ((TextView) settings.findViewById(R.id.tv_location_path)).getText().toString());
        // The video lies in the app directory, one level below Trips.
        assertEquals(trips, render().getParentFile().getParentFile());

        // Up without a tapped folder keeps the location.
        settings.findViewById(R.id.action_location_to_save_the_video).performClick();
        // Pressing Up without tapping a node leaves the stored location unchanged.
        shadowOf(DeviceHost.nextActivity()).clickMenuItem(android.R.id.home);
        assertEquals(trips, FileUtils.getAppDirectory().getParentFile());

        settings.findViewById(R.id.action_location_to_save_the_video).performClick();
        tree = (TreeViewActivity) DeviceHost.nextActivity();
        // Default resets the parent to the external storage root and finishes the tree.
        tree.findViewById(R.id.tv_default).performClick();
        assertTrue(tree.isFinishing());
        assertEquals(storage, FileUtils.getAppDirectory().getParentFile());
    }
}
