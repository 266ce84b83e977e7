/*
 * Stands in for the device in Robolectric tests: install prepares one test's application, and the
 * other methods serve the app and the tests while the test runs. install must come first, because
 * it registers the SQLite-backed MediaStoreProvider and the scan receiver that feeds it through
 * addMedia. durationMs runs ffprobe and is shared by addMedia and by the media shadows that pathOf
 * serves. nextActivity and runNextService take the intents the app has started, one per call, in
 * the order started. waitFor is the common way to let the main looper and background threads reach
 * a state.
 */
package com.selnetro.android.host;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.videolib.libffmpeg.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's parts that Robolectric leaves empty, for the tests and the start command:
 * the manifest's permissions granted, a MediaStore provider whose rows live in SQLite, a media
 * scanner that adds the scanned videos to it, media durations answered by the machine's ffprobe,
 * and the activities and services that the app starts run one by one.
 */
public final class DeviceHost {

    /**
     * Holds static methods only.
     */
    private DeviceHost() {
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test has its own external storage, while the folders' static fields outlive it.
        FileUtils.refreshDirectories();
        // requestedPermissions is null when the manifest asks for none, and then nothing is
        // granted.
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Every ContentResolver call on a MediaStore uri now reaches MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The media scanner: a video that the app asks it to scan gets its MediaStore.Video row.
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Only file: uris match, so a scan request for a content uri is ignored.
        scan.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                File file = new File(intent.getData().getPath());
                // Only .mp4 files get a row; other scanned files are ignored.
                if (file.getName().endsWith(".mp4")) {
                    addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file);
                }
            }
        }, scan, Context.RECEIVER_EXPORTED);
    }

    /** Inserts a MediaStore row for a file on disk and returns its uri. */
    public static Uri addMedia(Uri table, File file) {
        ContentValues values = new ContentValues();
        String name = file.getName();
        // Title drops the extension only when a dot follows at least one character: "bell.mp3"
        // gives "bell", "a.b.mp3" gives "a.b", and ".nomedia" stays whole.
        int dot = name.lastIndexOf('.');
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // durationMs gives -1 for a file ffprobe can't read, and that value is stored as is.
        values.put("duration", durationMs(file));
        values.put("datetaken", file.lastModified());
        // datetaken is in milliseconds and date_added in seconds, both taken from the file's
        // modification time.
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        // The parent folder's name, such as "Ringtones" for Ringtones/bell.mp3.
        values.put("bucket_display_name", file.getParentFile().getName());
        // Set to 1 for every row, videos included.
        values.put("is_music", 1);
        // Any name not ending in .mp4 is typed audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp4") ? "video/mp4" : "audio/mpeg");
        // Returns the provider's answer: the table uri with the new row id, or null when the
        // insert failed.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /** The file's duration in milliseconds as ffprobe reads it, or -1 when it can't. */
    public static long durationMs(File file) {
        // A missing path or a directory returns -1 without starting ffprobe.
        if (!file.isFile()) {
            return -1;
        }
        try {
            // Asks for the container's duration alone, printed with no key or section wrapper, so
            // the first line is just the number of seconds.
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration", "-of", "default=noprint_wrappers=1:nokey=1",
                    file.getAbsolutePath()).redirectErrorStream(true).start();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                line = reader.readLine();
            }
            // Waits for ffprobe to exit after its first line has been read.
            process.waitFor();
            // Seconds become rounded milliseconds: "2.9995" gives 2999.5, rounded to 3000.
            return line == null ? -1 : Math.round(Double.parseDouble(line.trim()) * 1000);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Builds and starts the next activity that the app started, or null when there is none. */
    public static Activity nextActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent without a component names no class, so it is treated like no intent.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // setup takes the activity through create, start and resume before it is returned.
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the next service that the app started with its intent, or returns null. An
     * IntentService handles it on a worker thread, as on a device, while the main looper idles;
     * then it is destroyed, as it stops itself once its queue is empty.
     */
    @SuppressWarnings("unchecked")
    public static Service runNextService() {
        // Each call takes the next started service intent, so a service started twice is run
        // twice.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                IntentServiceController<? extends IntentService> service =
                        Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create();
                handleOnWorker(service.get(), intent);
                // Destroys the service after its single intent, in place of stopSelf.
                return service.destroy().get();
            }
            // Any other service is created and given the intent once through onStartCommand, with
            // flags 0 and start id 1.
            return Robolectric.buildService((Class<? extends Service>) cls, intent)
                    .create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handleOnWorker(IntentService service, Intent intent) {
        // Carries the worker's failure back to the test thread.
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                // onHandleIntent is protected, so it is reached through reflection on
                // IntentService.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (InvocationTargetException e) {
                // The exception thrown by onHandleIntent arrives wrapped, so its cause is kept.
                failure[0] = e.getCause();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        // The test thread keeps idling the main looper while it waits, so work the handler posts
        // to the main thread still runs; after two minutes waitFor fails.
        waitFor(() -> !worker.isAlive(), 120000);
        if (failure[0] != null) {
            // Rethrown here so the failure belongs to the test instead of ending a stray thread.
            throw new AssertionError(failure[0]);
        }
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall clock time, not the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idles before each check, so a condition that is already true returns after one idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked once more after the deadline passes before the test fails.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            try {
                // Gives background threads time to progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String pathOf(DataSource dataSource) {
        try {
            for (Field field : DataSource.class.getDeclaredFields()) {
                if (field.getType() == String.class) {
                    field.setAccessible(true);
                    String value = (String) field.get(dataSource);
                    if (value != null) {
                        return value.startsWith("file://") ? Uri.parse(value).getPath() : value;
                    }
                }
            }
        } catch (IllegalAccessException ignored) {
        }
        // No String field set, or a field that can't be read, gives null.
        return null;
    }

    /** The MediaStore: one SQLite table per content path, e.g. external/audio/media. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every table gets these same columns, whatever its uri.
         */
        private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, duration INTEGER, _size INTEGER, mime_type TEXT,"
                + " artist TEXT, album TEXT, is_music INTEGER, datetaken INTEGER, date_added INTEGER,"
                + " bucket_display_name TEXT";
        private SQLiteOpenHelper helper;

        @Override
        public boolean onCreate() {
            // With a null name the helper opens an in-memory database, so rows last only as long
            // as this provider; tables are made per uri in db(), so its onCreate does nothing.
            helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            return true;
        }

        private SQLiteDatabase db(Uri uri) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Run on every call, so any uri's table exists at first use and later calls leave it
            // as it is.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + COLUMNS + ")");
            return db;
        }

        /**
         * Joins the non-numeric path segments with underscores after removing non-word characters:
         * external/audio/media/7 gives external_audio_media, so a row uri and its table uri share
         * a table.
         */
        private static String table(Uri uri) {
            StringBuilder name = new StringBuilder();
            for (String segment : uri.getPathSegments()) {
                if (!segment.matches("\\d+")) {
                    name.append(name.length() == 0 ? "" : "_").append(segment.replaceAll("\\W", ""));
                }
            }
            return name.toString();
        }

        // A uri that ends in a row id narrows the selection to that row.
        private static boolean isRow(Uri uri) {
            String last = uri.getLastPathSegment();
            return last != null && last.matches("\\d+");
        }

        private static String where(Uri uri, String selection) {
            // concatenateWhere ANDs the row's id onto any selection given, and appendSelectionArgs
            // adds that id after the caller's arguments to fill the extra placeholder.
            return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
        }

        private static String[] whereArgs(Uri uri, String[] selectionArgs) {
            return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db(uri).query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any uri.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db(uri).insert(table(uri), null, values);
            // SQLite returns -1 for a failed insert, which gives null; otherwise the new id is
            // appended to the uri given.
            return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db(uri).delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db(uri).update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        }
    }
}
