/*
 * Binds a list of album maps to list rows, each showing the map's "preview" image and its "name"
 * text. When the preview string is empty, the row shows the built-in music icon instead. One Glide
 * request manager is created from the activity in the constructor. The inflater is fetched on the
 * first getView call and then reused for every row.
 */
package com.selnetro.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.selnetro.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumAdapter extends BaseAdapter {

    /**
     * Each map is read by the keys "preview" and "name". getView calls equals on the "preview"
     * value, so that key must be present in every map.
     */
    ArrayList<HashMap<String, String>> albums;
    private Activity activity;
    private LayoutInflater inflater;
    private RequestManager glide;

    public AlbumAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {
        this.albums = arrayList;
        this.activity = activity;
        this.glide = Glide.with(activity);
    }

    @Override
    public int getCount() {
        return this.albums.size();
    }

    @Override
    public Object getItem(int i) {
        return this.albums.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, 0, whatever its position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // A recycled row is reused as it is, and only a null view is inflated. Because it is
        // inflated without a parent, the root layout params of item_view are not applied.
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_view, null);
        }
        ImageView imageView = view.findViewById(R.id.image_album);
        TextView textView = view.findViewById(R.id.name_album);
        // Glide gets the preview when it is non-empty, else the ic_music icon.
        if (!this.albums.get(i).get("preview").equals("")) {
            this.glide.load(this.albums.get(i).get("preview")).into(imageView);
        } else {
            this.glide.load(R.drawable.ic_music).into(imageView);
        }
        textView.setText(this.albums.get(i).get("name"));
        return view;
    }
}
