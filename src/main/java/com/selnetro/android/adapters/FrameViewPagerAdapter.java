/*
 * Pages through frame drawables four at a time, each page holding four cards with a thumbnail and
 * a checkbox. instantiateItem maps a page index to four array slots, hides cards past the end of
 * the array, and checks whichever card's id equals the activity's current frame. A tap on an
 * unselected card, when the activity allows changes, stores that id with activity.setFrame and
 * calls notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, every page is then
 * rebuilt, so checkmarks on other pages follow the new frame. Card one's handler also renders the
 * chosen frame into FileUtils.frameFile.
 */
package com.selnetro.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.activity.PreviewActivity;
import com.selnetro.android.util.BitmapUtils;
import com.selnetro.android.view.ScaleCardLayout;
import com.videolib.libffmpeg.FileUtils;

import java.io.FileOutputStream;

public class FrameViewPagerAdapter extends PagerAdapter {

    PreviewActivity activity;
    /**
     * Frame resource ids in display order; slot i sits on page i / 4 as card i % 4 + 1. Index 0
     * holds -1, which card one's handler passes to setFrame without writing a file. The array has
     * 31 entries, so the pager has 8 pages and the last page holds three cards.
     */
    private int[] drawable = {-1, R.drawable.fr1, R.drawable.fr25, R.drawable.fr26, R.drawable.fr27, R.drawable.fr28, R.drawable.fr29,
            R.drawable.fr30, R.drawable.fr2, R.drawable.fr3, R.drawable.fr4, R.drawable.fr5, R.drawable.fr6, R.drawable.fr7,
            R.drawable.fr8, R.drawable.fr9, R.drawable.fr10, R.drawable.fr11, R.drawable.fr12, R.drawable.fr13, R.drawable.fr14,
            R.drawable.fr15, R.drawable.fr16, R.drawable.fr17, R.drawable.fr18, R.drawable.fr19, R.drawable.fr20,
            R.drawable.fr21, R.drawable.fr22, R.drawable.fr23, R.drawable.fr24};

