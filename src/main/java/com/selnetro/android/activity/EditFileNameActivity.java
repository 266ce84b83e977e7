/*
 * Lets the user choose whether saved files are named by a timestamp or by a custom prefix, and
 * stores that choice on leaving the screen. onCreate binds the views, fills the date and stored
 * name from AppUtils, then wires the listeners. The radio group's listener sets usePrefix and the
 * text colours. The OK and cancel buttons open and close the inline prefix editor. onBackPressed,
 * which is also reached from the toolbar's up arrow, persists either the prefix or an empty
 * string.
 */
package com.selnetro.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.selnetro.android.R;
import com.selnetro.android.util.AppUtils;

public class EditFileNameActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private RadioButton prefixRadio;
    private RadioButton defaultDateRadio;
    private TextView prefixResultText;
    private EditText fileNameInput;
    private TextView dateText;
    /**
     * Set only by the radio group listener and read in onBackPressed to decide what gets saved.
     */
    private boolean usePrefix;

    // Ads
    LinearLayout bannerLayout = null;
    private AdView adView;
    int unusedCount = 0;

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        dateText = findViewById(R.id.tv_date);
        prefixResultText = findViewById(R.id.tv_prefix_result);
        defaultDateRadio = findViewById(R.id.rb_default_date);
        prefixRadio = findViewById(R.id.rb_prefix);
        fileNameInput = findViewById(R.id.input_file_name);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        bannerLayout = findViewById(R.id.ll_banner_bottom);
    }

    /**
     * Paints the selected option's rows white and the other option's rows gray_text; true
     * highlights the date row.
     */
    private void updateTextColors(boolean isDefaultDate) {
        if (isDefaultDate) {
            prefixRadio.setTextColor(getResources().getColor(R.color.gray_text));
            prefixResultText.setTextColor(getResources().getColor(R.color.gray_text));
            defaultDateRadio.setTextColor(getResources().getColor(R.color.white));
            dateText.setTextColor(getResources().getColor(R.color.white));
        } else {
            prefixRadio.setTextColor(getResources().getColor(R.color.white));
            prefixResultText.setTextColor(getResources().getColor(R.color.white));
            defaultDateRadio.setTextColor(getResources().getColor(R.color.gray_text));
            dateText.setTextColor(getResources().getColor(R.color.gray_text));
        }
    }

    private void setupListeners() {
        findViewById(R.id.action_ok).setOnClickListener(this);
        findViewById(R.id.action_cancel).setOnClickListener(this);

        RadioGroup rgSwitch = findViewById(R.id.rb_group);
        // The listener is registered before the initial check call below, so that call also runs
        // it and sets usePrefix and the colours on first display.
        rgSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_prefix:
                        usePrefix = true;
                        // Switching to prefix mode with no name yet opens the editor and hides the
                        // empty result; with an existing name the editor stays closed.
                        if (prefixResultText.getText().toString().trim().equals("")) {
                            findViewById(R.id.layout_prefix).setVisibility(View.VISIBLE);
                            prefixResultText.setVisibility(View.GONE);
                        }
                        updateTextColors(false);
                        break;

                    case R.id.rb_default_date:
                        usePrefix = false;
                        findViewById(R.id.layout_prefix).setVisibility(View.GONE);
                        // Clears any error left on the input so it does not linger when the editor
                        // is reopened.
                        fileNameInput.setError(null);
                        updateTextColors(true);
                        break;

                    default:
                        break;
                }
            }
        });

        // Decide default button for setting up
        rgSwitch.check(prefixResultText.getText().toString().trim().equals("")
                ? R.id.rb_default_date
                : R.id.rb_prefix);
    }

    /**
     * Must run before setupListeners, because the initial radio choice depends on whether
     * prefixResultText holds a name.
     */
    private void populateTexts() {
        dateText.setText(AppUtils.getTimestampName());
        prefixResultText.setText(AppUtils.getDefaultFileName(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routing the up arrow through onBackPressed means the name is saved on both ways out.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In date mode an empty string is stored; otherwise the trimmed prefix, so " scan " is
        // saved as "scan".
        AppUtils.saveDefaultFileName(this, usePrefix ? prefixResultText.getText().toString().trim() : "");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel closes the editor without touching the result text; if that text was empty
            // and prefix mode is on, leaving saves "".
            case R.id.action_cancel:
                findViewById(R.id.layout_prefix).setVisibility(View.GONE);
                prefixResultText.setVisibility(View.VISIBLE);
                break;

            case R.id.action_ok:
                // Whitespace-only input counts as empty and keeps the editor open; otherwise the
                // untrimmed text becomes the result, and it is trimmed only when saved.
                if (fileNameInput.getText().toString().trim().equals("")) {
                    fileNameInput.setError("");
                } else {
                    findViewById(R.id.layout_prefix).setVisibility(View.GONE);
                    prefixResultText.setVisibility(View.VISIBLE);
                    prefixResultText.setText(fileNameInput.getText().toString());
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_file_name);

        initViews();
        populateTexts();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onResume() {
        // Every ad call is guarded against a null adView; the ad resumes before super.onResume and
        // pauses in onStop.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();

        AppUtils.applyKeepScreenOn(this);
    }

    @Override
    protected void onStop() {
        if (adView != null) {
            adView.pause();
        }
        super.onStop();
    }
}
