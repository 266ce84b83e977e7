/*
 * Feeds a list widget from a list of string maps, one row per song showing its "preview" image
 * through Glide, or the ic_music icon, beside its "name" text. Rows are recycled through
 * convertView and the inflater is created on first use.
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

public class ListSongsAdapter extends BaseAdapter {

    Activity activity;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> listSongs;
    private RequestManager glide;

    public ListSongsAdapter(Activity activity, ArrayList<HashMap<String, String>> listSongs) {
        this.activity = activity;
        this.listSongs = listSongs;
        glide = Glide.with(activity);
    }

    @Override
    public int getCount() {
        return listSongs.size();
    }

    @Override
    public Object getItem(int position) {
        return listSongs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is looked up on the first getView call and kept for later rows.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is; only when none is given is a new one inflated, without a
        // parent.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_song_view, null);

        ImageView imageSong = convertView.findViewById(R.id.image_song);
        TextView nameSong = convertView.findViewById(R.id.name_song);
        // Every map needs a "preview" key; an empty value shows the ic_music icon.
        if (!listSongs.get(position).get("preview").equals(""))
            glide.load(listSongs.get(position).get("preview")).into(imageSong);
        else
            glide.load(R.drawable.ic_music).into(imageSong);
        // The title comes from the "name" key of the same map.
        nameSong.setText(listSongs.get(position).get("name"));
        return convertView;
    }
}
