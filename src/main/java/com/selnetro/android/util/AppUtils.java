/*
 * Static helpers shared across the app: unit conversion, bitmap compositing, a wave-shaped path,
 * copying raw audio resources to files, font and text setup on views, keyboard and screen flags,
 * and small SharedPreferences getters and setters. Each preference pair reads and writes the same
 * file and key, so a save is seen by its matching getter, and the getter's default applies until a
 * value is stored. The two temp extractors write the same output file, so each call replaces what
 * the previous one wrote. The methods keep no state of their own; everything persists through
 * preferences or the file system.
 */
package com.selnetro.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.movienaker.movie.themes.THEMES;
import com.selnetro.android.MyApplication;
import com.videolib.libffmpeg.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class provides some useful methods for whole app
 */
public class AppUtils {

    /**
     * Converts density-independent pixels to pixels for the context's screen; the cast truncates,
     * so 16dp at density 1.5 gives 24 and 15dp gives 22 (22.5 with the fraction dropped).
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Bitmap drawBitmapCentered(Bitmap bmp1, Bitmap bmp2) {
        int bmp1Width = bmp1.getWidth();
        int bmp1Height = bmp1.getHeight();
        int bmp2Width = bmp2.getWidth();
        int bmp2Height = bmp2.getHeight();

        // The offsets put bmp2's centre on bmp1's centre: a 100x100 base with a 40x60 overlay
        // gives left 30 and top 20; an overlay larger than the base gets negative offsets and is
        // cropped at the edges.
        float marginLeft = (float) (bmp1Width * 0.5 - bmp2Width * 0.5);
        float marginTop = (float) (bmp1Height * 0.5 - bmp2Height * 0.5);

        // The result has the base's size and config, so bmp1 is drawn first as the background and
        // both inputs are only read.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1Width, bmp1Height, bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, marginLeft, marginTop, null);

        return bmOverlay;
    }

    /**
     * Builds a closed shape whose top edge is the line y=0 and whose bottom edge is a sine wave
     * swinging by yOffset around height - yOffset, so y stays between height - 2*yOffset and
     * height. The sine argument is the x step in degrees divided by wave, so one full cycle spans
     * 360 * wave pixels, and phase shifts the wave in radians.
     */
    public static Path createWavePath(float width, float height, float yOffset, float phase,
                                      float wave) {
        Path p = new Path();
        p.moveTo(0, 0);
        p.lineTo(0, height - yOffset);
        // The loop runs while i < width + 10, so the last point can lie less than 10 pixels past
        // width; for width 25 the points are at x = 0, 10, 20 and 30.
        for (int i = 0; i < width + 10; i += 10) {
            // the sine is taken one step ahead of the x coordinate
            float y = (float) Math.sin((i + 10) * Math.PI / 180f / wave
                    + phase) * yOffset + (height - yOffset);
            p.lineTo(i, y);
        }

        // Going to (width, 0) and closing back to (0, 0) seals the top edge so the path can be
        // filled.
        p.lineTo(width, 0);
        p.close();
        return p;
    }

    /**
     * Copies the theme's raw music resource to temp.mp3 in the audio temp directory, deleting any
     * earlier copy first, and returns that file; extractRawMusicToTemp uses the same output file,
     * so either call overwrites the other's result.
     */
    @NonNull
    public static File extractThemeMusic(Context context, THEMES theme) throws IOException {
        File outputMp3 = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3");// where you will extract data
        if (outputMp3.exists()) {
            FileUtils.deleteFile(outputMp3);
        }
        InputStream inputStream = context.getResources().openRawResource(theme.getThemeMusic());
        FileOutputStream fos = new FileOutputStream(outputMp3);
        byte[] buffer = new byte[1024];
        int count = 0;
        // read returns -1 at end of stream, which ends the loop, and each pass writes only the
        // count of bytes actually read, at most 1024.
        while ((count = inputStream.read(buffer)) > 0) {
            fos.write(buffer, 0, count);
        }
        fos.close();
        inputStream.close();
        return outputMp3;
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss once there is a whole hour: 65000 gives 01:05
     * and 3725000 gives 01:02:05. Hours wrap at 24, so 90000000 (25 hours) prints as 01:00:00.
     */
    public static String formatDuration(int duration) {
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = (duration / (1000 * 60 * 60)) % 24;
        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%02d:%02d", minute, second);
        }
    }

