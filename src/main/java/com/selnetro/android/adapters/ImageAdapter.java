/*
 * Binds the application's selected images to a RecyclerView, each row a center-cropped bitmap
 * loaded through Glide with its 1-based index beside it. The list reference is fetched once in the
 * constructor, and both the row count and the bound rows read from that same list object.
 */
package com.selnetro.android.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.model.ImageItem;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {

    LayoutInflater inflater;
    Activity mActivity;
    RequestManager glide;
    ArrayList<ImageItem> listImage;

    public ImageAdapter(Activity mActivity, MyApplication _application) {
        this.inflater = LayoutInflater.from(mActivity);
        this.glide = Glide.with(mActivity);
        this.listImage = _application.getSelectedImages();
        this.mActivity = mActivity;
    }

    @Override
    public int getItemCount() {
        return listImage.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // DiskCacheStrategy.ALL keeps both the source and the transformed result on disk, so
        // rebinding a row scrolled back into view can reuse them.
        glide.load(listImage.get(position).getImagePath()).asBitmap().centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView);
        // Numbering starts at 1: position 0 displays "1", built by appending the number to an
        // empty string.
        holder.tvPos.setText(position+1+"");
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.rv_item_view, parent, false);
        return new Holder(view);
    }

    public class Holder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView tvPos;

        public Holder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            tvPos = itemView.findViewById(R.id.pos);
        }
    }
}
