/*
 * Runs the app's launcher screen. It shows a splash with a loading overlay while an open-app
 * interstitial and two banners are requested, then routes taps to image selection, the video
 * album, settings or a share intent. onCreate wires the views, starts a service, queues the
 * interstitial load, requests the banners and starts a countdown. The countdown either shows the
 * loaded interstitial or falls through to the storage-permission request. Each ad retries through
 * its own counter in the listener callbacks, stepping through a fixed set of unit-id strings.
 * Static fields carry state across instances: adShown tracks whether the activity is resumed, and
 * exitPending and pendingVideoPath decide in onCreate whether this instance stays, forwards or
 * finishes.
 */
package com.selnetro.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.banana.lib.FeedbackDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.SlideService;
import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.util.FeatureFlags;
import com.selnetro.android.util.AdHelper;
import com.selnetro.android.util.StorageHelper;
import com.selnetro.android.util.AppUtils;
import com.selnetro.android.service.CreateVideoService;
import com.videolib.libffmpeg.FileUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class LauncherActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Minimum splash time in ms. The countdown runs this plus 2500 ms, so 4500 ms in total, and
     * the splash view hides once this much has elapsed.
     */
    private static int splashDelayMs = 2000;
    /**
     * True between onResume and onPause. The splash countdown reads it through isAdShown and keeps
     * waiting while it is false.
     */
    private static boolean adShown;
    private static final AdRequest adRequest = new AdRequest.Builder().build();
    /**
     * Static, so it outlives this instance. onCreate keeps the screen only when it is true and
     * then resets it, and every exit path in this class sets it back to true.
     */
    public static boolean exitPending = true;
    /**
     * When non-empty, onCreate forwards this path to VideoPlayActivity as EXTRA_TEXT and finishes
     * instead of showing the launcher.
     */
    public static String pendingVideoPath = "";
    /**
     * Large banner shown inside the exit dialog. It is held statically so showExitDialog can
     * attach it, and it is reassigned on each retry load.
     */
    public static AdView exitBannerAd;
    public static InterstitialAd staticInterstitialAd;

    StorageHelper storageHelper;
    MyApplication app;

    RelativeLayout splashLayout;
    FrameLayout progressLayout;
    Button shareButton;
    LinearLayout homeBannerContainer = null;
    private InterstitialAd openAppInterstitial;
    private AdView homeBannerAd;
    private AlertDialog exitDialog;
    /**
     * Set just before the open-app interstitial is shown, so onAdClosed resumes the launch flow
     * only for an ad shown from the splash.
     */
    private volatile boolean showingInterstitial = false;
    Button giftAdsButton;
    InterstitialAd giftInterstitialAd;
    private int lastClickedId;
    private AdView exitAdView;
    /**
     * Counts failed open-app loads. The values 1 and 2 select the retry1 and retry2 unit ids, and
     * the count returns to 0 only after the third consecutive failure.
     */
    int openAppRetryCount = 0;
    int spareCounter = 0;
    /**
     * Same three-attempt scheme for the home banner, except that a successful load also resets it
     * to 0.
     */
    int homeBannerRetryCount = 0;
    /**
     * The exit banner allows one retry. The count resets to 0 on a load or after the second
     * failure.
     */
    int bannerRetryCount;
    /**
     * Set when the feedback dialog takes over a back press, so the next onResume finishes the
     * activity.
     */
    boolean finishOnResume = false;

    /**
     * Uses startForegroundService on Android O and later, where starting a background service from
     * the background is restricted, and plain startService before that.
     */
    public  void initService() {
        Context context = getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context,
                    SlideService.class));
        } else {
            context.startService(new Intent(context,
                    SlideService.class));
        }
    }

    @Override
    public void onPause() {
        // Clearing the flag as the activity leaves the foreground keeps the splash countdown
        // waiting instead of ending the splash.
        clearAdShown();
        super.onPause();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Moves adView into parentLayout. The ad's current parent loses all its children, not only the
     * ad, and parentLayout is made visible and emptied so the ad becomes its only child. A null
     * adView leaves parentLayout untouched, and any exception is swallowed.
     */
    public  static void attachAdView(ViewGroup parentLayout, AdView adView) {
        try {
            if (adView != null) {
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }
                parentLayout.setVisibility(View.VISIBLE);
                parentLayout.removeAllViews();
                parentLayout.addView(adView);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Runs only when FeatureFlags.isEnabled(). On failure the ad is hidden, detached and
     * re-requested once with large_banner_exit_dialog_1, so each cycle makes at most two attempts.
     */
    private void loadExitBannerAd(String unitId) {
        if (FeatureFlags.isEnabled()) {
            exitBannerAd = AdHelper.loadLargeBanner(asContext(), unitId, new AdListener() {
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (exitBannerAd != null) {
                        exitBannerAd.setVisibility(View.GONE);
                    }
                    if (bannerRetryCount < 1) {
                        // Detaching the failed view keeps a stale ad out of any container before
                        // the field is replaced by the retry.
                        if (!(exitBannerAd == null || exitBannerAd.getParent() == null)) {
                            ((ViewGroup) exitBannerAd.getParent()).removeView(exitBannerAd);
                        }
                        bannerRetryCount++;
                        loadExitBannerAd(getString(R.string.large_banner_exit_dialog_1));
                        return;
                    }
                    bannerRetryCount = 0;
                }

                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerRetryCount = 0;
                    if (exitBannerAd != null) {
                        exitBannerAd.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public  static boolean isAdShown() {
        return adShown;
    }

    public  static void markAdShown() {
        adShown = true;
    }

    /**
     * Loads only when ads are enabled and AppUtils reports that the open-app interval has passed.
     * onAdOpened stores the show time, which that check uses on later launches.
     */
    private void loadOpenAppInterstitial(String id) {
        if (FeatureFlags.isEnabled() && AppUtils.isOpaTimeExpired(this)) {
            openAppInterstitial = AdHelper.loadInterstitial(this, id, new AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    if (showingInterstitial) {
                        showingInterstitial = false;
                        progressLayout.setVisibility(View.GONE);
                        // After the ad is dismissed, the storage-permission request that
                        // finishSplash skipped runs here.
                        handleStorageAction();
                    }
                }

                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Trace: the first failure sets the count to 1 and tries retry1, and the
                    // second sets it to 2 and tries retry2. The third failure clears the reference
                    // and resets the count.
                    if (openAppRetryCount < 2) {
                        openAppRetryCount++;
                        if (openAppRetryCount == 1) {
                            loadOpenAppInterstitial(getString(R.string.inter_open_app_retry1));
                        } else if (openAppRetryCount != 2) {
                        } else {
                            loadOpenAppInterstitial(getString(R.string.inter_open_app_retry2));
                        }
                    } else {
                        // With the reference null, the splash countdown's next tick ends the
                        // splash.
                        openAppInterstitial = null;
                        openAppRetryCount = 0;
                    }
                }

                public void onAdOpened() {
                    super.onAdOpened();
                    AppUtils.saveOpaShowTime(asContext(), System.currentTimeMillis());
                }
            });
        }
    }

    public  static void clearAdShown() {
        adShown = false;
    }

    /**
     * Uses the same three-step retry as the open-app interstitial, with banner_main_1 and
     * banner_main_2 after failures. A successful load resets the counter and attaches the ad to
     * the home container.
     */
    private void loadHomeBanner(String unitId) {
        if (FeatureFlags.isEnabled()) {
            homeBannerAd = AdHelper.loadBanner(asContext(), unitId, new AdListener() {
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (homeBannerAd != null) {
                        homeBannerAd.setVisibility(View.GONE);
                    }
                    if (homeBannerRetryCount < 2) {
                        homeBannerRetryCount++;
                        if (homeBannerRetryCount == 1) {
                            loadHomeBanner(getString(R.string.banner_main_1));
                        } else if (homeBannerRetryCount != 2) {
                        } else {
                            loadHomeBanner(getString(R.string.banner_main_2));
                        }
                    } else {
                        homeBannerRetryCount = 0;
                    }
                }

                public void onAdLoaded() {
                    super.onAdLoaded();
                    homeBannerRetryCount = 0;
                    if (homeBannerAd != null) {
                        homeBannerAd.setVisibility(View.VISIBLE);
                    }

                    showHomeBanner();
                }
            });
        }
    }

    /**
     * Requests the home banner and the exit banner with their first unit ids. Each loader checks
     * FeatureFlags again itself.
     */
    private void loadBannersInBackground() {
        if (FeatureFlags.isEnabled()) {
            new Thread(new Runnable() {
                public void run() {
                    loadHomeBanner(getString(R.string.banner_main_0));
                    loadExitBannerAd(getString(R.string.large_banner_exit_dialog_0));
                }
            }).run();
        }
    }

    private CountDownTimer splashTimer;

    private void startSplashTimer() {
        splashLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        final long totalDuration = splashDelayMs + 2500;

        // Ticks every 100 ms to poll the interstitial state for up to 4500 ms.
        splashTimer = new CountDownTimer(totalDuration, 100) {

            @Override
            public void onFinish() {
                // Reached only when no tick stopped the timer early, for example when the
                // interstitial never loaded.
                finishSplash();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Keep waiting while the interstitial exists but is not yet loaded or the activity is not resumed
                boolean keepWaiting = openAppInterstitial != null
                        && (openAppInterstitial == null || !openAppInterstitial.isLoaded() || !LauncherActivity.isAdShown());


                // With no interstitial reference the flag is false, so the first tick ends the
                // splash at once. Otherwise waiting goes on until the ad has loaded and the
                // activity is resumed.
                if (keepWaiting) {
                    // Example: with 2300 ms left of 4500, elapsed is 2200, which is at least 2000.
                    // The splash image hides while the progress overlay keeps covering the screen.
                    final long elapsedTime = totalDuration - millisUntilFinished;
                    if (elapsedTime >= splashDelayMs) {
                        splashLayout.setVisibility(View.GONE);
                    }
                    return;
                }

                // Cancelling first prevents onFinish from calling finishSplash a second time.
                LauncherActivity.this.splashTimer.cancel();
                LauncherActivity.this.finishSplash();
            }
        };
        splashTimer.start();
    }

    /**
     * Either shows the loaded interstitial and leaves the permission request to its onAdClosed, or
     * asks for storage permission right away. Both paths then hide the splash and progress views.
     */
    private void finishSplash() {
        if (openAppInterstitial != null && openAppInterstitial.isLoaded()) {
            showingInterstitial = true;
            openAppInterstitial.show();
        } else {
            handleStorageAction();
            progressLayout.setVisibility(View.GONE);
        }
        splashLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
    }

    private void showHomeBanner() {
        attachAdView(homeBannerContainer, homeBannerAd);
    }


    /**
     * Builds the sub-header from app_name_cap with both cases of "slideshow" replaced. Only the
     * text before the first space goes to AppUtils.setUpperCaseText; for example, "Movie Maker"
     * gives "Movie". A title with no space leaves the sub-header as laid out.
     */
    private void setSubHeader() {
        String text = getResources().getString(R.string.app_name_cap);
        text = AppUtils.replaceSafely(text, "slideshow", getResources().getString(R.string.slideshow_to_replace)); // replace "slideshow"
        text = AppUtils.replaceSafely(text, "Slideshow", getResources().getString(R.string.slideshow_to_replace)); // and capital case

        if (text != null) {
            int spaceIndex = text.indexOf(" ");

            if (spaceIndex > -1) {
                text = text.substring(0, spaceIndex);
                AppUtils.setUpperCaseText(this, R.id.tvSubHeader, text);
            }
        }
    }


    /**
     * Storage is prepared now only if permission is already granted. Otherwise
     * onRequestPermissionsResult or a navigation method prepares it after the grant.
     */
    private void initStorageHelper() {
        storageHelper = new StorageHelper(this);
        if (!storageHelper.needsPermission()) {
            app.prepareStorage();
        }
    }


    private void setupButtons() {
        Button btnCreateVideo = findViewById(R.id.btnCreateVideo);
        findViewById(R.id.btn_share_video).setOnClickListener(this);
        btnCreateVideo.setOnClickListener(this);

        // Same replacement as the sub-header, but the whole label is kept and uppercased.
        String text = getResources().getString(R.string.create_slideshow_with_music_btn);
        text = AppUtils.replaceSafely(text, "slideshow", getResources().getString(R.string.slideshow_to_replace));
        text = AppUtils.replaceSafely(text, "Slideshow", getResources().getString(R.string.slideshow_to_replace));

        text = text.toUpperCase();

        btnCreateVideo.setText(text);

        Button btnViewVideo = findViewById(R.id.btnViewVideo);
        btnViewVideo.setOnClickListener(this);

        findViewById(R.id.imgSetting).setOnClickListener(this);

        AppUtils.applyRobotoFont(this, R.id.btnCreateVideo);
        AppUtils.applyRobotoFont(this, R.id.btnViewVideo);
    }

    /**
     * Preference file and key that persist the exit dialog's "never show again" checkbox.
     * onBackPressed reads the key to skip the dialog.
     */
    private final String exitPrefName = "EXIT_APP_PREF_call_recorder";
    private final String exitSelectionKey = "EXIT_APP_SEL_call_recorder";
    /**
     * Set by the exit dialog's Yes button, so the replayed back press closes the activity instead
     * of prompting again.
     */
    private boolean exitRequested = false;

    public Context asContext() {
        return this;
    }

    /**
     * If permission is missing, this only requests it and returns. The user must tap again after
     * granting to reach the album.
     */
    private void goToVideoAlbum() {
        if (storageHelper.needsPermission()) {
            storageHelper.requestPermission();
            return;
        }

        app.prepareStorage();
        startActivity(new Intent(this, VideoAlbumActivity.class));
    }

    public void handleStorageAction() {
        if (storageHelper.needsPermission()) {
            storageHelper.requestPermission();
        }
    }

    /**
     * Starting a new project clears edit mode and the chosen music, and the temp folders when the
     * temp directory exists.
     */
    private void goToImageSelection() {
        if (storageHelper.needsPermission()) {
            storageHelper.requestPermission();
            return;
        }

        // Storage is prepared, and the application's edit mode and music choice are reset, before
        // the temp folders are cleared.
        app.prepareStorage();
        app.isEditMode = false;
        app.setSelectedMusic(null);

        if (FileUtils.TEMP_DIRECTORY.exists()) {
            File tempAudioFile = new File(FileUtils.TEMP_IMG_DIRECTORY, "temp1.mp3");
            if (tempAudioFile.exists()) {
                tempAudioFile.delete();
            }
            FileUtils.deleteTempDir();
        }

        startActivity(new Intent(this, ImageSelectionActivity.class));
    }

    /**
     * Builds the exit confirmation and moves the shared exit banner into its container. The
     * checkbox writes its state on every toggle, so unchecking undoes the setting.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_MovieMaker_AlertDialog);
        builder.setTitle(R.string.msg_exit_app);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_exit_app_3, null);
        LinearLayout adContainer = dialogLayout.findViewById(R.id.ll_ads_container_exit);
        attachAdView(adContainer, exitBannerAd);

        CheckBox checkboxExit = dialogLayout.findViewById(R.id.cb_never_show_again);
        checkboxExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences sd = getSharedPreferences(exitPrefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sd.edit();
                editor.putBoolean(exitSelectionKey, isChecked);
                editor.apply();
            }
        });

        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                // exitRequested routes the replayed back press past the prompts. exitPending lets
                // the next onCreate show the launcher normally.
                exitRequested = true;
                exitPending = true;
                exitDialog.dismiss();
                // The 150 ms delay lets the dialog close before the back press is replayed.
                exitAppDelayed();
            }
        });

        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    private void exitAppDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                onBackPressed();
            }
        }, 150L);

    }

    /**
     * A confirmed exit bumps the show-ads count and closes. Otherwise, when storage permission is
     * granted, the feedback dialog gets the first chance, then the exit dialog appears unless
     * "never show again" is stored.
     */
    @Override
    public void onBackPressed() {
        boolean feedbackShown = false;
        if (exitRequested) {
            exitRequested = false;
            // The count is capped at 3: at 2 it becomes 3, and at 3 it stays 3.
            if (AppUtils.getShowAdsCount(this) < 3) {
                AppUtils.setShowAdsCount(this, AppUtils.getShowAdsCount(this) + 1);
            }
        } else {
            try {
                if (!storageHelper.needsPermission()) {
                    String string = getResources().getString(R.string.feedback_suggestion);
                    // Any exception from the feedback prompt counts as not shown, so the exit flow
                    // continues.
                    feedbackShown = FeedbackDialog.showIfNeeded(this, 1, getString(R.string.email_app), string);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                feedbackShown = false;
            }

            // The activity stays open behind the feedback dialog, and finishOnResume closes it
            // when the user returns.
            if (feedbackShown) {
                exitPending = true;
                finishOnResume = true;
                return;
            } else {

                SharedPreferences shp = getSharedPreferences(exitPrefName, Context.MODE_PRIVATE);

                boolean exitAutoSelected = shp.getBoolean(exitSelectionKey, false);

                if (!exitAutoSelected) {
                    showExitDialog();
                    return;
                } else if (AppUtils.getShowAdsCount(this) < 3) {
                    AppUtils.setShowAdsCount(this, AppUtils.getShowAdsCount(this) + 1);
                }
            }
        }
        exitPending = true;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {

            case R.id.btnCreateVideo:
                // Permission is checked here and again in the navigation method. lastClickedId
                // records only clicks that pass the check.
                if (storageHelper.needsPermission()) {
                    storageHelper.requestPermission();
                } else {
                    lastClickedId = R.id.btnCreateVideo;
                    goToImageSelection();
                }
                break;
            case R.id.btnViewVideo:
                if (storageHelper.needsPermission()) {
                    storageHelper.requestPermission();
                } else {
                    lastClickedId = R.id.btnViewVideo;
                    goToVideoAlbum();
                }

                break;
            case R.id.imgSetting:

                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            // Sends the app's store listing as plain text to any app that handles ACTION_SEND.
            case R.id.btn_share_video:
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.selnetro.android");
                i.setType("text/plain");
                startActivity(i);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before the layout, so failures in the rest of onCreate are
        // reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.main_layout);
        initService();
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted.
        mNotificationManager.cancelAll();

        app = MyApplication.getInstance();

        setSubHeader();

        initStorageHelper();

        splashLayout = findViewById(R.id.rl_splash);
        progressLayout = findViewById(R.id.progress_loading);
        homeBannerContainer = findViewById(R.id.ll_banner_ads_home);

        giftAdsButton = findViewById(R.id.btn_gift_ads);
        giftAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (giftInterstitialAd != null && giftInterstitialAd.isLoaded())
                    giftInterstitialAd.show();
            }
        });
        shareButton = findViewById(R.id.btn_share_video);
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                loadOpenAppInterstitial(getString(R.string.inter_open_app_retry0));
            }
        };

        Handler handler = new Handler();
        // A zero delay still defers the interstitial load until after onCreate returns, on the
        // main thread.
        handler.postDelayed(run, 0);

        loadBannersInBackground();

        // The countdown starts before the routing below, so every branch that finishes must cancel
        // it.
        startSplashTimer();

        setupButtons();

        // Routing order: a running CreateVideoService with no pending path goes to
        // ProgressActivity, and a pending path goes to VideoPlayActivity. A launch with
        // exitPending true stays and resets the previous selection, and anything else finishes at
        // once.
        if (app.isServiceRunning(this, CreateVideoService.class) &&
                pendingVideoPath.equals("")) {
            startActivity(new Intent(this, ProgressActivity.class));
            overridePendingTransition(0, 0);
            splashTimer.cancel();
            finish();
            return;
        }
        else if (!pendingVideoPath.equals("")) {
            Intent i = new Intent(this, VideoPlayActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(Intent.EXTRA_TEXT, pendingVideoPath);
            startActivity(i);
            splashTimer.cancel();
            finish();
        } else if (exitPending) {
            exitPending = false;
            // Resetting images, music and index starts the next project from an empty selection.
            app.getSelectedImages().clear();
            app.setSelectedMusic(null);
            app.setSelectedIndex(-1);
            Crashlytics.log("Oncreate done");
        } else {
            splashTimer.cancel();
            finish();
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Storage is prepared only after a grant; a denial leaves the screen unchanged.
        if (storageHelper.needsPermission()) {
            return;
        }

        app.prepareStorage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity as in the foreground, so the splash countdown can end and show the
        // interstitial.
        markAdShown();
        if (finishOnResume) {
            finishOnResume = false;
            finish();
        } else {
            if (exitAdView != null) {
                exitAdView.resume();
            }

            AppUtils.applyKeepScreenOn(this);
        }
    }

    @Override
    protected void onStop() {
        // Clearing the flag here means a pending finish fires only if the activity resumes without
        // having been stopped in between.
        super.onStop();
        finishOnResume = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad views this instance holds when the activity is destroyed.
        if (exitAdView != null) exitAdView.destroy();
        if (homeBannerAd != null) homeBannerAd.destroy();
    }

}
