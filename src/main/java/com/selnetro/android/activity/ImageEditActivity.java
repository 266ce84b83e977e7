package com.selnetro.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.adapters.ImageEditAdapter;
import com.selnetro.android.util.ItemTouchCallback;

/**
 * Arranges the selected photos: remove, drag to reorder, zoom one, edit one.
 */
public class ImageEditActivity extends AppCompatActivity {
    private static final int REQUEST_EDIT_IMAGE = 102;

    public MyApplication application;
    private ImageEditAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        application = MyApplication.getInstance();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.arrange_photos);

        RecyclerView recyclerView = findViewById(R.id.rvImages);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ImageEditAdapter(this, true, true);
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.setTouchHelper(touchHelper);
        for (int i = 0; i < application.getSelectedImages().size(); i++) {
            adapter.setSize();
        }
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ImageEditActivity.this, PreviewActivity.class));
            }
        });
    }

    /**
     * After a drag the rows are numbered again.
     */
    public void onDragFinished() {
        adapter.notifyDataSetChanged();
    }

    public void editImage(int pos) {
        Intent intent = new Intent(this, EditSelecteImageActivity.class);
        intent.putExtra("IMAGE_POS", pos);
        startActivityForResult(intent, REQUEST_EDIT_IMAGE);
    }

    public void zoomImage(int pos) {
        Dialog dialog = new Dialog(this, R.style.AppDialog);
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        Glide.with(this).load(application.getSelectedImages().get(pos).getImagePath()).into(imageView);
        dialog.setContentView(imageView);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_IMAGE && resultCode == RESULT_OK) {
            adapter.notifyItemChanged(data.getIntExtra("IMAGE_POS", 0));
        }
    }
}
