/*
 * Runs the settings screen. onCreate inflates the layout, then setViews finds the views and starts
 * the banner, setListeners wires the rows and the two switches, and initStateSwitch sets the
 * switches from AppUtils. That order is needed because the listeners and the initial state both
 * use the switch fields that setViews fills. A tap on a row goes through onClick, which either
 * starts another screen or calls one of the email, share or store helpers, while each switch
 * writes its state back through AppUtils as it changes. The banner AdView field is shared by
 * loadBanner, its listener and the lifecycle methods, which resume, pause and destroy it.
 */
package com.selnetro.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.banana.lib.ActivityHelper;
import com.banana.lib.AppActions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.selnetro.android.util.FeatureFlags;
import com.selnetro.android.R;
import com.selnetro.android.util.AdHelper;
import com.selnetro.android.util.AppUtils;
import com.videolib.libffmpeg.FileUtils;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private SwitchCompat standbySwitch, hideIconSwitch;
    private AdView adView;
    LinearLayout bannerLayout = null;
    /**
     * Counts fallback attempts in the current banner chain: 0 means the first id is in use, and 1
     * or 2 means a fallback id. It goes back to 0 after a successful load or after the last
     * failure.
     */
    int adRetryCount = 0;
    TextView locationPathView;

    /**
     * Returns the versionName of this app's own package, or an empty string if the lookup throws.
     * The feedback subjects use it as their version tag.
     */
    private String getVersionName(Context appContext) {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("log", e.getMessage());
            return "";
        }
    }

    /**
     * Must run before setListeners and initStateSwitch, which use the switch fields set here. The
     * action bar shows only the up arrow, with no title, and the two section headings are
     * upper-cased at runtime from string resources.
     */
    private void setViews() {
        this.toolbar = super.findViewById(R.id.toolbar);
        this.standbySwitch = super.findViewById(R.id.btn_action_allow_standby);
        this.hideIconSwitch = super.findViewById(R.id.btn_action_hide_icon);
        super.setSupportActionBar(this.toolbar);
        super.getSupportActionBar().setHomeButtonEnabled(true);
        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) super.findViewById(R.id.tv_advance_title)).setText(super.getString(R.string.advance).toUpperCase());
        ((TextView) super.findViewById(R.id.tv_basic_title)).setText(super.getString(R.string.basic).toUpperCase());
        locationPathView = super.findViewById(R.id.tv_location_path);
        ((TextView) super.findViewById(R.id.tv_note)).setText("[" + super.getString(R.string.default_location) + super.getString(R.string.note_pink_new_location) + "]");
        bannerLayout = super.findViewById(R.id.ll_banner_bottom);
        // Starts the banner chain with the first id. On failure the listener in loadBanner moves
        // on to banner_common_1 and then to banner_common_2.
        loadBanner(super.getString(R.string.banner_common_0));
    }

    /**
     * Does nothing unless FeatureFlags.isEnabled() is true. Each call destroys and replaces adView,
     * and the listener reads that field, so it always acts on the newest banner.
     */
    private void loadBanner(String adId) {
        if (FeatureFlags.isEnabled()) {
            if (adView != null) adView.destroy();
            adView = AdHelper.loadBanner(this, adId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    // retry with the fallback banner ids, at most twice
                    if (adRetryCount < 2) {
                        // Trace: on the first failure the count goes from 0 to 1 and
                        // banner_common_1 loads. On the second it goes from 1 to 2 and
                        // banner_common_2 loads. On the third it is already 2, so the else branch
                        // runs and no further id is tried.
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadBanner(getString(R.string.banner_common_1));
                        } else if (adRetryCount == 2) {
                            loadBanner(getString(R.string.banner_common_2));
                        }
                    } else {
                        // Reached on the third failure in a row. Resetting lets a later chain
                        // start again from the first fallback.
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success ends the chain, so the next failure starts the fallbacks over from
                    // banner_common_1.
                    adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    //add the AdView to the banner layout
                    LauncherActivity.attachAdView(bannerLayout, adView);
                }
            });
        }
    }

    /**
     * Builds an ACTION_SENDTO intent with a mailto: URI, aimed at apps that handle mail links,
     * with the given subject and an empty body. It is shown through a chooser titled chooserTitle,
     * and if no activity can take it, a short toast appears instead of an exception.
     */
    private void sendEmail(String subject, String chooserTitle, String emailAddress) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String mailtoPrefix = "mailto:";
        Uri mailUri = Uri.parse(mailtoPrefix + emailAddress);
        intent.setData(mailUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_client_toast3), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes each of the ten settings rows to onClick on this activity. The two switches get their
     * own listeners instead.
     */
    private void setListeners() {
        super.findViewById(R.id.action_defaul_file_name).setOnClickListener(this);
        super.findViewById(R.id.action_location_to_save_the_video).setOnClickListener(this);
        super.findViewById(R.id.action_feedback).setOnClickListener(this);
        super.findViewById(R.id.action_feedback_1).setOnClickListener(this);
        super.findViewById(R.id.action_feedback_2).setOnClickListener(this);
        super.findViewById(R.id.action_rate_app).setOnClickListener(this);
        super.findViewById(R.id.action_share_app).setOnClickListener(this);
        super.findViewById(R.id.action_call_recorder).setOnClickListener(this);
        super.findViewById(R.id.action_more_app).setOnClickListener(this);
        super.findViewById(R.id.action_pravicy).setOnClickListener(this);
        // standbySwitch and hideIconSwitch are found in setViews, so that must run before this.
        standbySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Saves on every change, including changes caused by setChecked in
                // initStateSwitch.
                AppUtils.saveAllowStandby(isChecked);
            }
        });
        hideIconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppUtils.saveHideIcon(isChecked);
            }
        });
    }

    /**
     * Runs after setListeners, so a setChecked that changes a switch fires its listener and saves
     * the same value back through AppUtils.
     */
    private void initStateSwitch() {
        hideIconSwitch.setChecked(AppUtils.isIconHidden());
        standbySwitch.setChecked(AppUtils.isStandbyAllowed());
    }

    /**
     * Passes the app email address and a tag of the form prefix.version to
     * AppActions.sendFeedback. For example, prefix "X" and version "2.1" give "X.2.1"; if the
     * version lookup failed, the tag ends in a bare dot.
     */
    private void sendEmailFeedBack() {
        StringBuilder builder = new StringBuilder(this.getResources().getString(R.string.app_name_prefix)).
                append(".").
                append(this.getVersionName(this));
        AppActions.sendFeedback(this, this.getResources().getString(R.string.email_app), builder.toString());
    }

    /**
     * The subject is the report title, a space, the prefix, a dot and the version, for example
     * "Report X.2.1". The chooser uses the report title alone.
     */
    private void sendFeedBack() {
        sendEmail(new StringBuilder(this.getResources().getString(R.string.title_str_report_problem)).
                append(" ").
                append(this.getResources().getString(R.string.app_name_prefix)).
                append(".").
                append(this.getVersionName(this)).
                toString(), this.getResources().getString(R.string.title_str_report_problem), this.getResources().getString(R.string.email_app));
    }

    /**
     * Same subject shape as sendFeedBack, but the subject takes title_help_correct_translation and
     * the chooser title uses a different string, str_help_correct_translation.
     */
    private void helpCorrectTranslation() {
        sendEmail(new StringBuilder(this.getResources().getString(R.string.title_help_correct_translation)).
                append(" ").
                append(this.getResources().getString(R.string.app_name_prefix)).
                append(".").
                append(this.getVersionName(this)).
                toString(), this.getResources().getString(R.string.str_help_correct_translation), this.getResources().getString(R.string.email_app));
    }

    /**
     * Shares a plain-text Play Store link built from this app's package name through a chooser
     * titled share_with.
     */
    private void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)));
    }

    /**
     * Cases that set intent break out and share the startActivity at the end, while cases that act
     * on their own return. Share also breaks but leaves intent null, so nothing more starts, and
     * an unlisted id leaves it null too.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.action_defaul_file_name: {
                intent = new Intent(this, EditFileNameActivity.class);
                break;
            }
            case R.id.action_location_to_save_the_video: {
                intent = new Intent(this, TreeViewActivity.class);
                break;
            }
            case R.id.action_rate_app:
                AppActions.rateApp(SettingActivity.this, getString(R.string.email_app), SettingActivity.this.getString(R.string.app_name));
                return;
            case R.id.action_feedback:
                sendEmailFeedBack();
                return;
            case R.id.action_feedback_1:
                helpCorrectTranslation();
                return;
            case R.id.action_feedback_2:
                sendFeedBack();
                return;
            case R.id.action_pravicy:
                String policyUrl = super.getString(R.string.policy_privacy);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl));
                break;
            case R.id.action_share_app:
                shareApp();
                break;
            case R.id.action_call_recorder:
                // open the store app, fall back to the web page
                try {
                    intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getString(R.string.package_call_recorder))
                    );
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.package_call_recorder))
                    );
                    startActivity(intent);
                }
                // Returns so that the intent already started in the try or the catch is not
                // started a second time below.
                return;
            case R.id.action_more_app:
                AppActions.openMoreApps(this);
                return;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Any exception from ActivityHelper.onActivityCreate is caught and ignored, so the screen
     * still opens.
     */
    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        super.setContentView(R.layout.activity_setting);
        setViews();
        setListeners();
        initStateSwitch();
        try {
            ActivityHelper.onActivityCreate(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * The up arrow acts like back. The call still passes to the superclass, and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The banner resumes before super.onResume. The location label is refreshed on every resume,
     * not only at creation, so it is current after returning from another screen.
     */
    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        AppUtils.init(this);
        locationPathView.setText(FileUtils.getAppDirectory().getAbsolutePath().toString());
    }

    /**
     * Pauses the banner on stop, which pairs with the resume in onResume. The final destroy
     * happens in onDestroy.
     */
    @Override
    protected void onStop() {
        if (adView != null) {
            adView.pause();
        }
        super.onStop();
    }

}