    /**
     * Returns the name stored by saveDefaultFileName, or an empty string if none has been stored.
     */
    public static String getDefaultFileName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("default_name", Context.MODE_PRIVATE);
        return sharedPreferences.getString("default_file_name", "");
    }

    /**
     * Replaces every literal occurrence of regex with replacement, since String.replace does not
     * treat it as a pattern; returns null when source or replacement is empty or when any argument
     * is null.
     */
    public static String replaceSafely(String source, String regex, String replacement) {
        // Avoid java.lang.NullPointerException on null arguments.
        try {
            return source.length() > 0 && replacement.length() > 0 ? source.replace(regex, replacement) : null;
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * Adds the keep-screen-on window flag only when the stored allow_standby preference is true,
     * and that preference defaults to false.
     */
    public static void applyKeepScreenOn(Activity activity) {
        if (AppUtils.isStandbyAllowed()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Loads the Roboto Medium typeface from assets on every call and applies it to the view with
     * that id; a view that is neither a TextView nor a Button, or an id with no view, is left
     * unchanged.
     */
    public static void applyRobotoFont(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "fonts/ROBOTO-MEDIUM.TTF");
        if (view instanceof TextView) {
            ((TextView) activity.findViewById(viewId)).setTypeface(customFont);
        } else if (view instanceof Button) {
            ((Button) activity.findViewById(viewId)).setTypeface(customFont);
        }
    }

    /**
     * Sets the text in upper case using the default locale; does nothing if the view is missing,
     * is not a TextView, or text is null.
     */
    public static void setUpperCaseText(Activity activity, int viewId, String text) {
        View view = activity.findViewById(viewId);
        if (view != null && text != null) {
            String title = text.toUpperCase();
            if (view instanceof TextView) {
                ((TextView) activity.findViewById(viewId)).setText(title);
            }
        }
    }

    /**
     * Applies the same asset typeface as applyRobotoFont, but to a view the caller already holds.
     */
    public static void applyRobotoToView(Activity activity, TextView view) {
        Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "fonts/ROBOTO-MEDIUM.TTF");
        view.setTypeface(customFont);
    }

    /**
     * Copies the raw resource to audio_basic_<fileNo>.mp3 in the app directory unless that file
     * already exists, in which case the existing file is kept as it is; the copy loop stops at end
     * of stream as in extractThemeMusic.
     */
    @NonNull
    public static void copyMelodyToAppDir(Context context, int musicResourceId, int fileNo) throws IOException {
        File outputMp3 = new File(FileUtils.getAppDirectory(), "audio_basic_" + fileNo + ".mp3");// where you will extract data
        if (outputMp3.exists()) {
            return;
        }
        InputStream inputStream = context.getResources().openRawResource(musicResourceId);
        FileOutputStream fos = new FileOutputStream(outputMp3);
        byte[] buffer = new byte[1024];
        int count = 0;
        while ((count = inputStream.read(buffer)) > 0) {
            fos.write(buffer, 0, count);
        }
        fos.close();
        inputStream.close();
    }

    /**
     * Stores the time checked by isOpaTimeExpired under the same file and key; commit writes to
     * disk before returning.
     */
    public static void saveOpaShowTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("OPA_SHOW_TIME", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putLong("OPA_SHOW_TIME", time);
        ed.commit();
    }

    /**
     * Pairs with getDefaultFileName; apply updates the in-memory value at once and writes it to
     * disk in the background.
     */
    public static void saveDefaultFileName(Context context, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("default_name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("default_file_name", name);
        editor.apply();
    }

    /**
     * The cached bitmap is copied before the cache is disabled, because disabling it releases the
     * cache bitmap. The copy then goes through BlurHelper.blur twice, the second time with the
     * flag true, and the result becomes viewToSetBlur's background.
     */
    public static void setBlurredBackground(View viewToBlur, Context context, View viewToSetBlur) {
        viewToBlur.setDrawingCacheEnabled(true);
        Bitmap bm = viewToBlur.getDrawingCache();
        bm = Bitmap.createBitmap(bm);
        viewToBlur.setDrawingCacheEnabled(false);
        bm = BlurHelper.blur(bm, 25, false);
        viewToSetBlur.setBackgroundDrawable(new BitmapDrawable(
                BlurHelper.blur(bm, 25, true)));
    }

    /**
     * Saves the path that getLocation reads back.
     */
    public static void saveLocation(String location) {
        SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences("location", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("location", location);
        editor.apply();
    }

    /**
     * Saves the flag that isIconHidden reads back.
     */
    public static void saveHideIcon(boolean isDisable) {
        SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences("hide_icon", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isHideIcon", isDisable);
        editor.apply();
    }

    /**
     * True on API 21 and on every later level.
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Reads the counter stored by setShowAdsCount, or 0 if it was never set.
     */
    public static int getShowAdsCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("slideshow_preference",
                Context.MODE_PRIVATE);
        return prefs.getInt("pref_key_show_ads_listview", 0);
    }

    /**
     * Hides the soft keyboard through the focused view's window token; when nothing has focus a
     * new View is created so that getWindowToken has an object to be called on.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v == null)
            v = new View(activity);

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Stores the counter with commit, which writes synchronously before returning.
     */
    public static void setShowAdsCount(Context context, int start) {
        SharedPreferences prefs = context.getSharedPreferences("slideshow_preference",
                Context.MODE_PRIVATE);
        prefs.edit().putInt("pref_key_show_ads_listview", start).commit();
    }

    /**
     * Saves the flag that isStandbyAllowed reads and applyKeepScreenOn acts on.
     */
    public static void saveAllowStandby(boolean isAllow) {
        SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences("allow_standby", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("allow_standby", isAllow);
        editor.apply();
    }

    /**
     * Matches API 22 only, so every later level returns false.
     */
    public static boolean isLollipopMr1() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Returns true only when every character is a plain space, so an empty string counts as blank
     * while a tab or newline makes it non-blank; input must not be null.
     */
    public static boolean isBlank(String input) {
        char[] inputChar = input.toCharArray();

        for (int i = 0; i < inputChar.length; i++)
            if (!Character.toString(new Character(inputChar[i]))
                    .equals(" "))
                return false;

        return true;
    }

    /**
     * Performs the same extraction as extractThemeMusic but for any raw resource id, writing to
     * the same temp.mp3.
     */
    @NonNull
    public static File extractRawMusicToTemp(Context context, int rawData) throws IOException {
        File outputMp3 = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3");// where you will extract data
        if (outputMp3.exists()) {
            FileUtils.deleteFile(outputMp3);
        }
        InputStream inputStream = context.getResources().openRawResource(rawData);
        FileOutputStream fos = new FileOutputStream(outputMp3);
        byte[] buffer = new byte[1024];
        int count = 0;
        while ((count = inputStream.read(buffer)) > 0) {
            fos.write(buffer, 0, count);
        }
        fos.close();
        inputStream.close();
        return outputMp3;
    }

    /**
     * FileUtils.getAppDirectory() follows the saved location, so after a change its folder is made
     * there before new videos are written to it.
     */
    public static void init(Context context) {
        FileUtils.getAppDirectory().mkdirs();
    }

    /**
     * Falls back to the external storage root when no location has been saved.
     */
    public static String getLocation() {
        return MyApplication.getInstance().getSharedPreferences("location", Context.MODE_PRIVATE).getString("location", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * With the default of 0 a never-saved time always counts as expired; a time saved 5 minutes
     * ago gives a difference of 300000, which is not yet expired.
     */
    public static boolean isOpaTimeExpired(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPA_SHOW_TIME", Context.MODE_PRIVATE);
        long opaShowTime = pref.getLong("OPA_SHOW_TIME", 0);
        // expires after ten minutes
        return System.currentTimeMillis() - opaShowTime > 600000L;
    }

    /**
     * Hashes the device's ANDROID_ID with MD5 and returns 32 uppercase hex characters, or an empty
     * string if MD5 is unavailable.
     */
    public static String getHashedAndroidId(Context context) {
        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(android_id.getBytes());
            final byte[] resultByte = messageDigest.digest();
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < resultByte.length; ++i) {
                // Masking with 0xFF makes the byte unsigned and the loop pads to two digits, so
                // byte 0x0A becomes 0A instead of a.
                String tmp = Integer.toHexString(0xFF & resultByte[i]);
                while (tmp.length() < 2) {
                    tmp = "0" + tmp;
                }
                sb.append(tmp);
            }
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Defaults to false until saveHideIcon stores a value.
     */
    public static boolean isIconHidden() {
        return MyApplication.getInstance().getSharedPreferences("hide_icon", Context.MODE_PRIVATE).getBoolean("isHideIcon", false);
    }

    /**
     * Defaults to false until saveAllowStandby stores a value.
     */
    public static boolean isStandbyAllowed() {
        return MyApplication.getInstance().getSharedPreferences("allow_standby", Context.MODE_PRIVATE).getBoolean("allow_standby", false);
    }

    /**
     * Produces year_month_day_hour_minute_second in the default time zone; the fixed-width fields
     * make names sort in time order.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimestampName() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        return sdf.format(calendar.getTime());
    }
}