    public FrameViewPagerAdapter(PreviewActivity activity) {
        this.activity = activity;
        Glide.with(activity);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Rounds the division up: 31 entries give 31 / 4 = 7 full pages, plus 1 for the remaining
     * three, so 8.
     */
    @Override
    public int getCount() {
        // Each page shows four frames
        if (drawable.length % 4 == 0) {
            return drawable.length / 4;
        } else {
            return drawable.length / 4 + 1;
        }
    }

    /**
     * POSITION_NONE makes the pager treat every page as gone after notifyDataSetChanged, so it
     * destroys and re-instantiates them and checkbox states are recomputed from
     * activity.getFrame().
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final int frameId1, frameId2, frameId3, frameId4;
        // Inflated without a parent; the view is attached with container.addView at the end and
        // returned as the page key.
        View view = ((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pager_effect, null);
        ScaleCardLayout item2 = view.findViewById(R.id.item2);
        ScaleCardLayout item3 = view.findViewById(R.id.item3);
        ScaleCardLayout item4 = view.findViewById(R.id.item4);

        // On the last, incomplete page the unused cards are hidden
        if (position * 4 + 3 <= drawable.length - 1) {
            frameId1 = drawable[position * 4];
            frameId2 = drawable[position * 4 + 1];
            frameId3 = drawable[position * 4 + 2];
            frameId4 = drawable[position * 4 + 3];
        } else if (drawable.length % 4 == 1 && position * 4 == drawable.length - 1) {
            frameId1 = drawable[position * 4];
            frameId2 = drawable[position * 4];
            frameId3 = drawable[position * 4];
            frameId4 = drawable[position * 4];
            item2.setVisibility(View.INVISIBLE);
            item3.setVisibility(View.INVISIBLE);
            item4.setVisibility(View.INVISIBLE);
        } else if (drawable.length % 4 == 2 && position * 4 + 1 == drawable.length - 1) {
            frameId1 = drawable[position * 4];
            frameId2 = drawable[position * 4 + 1];
            frameId3 = drawable[position * 4 + 1];
            frameId4 = drawable[position * 4 + 1];
            item3.setVisibility(View.INVISIBLE);
            item4.setVisibility(View.INVISIBLE);
        } else if (drawable.length % 4 == 3 && position * 4 + 2 == drawable.length - 1) {
            frameId1 = drawable[position * 4];
            frameId2 = drawable[position * 4 + 1];
            frameId3 = drawable[position * 4 + 2];
            frameId4 = drawable[position * 4 + 2];
            item4.setVisibility(View.INVISIBLE);
        } else {
            // Reached for a page index of getCount() or more; all four ids become 0.
            frameId1 = 0;
            frameId2 = 0;
            frameId3 = 0;
            frameId4 = 0;
        }

        final CheckBox cbSelect1 = view.findViewById(R.id.cbSelect1);
        View clickableView1 = view.findViewById(R.id.clickableView1);
        ImageView ivThumb1 = view.findViewById(R.id.ivThumb1);
        TextView tvThemeName1 = view.findViewById(R.id.tvThemeName1);
        final CheckBox cbSelect2 = view.findViewById(R.id.cbSelect2);
        View clickableView2 = view.findViewById(R.id.clickableView2);
        ImageView ivThumb2 = view.findViewById(R.id.ivThumb2);
        TextView tvThemeName2 = view.findViewById(R.id.tvThemeName2);
        final CheckBox cbSelect3 = view.findViewById(R.id.cbSelect3);
        View clickableView3 = view.findViewById(R.id.clickableView3);
        ImageView ivThumb3 = view.findViewById(R.id.ivThumb3);
        TextView tvThemeName3 = view.findViewById(R.id.tvThemeName3);
        final CheckBox cbSelect4 = view.findViewById(R.id.cbSelect4);
        View clickableView4 = view.findViewById(R.id.clickableView4);
        ImageView ivThumb4 = view.findViewById(R.id.ivThumb4);
        TextView tvThemeName4 = view.findViewById(R.id.tvThemeName4);
        Glide.with(activity).load(frameId1).centerCrop().into(ivThumb1);
        Glide.with(activity).load(frameId2).centerCrop().into(ivThumb2);
        Glide.with(activity).load(frameId3).centerCrop().into(ivThumb3);
        Glide.with(activity).load(frameId4).centerCrop().into(ivThumb4);
        tvThemeName1.setVisibility(View.GONE);
        tvThemeName2.setVisibility(View.GONE);
        tvThemeName3.setVisibility(View.GONE);
        tvThemeName4.setVisibility(View.GONE);
        // A card is checked when its id equals the activity's current frame; on the last page the
        // hidden duplicates may match as well.
        cbSelect1.setChecked(frameId1 == activity.getFrame());
        cbSelect2.setChecked(frameId2 == activity.getFrame());
        cbSelect3.setChecked(frameId3 == activity.getFrame());
        cbSelect4.setChecked(frameId4 == activity.getFrame());

        clickableView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap on the card already selected, and any tap while
                // activity.canChangeFrame is false.
                if (frameId1 != activity.getFrame() && activity.canChangeFrame) {
                    // Checks are set directly for immediate feedback; notifyDataSetChanged then
                    // rebuilds all pages from getFrame(), which clears a checkmark left on another
                    // page.
                    cbSelect1.setChecked(true);
                    cbSelect2.setChecked(false);
                    cbSelect3.setChecked(false);
                    cbSelect4.setChecked(false);
                    activity.setFrame(frameId1);
                    notifyDataSetChanged();
                    // For any id other than the -1 entry, replaces the frame file: the old file is
                    // deleted, the resource is decoded, scaled to MyApplication.VIDEO_WIDTH by
                    // VIDEO_HEIGHT and written as PNG at quality 100.
                    if (frameId1 != -1) {
                        FileUtils.deleteFile(FileUtils.frameFile);
                        try {
                            Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapFactory.decodeResource(activity.getResources(), frameId1), MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT);
                            FileOutputStream fout = new FileOutputStream(FileUtils.frameFile);
                            // The inner try/finally closes the stream even if compress or flush
                            // throws; the outer catch then ends the attempt silently, keeping the
                            // selection already set above.
                            try {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                                fout.flush();
                            } finally {
                                fout.close();
                            }
                            // Recycling releases the bitmap's pixel memory now rather than waiting
                            // for collection; the bitmap is not touched after this.
                            bitmap.recycle();
                            System.gc();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        // Cards two to four use the same selection rule as card one: update the checks, store the
        // id in the activity and rebuild the pages.
        clickableView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frameId2 != activity.getFrame() && activity.canChangeFrame) {
                    cbSelect1.setChecked(false);
                    cbSelect2.setChecked(true);
                    cbSelect3.setChecked(false);
                    cbSelect4.setChecked(false);
                    activity.setFrame(frameId2);
                    notifyDataSetChanged();
                }
            }
        });

        clickableView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frameId3 != activity.getFrame() && activity.canChangeFrame) {
                    cbSelect1.setChecked(false);
                    cbSelect2.setChecked(false);
                    cbSelect3.setChecked(true);
                    cbSelect4.setChecked(false);
                    activity.setFrame(frameId3);
                    notifyDataSetChanged();
                }
            }
        });

        clickableView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frameId4 != activity.getFrame() && activity.canChangeFrame) {
                    cbSelect1.setChecked(false);
                    cbSelect2.setChecked(false);
                    cbSelect3.setChecked(false);
                    cbSelect4.setChecked(true);
                    activity.setFrame(frameId4);
                    notifyDataSetChanged();
                }
            }
        });
        // The page view is both added and returned as the key, which isViewFromObject compares by
        // identity and destroyItem removes from the container.
        container.addView(view);
        return view;
    }

}
