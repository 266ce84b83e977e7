/*
 * Fills a RecyclerView with one row per entry of FontList.fonts and renders each row's label in
 * the typeface loaded from "fonts/<name>" in the app assets. onCreateViewHolder inflates a row,
 * and FontViewHolder caches its TextView. onBindViewHolder sets the preview face and a click
 * listener on the row. A click loads the same asset again and passes the Typeface to
 * setTextTypeface, but only when the adapter's Context is an EditSelecteImageActivity.
 */
package com.selnetro.android.editPhoto.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnetro.android.R;
import com.selnetro.android.activity.EditSelecteImageActivity;
import com.selnetro.android.editPhoto.FontList;

public class FontAdapter extends RecyclerView.Adapter{
    private Context context;
    String textStickerPackage = "com.example.textnsticker";

    public FontAdapter(Context context)
    {
        this.context = context;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFontViewHolder(parent, viewType);
    }

    public FontAdapter.FontViewHolder createFontViewHolder(ViewGroup parent, int viewType) {
        return new FontAdapter.FontViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_font_style_raw, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindFont((FontViewHolder) holder, position);
    }

    /**
     * The click listener captures position as a final value. Each bind replaces the row's
     * listener, so a recycled row reports the entry it currently shows.
     */
    public void bindFont(FontViewHolder holder, final int position)
    {
        AssetManager am = context.getAssets();
        // preview each entry in its own font
        holder.fontNameView.setTypeface(Typeface.createFromAsset(am,
                String.format("fonts/%s", FontList.fonts[position])));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fontName = FontList.fonts[position];

                Typeface tf = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", fontName));
                // With any other Context, the click does nothing.
                if(context instanceof EditSelecteImageActivity) {
                   ((EditSelecteImageActivity)context).setTextTypeface(tf);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // The count is the font array's length, so every bound position indexes FontList.fonts
        // directly.
        return FontList.fonts.length;
    }

    public class FontViewHolder extends RecyclerView.ViewHolder
    {
        private TextView fontNameView;
        public FontViewHolder(View itemView)
        {
            super(itemView);
            fontNameView = itemView.findViewById(R.id.tvFonts);
        }
    }
}
