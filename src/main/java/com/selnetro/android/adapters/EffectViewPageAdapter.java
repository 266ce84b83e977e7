/*
 * Pages through every THEMES value four at a time in a ViewPager. Each page shows four cards, each
 * with a theme thumbnail, an "effect N" label numbered from 1 by list index, and a check box
 * marking the application's current theme. On a short last page, unused cards and labels are
 * hidden, and their slots reuse the last real theme so every list lookup stays in range. A tap on
 * a card for a different theme takes effect only while the preview activity's saveEnabled is true.
 * It then updates the application's theme state, restarts creation and refreshes the pager.
 * Because getItemPosition returns POSITION_NONE, each refresh rebuilds the live pages and redraws
 * every check box from application.currentTheme.
 */
package com.selnetro.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.movienaker.movie.themes.THEMES;
import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.activity.PreviewActivity;
import com.selnetro.android.view.ScaleCardLayout;

import java.util.ArrayList;
import java.util.Arrays;

public class EffectViewPageAdapter extends PagerAdapter {
    /**
     * Holds every enum constant in declaration order. Page p covers list indexes 4p to 4p+3.
     */
    private ArrayList<THEMES> list;
    private Context mContext;
    private PreviewActivity previewActivity;
    private MyApplication application;
    private LayoutInflater inflater;

