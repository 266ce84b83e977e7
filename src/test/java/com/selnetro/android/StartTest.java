/*
 * Tests the app's start and the launcher's back button under Robolectric with the device host
 * installed. setUp resets LauncherActivity's static exitPending and pendingVideoPath before each
 * test. The launcher reads exitPending when back is pressed and pendingVideoPath at start. The
 * permission test goes through SplashScreen's storage request several times, using askedFor to
 * take the request the splash started for a result and answer to send back a result the way the
 * system does. launch builds a launcher and lets its delayed start-up work run.
 */
package com.selnetro.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.api.SlideService;
import com.selnetro.android.activity.LauncherActivity;
import com.selnetro.android.activity.SplashScreen;
import com.selnetro.android.activity.VideoPlayActivity;
import com.selnetro.android.host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        DeviceHost.install();
        // A fresh process: the launcher's static session state as the app starts it.
        LauncherActivity.exitPending = true;
        LauncherActivity.pendingVideoPath = "";
    }

    /**
     * Builds and resumes the launcher, then advances the main looper five seconds of virtual time
     * so that delayed start-up work, such as hiding rl_splash, has run before the caller checks
     * anything.
     */
    private static LauncherActivity launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return launcher;
    }

    @Test
    public void openingAsksForStorageUntilGrantedThenOpensTheLauncher() {
        // With no permission denied yet, the splash finishes at once and the launcher it started
        // is taken from the host.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(splash.isFinishing());
        LauncherActivity launcher = (LauncherActivity) DeviceHost.nextActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(launcher.isFinishing());
        assertEquals(View.GONE, launcher.findViewById(R.id.rl_splash).getVisibility());
        // The launcher starts SlideService; running it through the host and finding a foreground
        // notification shows the service went to the foreground.
        Service service = DeviceHost.runNextService();
        assertTrue(service instanceof SlideService);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are denied, so the next splash has to request them instead of
        // going straight on.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The first name in the request is WRITE_EXTERNAL_STORAGE, the permission whose rationale
        // flag steers the next steps.
        Intent asked = askedFor(splash);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // Once denied, the system may ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag true, a denial makes the splash ask again: askedFor finds a
        // second request and the splash stays open.
        answer(splash, asked, PackageManager.PERMISSION_DENIED);
        asked = askedFor(splash);
        assertFalse(splash.isFinishing());

        // A grant ends the flow: the splash finishes and its next started activity is the
        // launcher.
        answer(splash, asked, PackageManager.PERMISSION_GRANTED);
        assertTrue(splash.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Denied with "don't ask again": the launcher opens.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // With the rationale flag false, the denial counts as final; the splash stops asking and
        // opens the launcher anyway instead of staying stuck.
        answer(splash, askedFor(splash), PackageManager.PERMISSION_DENIED);
        assertTrue(splash.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A pending video opens the player at once; the closed launcher starts nothing after it.
        LauncherActivity.pendingVideoPath = "video.mp4";
        // A non-empty pendingVideoPath makes the launcher finish and start VideoPlayActivity for a
        // result straight away. This result request is the only thing it starts.
        launcher = launch();
        assertTrue(launcher.isFinishing());
        assertEquals(new ComponentName(app, VideoPlayActivity.class),
                shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent());
    }

    private static Intent askedFor(Activity activity) {
        // getNextStartedActivityForResult removes the entry it returns, so each call sees the next
        // request. The action check fails the test if the splash started anything other than a
        // permission request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        return request;
    }

    /** Answers the permission request as the system's dialog does. */
    private static void answer(Activity activity, Intent request, int result) {
        // One result per requested name, all the same, so two names answered with DENIED become
        // two DENIED entries in the same order.
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // receiveResult finds the request code this intent was started with and delivers RESULT_OK
        // with the names and results extras, which the activity turns into its permission
        // callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Relies on setUp setting exitPending to true: the first back shows the feedback prompt
     * instead of the exit dialog. Ticking never-show-again on the exit dialog makes a later
     * launcher finish on back without any dialog.
     */
    @Test
    public void backShowsFeedbackWhenDueElseTheExitDialogWhoseNeverAgainBoxIsRemembered() {
        LauncherActivity launcher = launch();
        launcher.onBackPressed();
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.feedback_suggestion), shadowOf(feedback).getMessage());
        assertFalse(launcher.isFinishing());
        feedback.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the button click posted to the main looper before back is pressed again.
        shadowOf(Looper.getMainLooper()).idle();

        launcher.onBackPressed();
        // After the feedback prompt is dismissed with its negative button, a second back shows a
        // new dialog, the exit confirmation.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(feedback, exit);
        assertEquals(launcher.getString(R.string.msg_exit_app), shadowOf(exit).getTitle());
        exit.findViewById(R.id.cb_never_show_again).performClick();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish follows the positive click after a delay; 200 ms of virtual time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(launcher.isFinishing());

        // A new launcher in the same test keeps the remembered never-show-again choice.
        launcher = launch();
        assertFalse(launcher.isFinishing());
        launcher.onBackPressed();
        assertTrue(launcher.isFinishing());
        // The latest dialog is still the earlier exit dialog, which shows that this back press
        // created no new dialog.
        assertSame(exit, ShadowAlertDialog.getLatestAlertDialog());
    }
}
