/*
 * Drives the app from SplashScreen through at most three screens under Robolectric, printing each
 * screen's visible texts and saving a PNG of its window. start installs the device host, builds
 * the splash and, for each screen, lets the main looper run five seconds before calling show. It
 * then asks DeviceHost.nextActivity for the screen that was opened. show draws the window's decor
 * view into a bitmap, and printTexts walks the view tree depth first.
 */
package com.selnetro.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnetro.android.activity.SplashScreen;
import com.selnetro.android.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): SplashScreen under Robolectric with the device host, followed to
 * the screens it opens. Each screen is saved as target/start-N-Name.png (in -DbuildDir when given)
 * and its texts printed.
 * Not part of the test run (its name matches none of surefire's includes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Installed before the splash is built, so that the activities the splash starts go
        // through the host and can be picked up by nextActivity.
        DeviceHost.install();
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Stops when the host has no further activity (null) or after the third screen, whichever
        // comes first.
        for (int n = 1; activity != null && n <= 3; n++) {
            // the launcher's splash overlay stays up to 4.5 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            show(activity, n);
            activity = DeviceHost.nextActivity();
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        System.out.println("start: screen " + n + ": " + name);
        printTexts(root);
        // A window that has not been laid out has zero width or height, and Bitmap.createBitmap
        // throws IllegalArgumentException for that, so such a screen only gets its texts printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // For example, a LauncherActivity shown second is saved as
            // start-2-LauncherActivity.png in buildDir, or in target when that property is unset.
            // FileOutputStream throws if that directory does not exist.
            File png = new File(System.getProperty("buildDir", "target"), "start-" + n + "-" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("start: saved " + png.getPath());
        }
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree, so no text under an invisible or gone parent is
        // printed, even if the child itself is visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out, so only labels with content appear in the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("start:   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