    public EffectViewPageAdapter(PreviewActivity activity) {
        previewActivity = activity;
        list = new ArrayList<THEMES>(Arrays.asList(THEMES.values()));
        Log.i("jdoe_EffectAdapter", list.size() + " ");
        inflater = LayoutInflater.from(previewActivity);
        application = MyApplication.getInstance();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the view that instantiateItem added, so it is removed directly from
        // the container.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // This is the ceiling of size / 4. For example, 8 themes give 2 pages, 10 themes give 2 +
        // 1 = 3 pages, and 0 themes give no pages.
        if (list.size() % 4 == 0) {
            return list.size() / 4;
        } else {
            return list.size() / 4 + 1;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as stale on notifyDataSetChanged, so the ViewPager
        // destroys the live pages and instantiates them again.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so identity is all that
        // needs checking.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The page is inflated without a parent and is attached to the container only at the end
        // of this method.
        View itemView = inflater.inflate(R.layout.pager_effect, null);

        ScaleCardLayout item2 = itemView.findViewById(R.id.item2);
        ScaleCardLayout item3 = itemView.findViewById(R.id.item3);
        ScaleCardLayout item4 = itemView.findViewById(R.id.item4);

        final CheckBox cbSelect1 = itemView.findViewById(R.id.cbSelect1);
        View clickableView1 = itemView.findViewById(R.id.clickableView1);
        ImageView ivThumb1 = itemView.findViewById(R.id.ivThumb1);
        TextView tvThemeName1 = itemView.findViewById(R.id.tvThemeName1);

        final CheckBox cbSelect2 = itemView.findViewById(R.id.cbSelect2);
        View clickableView2 = itemView.findViewById(R.id.clickableView2);
        ImageView ivThumb2 = itemView.findViewById(R.id.ivThumb2);
        TextView tvThemeName2 = itemView.findViewById(R.id.tvThemeName2);

        final CheckBox cbSelect3 = itemView.findViewById(R.id.cbSelect3);
        View clickableView3 = itemView.findViewById(R.id.clickableView3);
        ImageView ivThumb3 = itemView.findViewById(R.id.ivThumb3);
        TextView tvThemeName3 = itemView.findViewById(R.id.tvThemeName3);

        final CheckBox cbSelect4 = itemView.findViewById(R.id.cbSelect4);
        View clickableView4 = itemView.findViewById(R.id.clickableView4);
        ImageView ivThumb4 = itemView.findViewById(R.id.ivThumb4);
        TextView tvThemeName4 = itemView.findViewById(R.id.tvThemeName4);

        int pos1 = 0;
        int pos2 = 0;
        int pos3 = 0;
        int pos4 = 0;
        // A page is full when index 4p+3 exists. With 10 themes, page 0 holds 0–3 and page 1 holds
        // 4–7, while page 2 fails this test because 11 > 9.
        if (4 * position + 3 <= list.size() - 1) {
            pos1 = 4 * position;
            pos2 = 4 * position + 1;
            pos3 = 4 * position + 2;
            pos4 = 4 * position + 3;
        } else {
            // One theme is left on this page, so all four slots reuse it and cards 2–4 are hidden.
            // With 9 themes, page 2 has 4 × 2 = 8, which is the last index.
            if (list.size() % 4 == 1 && 4 * position == list.size() - 1) {
                pos1 = 4 * position;
                pos2 = pos1;
                pos3 = pos1;
                pos4 = pos1;
                // INVISIBLE hides these cards while keeping their space in the layout.
                item2.setVisibility(View.INVISIBLE);
                item3.setVisibility(View.INVISIBLE);
                item4.setVisibility(View.INVISIBLE);
                tvThemeName2.setVisibility(View.INVISIBLE);
                tvThemeName3.setVisibility(View.INVISIBLE);
                tvThemeName4.setVisibility(View.INVISIBLE);
            } else if (list.size() % 4 == 2 && 4 * position + 1 == list.size() - 1) {
                pos1 = 4 * position;
                pos2 = pos1 + 1;
                pos3 = pos2;
                pos4 = pos2;
                item3.setVisibility(View.INVISIBLE);
                item4.setVisibility(View.INVISIBLE);
                tvThemeName3.setVisibility(View.INVISIBLE);
                tvThemeName4.setVisibility(View.INVISIBLE);
            } else if (list.size() % 4 == 3 && 4 * position + 2 == list.size() - 1) {
                pos1 = 4 * position;
                pos2 = pos1 + 1;
                pos3 = pos1 + 2;
                pos4 = pos3;
                item4.setVisibility(View.INVISIBLE);
                tvThemeName4.setVisibility(View.INVISIBLE);
            }
        }
        // Images are requested through the application context, so these loads are not tied to the
        // activity's lifecycle.
        Glide.with(application).load(list.get(pos1).getThemeDrawable()).into(ivThumb1);
        Glide.with(application).load(list.get(pos2).getThemeDrawable()).into(ivThumb2);
        Glide.with(application).load(list.get(pos3).getThemeDrawable()).into(ivThumb3);
        Glide.with(application).load(list.get(pos4).getThemeDrawable()).into(ivThumb4);

        // Labels use the 1-based list index, so the theme at index 8 is labelled with the effect
        // string followed by " 9".
        tvThemeName1.setText(previewActivity.getString(R.string.effect) + " " + (pos1 + 1));
        tvThemeName2.setText(previewActivity.getString(R.string.effect) + " " + (pos2 + 1));
        tvThemeName3.setText(previewActivity.getString(R.string.effect) + " " + (pos3 + 1));
        tvThemeName4.setText(previewActivity.getString(R.string.effect) + " " + (pos4 + 1));
        // Enums are compared by identity. On a short last page, the hidden duplicate slots hold
        // the same theme as a visible one, so they get the same checked state.
        cbSelect1.setChecked(list.get(pos1) == application.currentTheme);
        cbSelect2.setChecked(list.get(pos2) == application.currentTheme);
        cbSelect3.setChecked(list.get(pos3) == application.currentTheme);
        cbSelect4.setChecked(list.get(pos4) == application.currentTheme);

        // The slot index is copied into a final local because the anonymous listener captures it.
        final int finalPos1 = pos1;
        clickableView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored when its theme is already current or when the activity's
                // saveEnabled is false.
                if (list.get(finalPos1) != application.currentTheme && previewActivity.saveEnabled) {
                    // The boxes are updated at once for this page. The rebuild triggered by
                    // notifyDataSetChanged then redraws them from currentTheme.
                    cbSelect1.setChecked(true);
                    cbSelect2.setChecked(false);
                    cbSelect3.setChecked(false);
                    cbSelect4.setChecked(false);
                    // The selected-theme collection is cleared before the new current theme and
                    // its name are stored.
                    application.selectedThemes.clear();
                    application.currentTheme = list.get(finalPos1);
                    application.setThemeName(list.get(finalPos1).toString());
                    // Creation restarts only after currentTheme and the theme name have both been
                    // updated on the application.
                    previewActivity.restartCreation();
                    // Refreshing the pager also clears the check mark from a previously selected
                    // card on another live page.
                    notifyDataSetChanged();
                }
            }
        });
        // Card 2 follows the same rule as card 1, but with this slot's theme and box.
        final int finalPos2 = pos2;
        clickableView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list.get(finalPos2) != application.currentTheme && previewActivity.saveEnabled) {
                    cbSelect1.setChecked(false);
                    cbSelect2.setChecked(true);
                    cbSelect3.setChecked(false);
                    cbSelect4.setChecked(false);
                    application.selectedThemes.clear();
                    application.currentTheme = list.get(finalPos2);
                    application.setThemeName(list.get(finalPos2).toString());
                    previewActivity.restartCreation();
                    notifyDataSetChanged();
                }
            }
        });
        // Card 3 follows the same rule as card 1, but with this slot's theme and box.
        final int finalPos3 = pos3;
        clickableView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list.get(finalPos3) != application.currentTheme && previewActivity.saveEnabled) {
                    cbSelect1.setChecked(false);
                    cbSelect2.setChecked(false);
                    cbSelect3.setChecked(true);
                    cbSelect4.setChecked(false);
                    application.selectedThemes.clear();
                    application.currentTheme = list.get(finalPos3);
                    application.setThemeName(list.get(finalPos3).toString());
                    previewActivity.restartCreation();
                    notifyDataSetChanged();
                }
            }
        });
        // Card 4 follows the same rule as card 1, but with this slot's theme and box.
        final int finalPos4 = pos4;
        clickableView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list.get(finalPos4) != application.currentTheme && previewActivity.saveEnabled) {
                    cbSelect1.setChecked(false);
                    cbSelect2.setChecked(false);
                    cbSelect3.setChecked(false);
                    cbSelect4.setChecked(true);
                    application.selectedThemes.clear();
                    application.currentTheme = list.get(finalPos4);
                    application.setThemeName(list.get(finalPos4).toString());
                    previewActivity.restartCreation();
                    notifyDataSetChanged();
                }
            }
        });
        // The page must be attached before it is returned, because the returned view is also the
        // key that destroyItem removes later.
        container.addView(itemView);
        return itemView;
    }
}
