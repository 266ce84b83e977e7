/*
 * Shows a fixed set of seconds-per-image values as tappable items. The item equal to the
 * application's current seconds-per-image is marked selected with black text, and all others get
 * white text. A tap stores the value on both the preview activity and the application. It then
 * picks stepSize and timeOffset by value, sets frameCount to their quotient, restarts preview
 * playback and rebinds every item so the highlight moves. All derived timing state lives on the
 * shared application object, not in the adapter.
 */
package com.selnetro.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.activity.PreviewActivity;

public class DurationAdapter extends RecyclerView.Adapter<DurationAdapter.Holder> {
    /**
     * The array order fixes item positions. Every value here matches one of the click handler's
     * branches, so none of these values reaches its fallback.
     */
    private Float[] duration = {1.0f, 1.5f, 2.0f, 2.5f, 3f, 3.5f, 4f, 5f, 6f, 7f, 8f};
    PreviewActivity activity;
    LayoutInflater inflater;
    MyApplication application;

    public DurationAdapter(PreviewActivity previewActivity, MyApplication application) {
        this.activity = previewActivity;
        this.application = application;
        this.inflater = LayoutInflater.from(previewActivity);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.rv_item_duration, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The text is Float.toString of the value, so 1.0f shows as "1.0" and 3f shows as "3.0".
        holder.textView.setText(duration[position] + "");
        final float dur = duration[position];
        // Selection uses exact equality. An item is highlighted only when the stored value equals
        // one of the array entries exactly.
        holder.textView.setSelected(dur == application.getSecondsPerImage());
        if (dur == application.getSecondsPerImage()) {
            holder.textView.setTextColor(activity.getResources().getColor(R.color.black));
        } else {
            holder.textView.setTextColor(activity.getResources().getColor(R.color.white));
        }
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.secondsPerImage = dur;
                application.setSecondsPerImage(activity.secondsPerImage);
                // In each branch the subtracted offset is 21 times the stepSize (0.84 = 21 × 0.04
                // and 2.31 = 21 × 0.11), so frameCount comes to about dur / stepSize − 21. For 1.0
                // that is 0.16 / 0.04 = 4, and for 1.5 it is 0.66 / 0.04 = 16.5, which truncates
                // to 16.
                if (dur == 1f || dur == 1.5f) {
                    application.stepSize = 0.04f;
                    application.timeOffset = dur - 0.84f;
                } else if (dur == 2.0f || dur == 2.5f) {
                    application.stepSize = 0.05f;
                    application.timeOffset = dur - 1.0500001f;
                } else if (dur == 3f || dur == 3.5f) {
                    application.stepSize = 0.06f;
                    application.timeOffset = dur - 1.26f;
                } else if (dur == 4f) {
                    application.stepSize = 0.07f;
                    application.timeOffset = dur - 1.47f;
                } else if (dur == 5f) {
                    application.stepSize = 0.08f;
                    application.timeOffset = dur - 1.68f;
                } else if (dur == 6f) {
                    application.stepSize = 0.09f;
                    application.timeOffset = dur - 1.8900001f;
                } else if (dur == 7f) {
                    application.stepSize = 0.1f;
                    application.timeOffset = dur - 2.1000001f;
                } else if (dur == 8f) {
                    application.stepSize = 0.11f;
                    application.timeOffset = dur - 2.31f;
                } else {
                    // Unknown duration: refresh without recomputing the frame count
                    activity.restartPlayback();
                    notifyDataSetChanged();
                    return;
                }
                // This line is reached only after one of the branches has set both stepSize and
                // timeOffset. The int cast drops any fractional part.
                application.frameCount = (int) (application.timeOffset / application.stepSize);
                // Playback restarts only after secondsPerImage, stepSize, timeOffset and
                // frameCount have all been updated.
                activity.restartPlayback();
                // Rebinding every item moves the selected state and text colour to the newly
                // stored value.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return duration.length;
    }

    public class Holder extends RecyclerView.ViewHolder {
        TextView textView;

        public Holder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.item_duration);
        }
    }
}
