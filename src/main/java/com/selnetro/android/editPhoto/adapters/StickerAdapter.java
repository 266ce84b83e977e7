/*
 * Shows one row per element of a caller-supplied list of integer ids, loading each into the row's
 * ImageView through Glide. A click on a row passes the same id to
 * EditSelecteImageActivity.addSticker when the adapter's Context is that activity, and does
 * nothing otherwise. The list reference is stored as given, so the caller and the adapter share
 * one list.
 */
package com.selnetro.android.editPhoto.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selnetro.android.R;
import com.selnetro.android.activity.EditSelecteImageActivity;

import java.util.ArrayList;

public class StickerAdapter extends RecyclerView.Adapter {
    private Context context;
    ArrayList<Integer> stickerIds;
    public StickerAdapter(Context context, ArrayList<Integer> stickerIds)
    {
        this.context = context;
        this.stickerIds = stickerIds;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerViewHolder(parent, viewType);
    }

    public StickerAdapter.StickerViewHolder createStickerViewHolder(ViewGroup parent, int viewType) {
        return new StickerAdapter.StickerViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_stickers_raw, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
       bindSticker((StickerAdapter.StickerViewHolder)holder,position);
    }

    public void bindSticker(StickerViewHolder holder, final int position)
    {
        // Glide's load(Integer) treats the value as a drawable resource id.
        Glide.with(context).load(stickerIds.get(position)).into(holder.stickerImageView);


        // The listener reads stickerIds at click time using the position captured at bind time.
        // Each rebind replaces the listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(context instanceof EditSelecteImageActivity) {
                    ((EditSelecteImageActivity)context).addSticker(stickerIds.get(position));
                }
            }
        });

    }
    @Override
    public int getItemCount() {
        // The count follows the shared list's current size, so positions index stickerIds
        // directly.
        return stickerIds.size();
    }
    public class StickerViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView stickerImageView;
        public StickerViewHolder(View itemView)
        {
            super(itemView);
            stickerImageView = itemView.findViewById(R.id.ivSticker);
        }
    }
}
