/*
 * Shows the application's selected images as editable rows with a thumbnail, a 1-based number and
 * remove, edit, zoom and drag controls. Every read and change goes through
 * application.getSelectedImages() and its remove and add helpers, while listSize caps how many
 * rows appear: it starts at 0, grows by one per setSize() call and shrinks on each remove tap.
 * Drags start from the move handle through the ItemTouchHelper given to setTouchHelper, and the
 * ItemTouchCallback listener methods reorder or delete entries and tell the activity when a drag
 * ends. Edit and zoom taps pass the row position to the activity.
 */
package com.selnetro.android.adapters;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.DrawableRequestBuilder;
import com.crashlytics.android.Crashlytics;
import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.model.ImageItem;
import com.selnetro.android.activity.ImageEditActivity;
import com.selnetro.android.util.ItemTouchCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImageEditAdapter extends RecyclerView.Adapter<ImageEditAdapter.Holder> implements ItemTouchCallback.SwipeListener {
    private LayoutInflater inflater;
    private MyApplication application;
    /**
     * Glide is used to load image
     */
    private RequestManager glide;

    private ItemTouchHelper touchHelper;
    ImageEditActivity activity;
    private boolean isShowRemove = true;
    private boolean showEdit = false;
    /**
     * Row cap; getItemCount shows the smaller of this and the list size, so rows appear only as
     * setSize() is called.
     */
    int listSize = 0;

    public ImageEditAdapter(ImageEditActivity activity, boolean showRemove, boolean showEdit) {
        this.application = activity.application;
        inflater = LayoutInflater.from(activity);
        glide = Glide.with(activity);
        this.isShowRemove = showRemove;
        this.showEdit = showEdit;
        this.activity = activity;
    }

    /**
     * Past the end of the list it logs to Crashlytics and returns a new empty ImageItem instead of
     * throwing, so binding a stale position does not crash.
     */
    public ImageItem getItem(int pos) {
        ArrayList<ImageItem> listImages = application.getSelectedImages();
        if (listImages.size() > pos) {
            return listImages.get(pos);
        } else {
            Crashlytics.log("ImageEditAdapter, getItem at pos:" + pos + " in list size:" + listImages.size());
            return new ImageItem();
        }
    }

    @Override
    public void onViewSwiped(int position) {
        // Removes the entry straight from the selected-image list; notifyItemRemoved lets the row
        // animate out.
        application.getSelectedImages().remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Example: listSize 3 with 5 selected images gives 3 rows; listSize 6 with 5 images gives 5.
     */
    @Override
    public int getItemCount() {
        Crashlytics.log("ImageEditAdapter, getItemCount this.listSize:"+listSize+" this.application.getSelectedImages().size():"+application.getSelectedImages().size());
        return listSize < application.getSelectedImages().size() ? listSize : application.getSelectedImages().size();
    }

    /**
     * Runs when a drag or swipe interaction ends and hands control to the activity.
     */
    @Override
    public void onClearView() {
        activity.onDragFinished();
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int pos) {
        holder.parent.setVisibility(View.VISIBLE);
        ImageItem item = getItem(pos);
        DrawableRequestBuilder<?> glideRequest;
        // Falls back to the ic_no_img drawable when the path is null or no file exists at it.
        if (item.getImagePath() != null && new File(item.getImagePath()).exists()) {
            glideRequest = glide.load(item.getImagePath());
        } else {
            Crashlytics.log("ImageEditAdapter, onBindViewHolder at pos:" + pos + " image data is empty");
            glideRequest = glide.load(R.drawable.ic_no_img);
        }
        glideRequest.into(holder.ivThumb);
        // With two or fewer rows the remove icon is dimmed and disabled, so this button cannot
        // take the list below two.
        if (getItemCount() <= 2) {
            holder.ivRemove.setAlpha(0.5F);
            holder.ivRemove.setEnabled(false);
        } else {
            holder.ivRemove.setAlpha(1F);
            holder.ivRemove.setEnabled(true);
        }
        if (showEdit) {
            holder.ivEdit.setVisibility(View.VISIBLE);
        }
        holder.textNumber.setText(String.valueOf(pos + 1));
        // Without showRemove no row can be removed; with it, the two-photo rule above stands.
        if (!isShowRemove) {
            holder.ivRemove.setEnabled(isShowRemove);
            holder.ivRemove.setAlpha(0.5F);
        }
        holder.ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the current video position in range after removal: removing pos 3 while
                // currentVideoPos is 5 gives min(5, 2) = 2; removing pos 0 gives 0.
                application.currentVideoPos = Math.min(application.currentVideoPos, Math.max(0, pos - 1));
                application.imagesChanged = true;
                listSize--;
                application.removeSelectedImage(pos, false);
                // A full refresh rebinds every row, because listeners capture pos at bind time and
                // every row after the removed one shifts down by one.
                notifyDataSetChanged();
            }
        });

        holder.ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.editImage(pos);
            }
        });
        holder.ivZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.zoomImage(pos);
            }
        });

        // The separator line is hidden on the last row only.
        if (pos == getItemCount() - 1) {
            holder.llLine.setVisibility(View.GONE);
        } else {
            holder.llLine.setVisibility(View.VISIBLE);
        }
        holder.ivMove.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch down the separator hides and a drag starts unless the item's path is
                // empty; setTouchHelper must have run before this. Returning false leaves the
                // event to other handlers.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    holder.llLine.setVisibility(View.INVISIBLE);
                    if (!getItem(pos).getImagePath().equals("")) {
                        touchHelper.startDrag(holder);
                    }
                }
                return false;
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.grid_image_edit, parent, false);
        return new Holder(view);
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        Crashlytics.log("ImageEditAdapter, onViewMoved from oldPosition: " + oldPosition + " to newPosition: " + newPosition);
        // Moves only when the target row's path is not empty. The item is copied, removed at
        // oldPosition, then inserted at newPosition: moving 1 to 3 in [A,B,C,D,E] gives [A,C,D,E],
        // then [A,C,D,B,E].
        if (!application.getSelectedImages().get(newPosition).getImagePath().equals("")) {
            ImageItem oldItem = application.getSelectedImages().get(oldPosition);
            ImageItem newItem = new ImageItem(oldItem);
            application.removeSelectedImage(oldPosition, false);
            application.addSelectedImage(newPosition, newItem);
            notifyItemMoved(oldPosition, newPosition);
        }
    }

    public class Holder extends RecyclerView.ViewHolder {
        private ImageView ivThumb;
        private ImageView ivRemove;
        private TextView textNumber;
        private LinearLayout llLine;
        private ImageView ivZoom;
        private ImageView ivEdit;
        private ImageView ivMove;
        View parent;

        @SuppressLint("NewApi")
        public Holder(View itemView) {
            super(itemView);
            parent = itemView;
            textNumber = itemView.findViewById(R.id.textNumber);
            ivThumb = itemView.findViewById(R.id.ivThumb);
            ivRemove = itemView.findViewById(R.id.ivRemove);
            ivZoom = itemView.findViewById(R.id.ivZoom);
            ivEdit = itemView.findViewById(R.id.ivEdit);
            ivMove = itemView.findViewById(R.id.iv_move);
            llLine = itemView.findViewById(R.id.ll_line_white);
            ivRemove.setElevation(10);
            ivEdit.setElevation(10);
        }


    }

    public void setTouchHelper(ItemTouchHelper helper) {
        touchHelper = helper;
    }

    /**
     * Call once per row that should become visible; see getItemCount.
     */
    public void setSize() {
        listSize++;
    }

    /**
     * Swaps two entries in place; synchronized on the adapter so two swap calls never interleave.
     */
    public synchronized void swap(int fromPos, int toPos) {
        Collections.swap(application.getSelectedImages(), fromPos, toPos);
        notifyItemMoved(fromPos, toPos);
    }
}
