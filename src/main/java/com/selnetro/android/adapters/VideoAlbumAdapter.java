/*
 * Binds a list of saved video entries to RecyclerView rows that show a thumbnail, name and
 * duration, and handles each row's actions: play, share, delete, view details and a per-row
 * options panel. Two pieces of UI state last across binds. One is a selection mode with a sparse
 * set of checked positions, read back by getListSelect. The other is itemSelected, the single row
 * whose options panel is open. Click handlers capture the bound position, change these fields and
 * then ask RecyclerView to rebind the affected rows, so onBindViewHolder is where the state
 * becomes visible. Deleting removes the entry from the shared list and its file, and calls the
 * empty-list listener when the last one goes.
 */
package com.selnetro.android.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.InterstitialAd;
import com.selnetro.android.R;
import com.selnetro.android.model.HistoryEntry;
import com.selnetro.android.activity.VideoPlayActivity;
import com.videolib.libffmpeg.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoAlbumAdapter extends RecyclerView.Adapter<VideoAlbumAdapter.Holder> {
    /**
     * Shown before playback when loaded; while it is null or not loaded, a row click plays the
     * video directly.
     */
    private InterstitialAd interstitial;
    /**
     * Notified after a delete leaves the list empty; it may be null, in which case nothing is
     * called.
     */
    private isEmptyVideo iEmptyVideo;
    /**
     * Keys are row positions; only true values are stored because setSelected deletes a key
     * instead of storing false.
     */
    private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();
    private boolean isShowSelect;
    /**
     * Held by reference, so deletions made here also shrink the caller's list.
     */
    private ArrayList<HistoryEntry> mVideoDatas;
    private Context mContext;
    /**
     * Written by the row click just before loadVideoPlay, which reads it to pick the file path.
     */
    protected int position;
    /**
     * Position of the row whose options panel is visible, or -1 when none; at most one panel is
     * open at a time.
     */
    private int itemSelected = -1;

    /**
     * Callback for when the last video has been deleted.
     */
    public interface isEmptyVideo {
        void isEmptyVideoFile();
    }

    public VideoAlbumAdapter(Context context, ArrayList<HistoryEntry> videoDatas) {
        mVideoDatas = videoDatas;
        mContext = context;
    }

    /**
     * Launches the player for the entry at position, so position must be set first.
     * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity; the file path
     * travels as EXTRA_TEXT.
     */
    private void loadVideoPlay() {
        Intent intent = new Intent(mContext, VideoPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_TEXT, mVideoDatas.get(position).getFilePath());
        mContext.startActivity(intent);
    }

    /**
     * Enters or leaves selection mode, closes any open options panel and rebinds every row so the
     * check icons and the more icon switch visibility. Selected positions are kept; clearSelect
     * drops them.
     */
    public void ShowSelect(boolean show) {
        this.isShowSelect = show;
        itemSelected = -1;
        notifyDataSetChanged();
    }

    /**
     * Does not rebind rows, so checkmarks already drawn stay until the next bind.
     */
    public void clearSelect() {
        this.mSelectedPositions.clear();
    }

    public int getItemCount() {
        return this.mVideoDatas.size();
    }

    /**
     * Walks the selected keys in ascending order and returns the matching entries; for example,
     * with positions 4 and 1 checked it returns entry 1 and then entry 4. Returns an empty list
     * when nothing is selected.
     */
    public List<HistoryEntry> getListSelect() {
        List<HistoryEntry> arrayList = new ArrayList();
        if (this.mSelectedPositions.size() > 0) {
            int size = this.mSelectedPositions.size();
            for (int i = 0; i < size; i++) {
                int keyAt = this.mSelectedPositions.keyAt(i);
                // get(keyAt) keeps only true values; keyAt > -1 skips negative keys.
                if (this.mSelectedPositions.get(keyAt) && keyAt > -1) {
                    arrayList.add(this.mVideoDatas.get(keyAt));
                }
            }
        }
        return arrayList;
    }

    /**
     * Each listener below captures i, the position at bind time; the rebinds after deletes and
     * toggles keep those captures current.
     */
    public void onBindViewHolder(Holder holder, final int i) {

        holder.tvDuration.setText(FileUtils.getDuration(mVideoDatas.get(i).getDuration()));
        Glide.with(this.mContext).load(this.mVideoDatas.get(i).getFilePath()).into(holder.ivPreview);
        holder.tvFileName.setText(mVideoDatas.get(i).getFileName());
        // In selection mode the delete icon is disabled and dimmed to half alpha and the more icon
        // is hidden; the check icon reflects whether i is in mSelectedPositions. The else branch
        // restores both.
        if (isShowSelect) {

            holder.ivSelect.setVisibility(View.VISIBLE);
            holder.imgDeleteFileVideo.setEnabled(false);
            holder.imgDeleteFileVideo.setAlpha(0.5f);
            holder.ivSelect.setImageDrawable(mContext.getResources().getDrawable(mSelectedPositions.get(i, false) ? R.drawable.ic_select_check : R.drawable.ic_select_uncheck));
            holder.imIcMore.setVisibility(View.GONE);

        } else {
            holder.ivSelect.setVisibility(View.GONE);
            holder.imIcMore.setVisibility(View.VISIBLE);
            holder.imgDeleteFileVideo.setEnabled(true);
        holder.imgDeleteFileVideo.setAlpha(1f);

        }
        holder.clickable.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // In selection mode a tap only toggles this row's checkmark.
                if (isShowSelect) {
                    setSelected(i, !mSelectedPositions.get(i, false));
                    return;
                }
                position = i;
                // Without a loaded ad the video plays at once, unless its stored duration is 0,
                // which shows an error toast instead. With a loaded ad, only the ad is shown here.
                if (interstitial == null || !interstitial.isLoaded()) {
                    if (mVideoDatas.get(i).getDuration() != 0) {
                        loadVideoPlay();
                        return;
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.play_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                interstitial.show();
            }
        });
        // Rows are recycled, so visibility is set both ways on every bind.
        if (i == itemSelected) {
            holder.llOptionMore.setVisibility(View.VISIBLE);
        } else {
            holder.llOptionMore.setVisibility(View.GONE);
        }
        // Fills the detail dialog with the file's path, name, size, last-modified date and
        // duration, read from the file on disk at click time.
        holder.imgDetailFileVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(mContext,R.style.AppDialog);
                dialog.setContentView(R.layout.dialog_detail_video);
                TextView tvLocation = dialog.findViewById(R.id.sd_card_or_internal);
                TextView tvFilePath = dialog.findViewById(R.id.file_path_location);
                TextView tvFileName = dialog.findViewById(R.id.tv_file_name);
                TextView tvFileSize = dialog.findViewById(R.id.tv_file_size);
                TextView tvFileCreationTime = dialog.findViewById(R.id.tv_creation_time);
                TextView tvFileDuration = dialog.findViewById(R.id.tv_duration);
                TextView tvFileNote = dialog.findViewById(R.id.tv_note);


                StringBuilder stringBuilder = new StringBuilder();
                // Note text: the two string resources joined inside square brackets.
                stringBuilder.append("[").append(mContext.getString(R.string.default_location)).append(mContext.getString(R.string.note_pink_new_location)).append("]");

                // A path under the primary external storage directory is labelled internal
                // storage; anything else is labelled SD card.
                if (mVideoDatas.get(i).getFilePath().contains(Environment.getExternalStorageDirectory().toString())) {
                    tvLocation.setText("["+mContext.getString(R.string.internal_storage)+"]");
                } else {
                    tvLocation.setText("["+mContext.getString(R.string.sd_card)+"]");
                }


                tvFilePath.setText(mVideoDatas.get(i).getFilePath());
                tvFileName.setText(mVideoDatas.get(i).getFileName());
                File file = new File(mVideoDatas.get(i).getFilePath());
                // File.lastModified returns 0 for a missing file, which shows the epoch date.
                Date lastModified = new Date(file.lastModified());
                DateFormat date = new SimpleDateFormat("dd/MM/yyyy");

                DecimalFormat decimalFormat = new DecimalFormat("0.00");
               // Size in mebibytes with two decimals: 1,572,864 bytes / 1,048,576 = 1.50, shown as
               // "1.50M". A missing file has length 0 and shows "0.00M".
               tvFileSize.setText(decimalFormat.format(file.length() / (float) (1024 * 1024))+"M");
                tvFileCreationTime.setText("" + date.format(lastModified));
                tvFileDuration.setText(FileUtils.getDuration(mVideoDatas.get(i).getDuration()) + "s");
                tvFileNote.setText(stringBuilder);
                dialog.show();
            }
        });
        // Same detail dialog as the icon above but with the default dialog style; it also closes
        // this row's options panel by clearing itemSelected and rebinding the row.
        holder.tvDetailVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                itemSelected = -1;
                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.dialog_detail_video);
                TextView tvLocation = dialog.findViewById(R.id.sd_card_or_internal);
                TextView tvFilePath = dialog.findViewById(R.id.file_path_location);
                TextView tvFileName = dialog.findViewById(R.id.tv_file_name);
                TextView tvFileSize = dialog.findViewById(R.id.tv_file_size);
                TextView tvFileCreationTime = dialog.findViewById(R.id.tv_creation_time);
                TextView tvFileDuration = dialog.findViewById(R.id.tv_duration);
                TextView tvFileNote = dialog.findViewById(R.id.tv_note);


                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("[").append(mContext.getString(R.string.default_location)).append(mContext.getString(R.string.note_pink_new_location)).append("]");

                if (mVideoDatas.get(i).getFilePath().contains(Environment.getExternalStorageDirectory().toString())) {
                    tvLocation.setText("["+mContext.getString(R.string.internal_storage)+"]");
                } else {
                    tvLocation.setText("["+mContext.getString(R.string.sd_card)+"]");
                }


                tvFilePath.setText(mVideoDatas.get(i).getFilePath());
                tvFileName.setText(mVideoDatas.get(i).getFileName());
                File file = new File(mVideoDatas.get(i).getFilePath());
                Date lastModified = new Date(file.lastModified());
                DateFormat date = new SimpleDateFormat("dd/MM/yyyy");

                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                tvFileSize.setText(decimalFormat.format(file.length() / (float) (1024 * 1024))+"M");
                tvFileCreationTime.setText("" + date.format(lastModified));
                tvFileDuration.setText(FileUtils.getDuration(mVideoDatas.get(i).getDuration()) + "s");
                tvFileNote.setText(stringBuilder);
                notifyItemChanged(i);
                dialog.show();
            }
        });


        holder.imIcMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening or closing a panel rebinds this row; opening also rebinds the row whose
                // panel was open, which closes it.
                if (itemSelected == i) {
                    itemSelected = -1;
                } else {
                    if (itemSelected != -1) {
                        notifyItemChanged(itemSelected);
                    }
                    itemSelected = i;
                }
                notifyItemChanged(i);
            }
        });

        // Tapping the open panel itself closes it.
        holder.llOptionMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemSelected = -1;
                notifyItemChanged(i);
            }
        });
        // Asks for confirmation before deleting; the negative button has a null listener, so
        // cancel just dismisses the dialog.
        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                itemSelected = -1;
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_MovieMaker_AlertDialog);
                builder.setTitle(mContext.getString(R.string.confirm_delete_video_title));
                builder.setMessage(mContext.getString(R.string.confirm_delete_video_content) + " " + mVideoDatas.get(i).getFileName()+ " ?");
                builder.setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int which) {
                        // remove(i) both drops the entry and supplies its path for the file
                        // deletion.
                        FileUtils.deleteFile(new File(VideoAlbumAdapter.this.mVideoDatas.remove(i).getFilePath()));
                        // A full rebind is needed because every row after i shifts down one
                        // position and its listeners must capture the new index.
                        VideoAlbumAdapter.this.notifyDataSetChanged();
                        // The listener fires only when the last entry is gone and one has been
                        // set.
                        if (VideoAlbumAdapter.this.mVideoDatas.size() == 0 && VideoAlbumAdapter.this.iEmptyVideo != null) {
                            VideoAlbumAdapter.this.iEmptyVideo.isEmptyVideoFile();
                        }
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null);
                builder.show();
            }
        });
        // Same confirm-and-delete flow as the text button; this icon is disabled in selection
        // mode.
        holder.imgDeleteFileVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemSelected = -1;
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_MovieMaker_AlertDialog);
                builder.setTitle(mContext.getString(R.string.confirm_delete_video_title));
                builder.setMessage(mContext.getString(R.string.confirm_delete_video_content) + " " + mVideoDatas.get(i).getFileName()+ " ?");
                builder.setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int which) {
                        FileUtils.deleteFile(new File(VideoAlbumAdapter.this.mVideoDatas.remove(i).getFilePath()));
                        VideoAlbumAdapter.this.notifyDataSetChanged();
                        if (VideoAlbumAdapter.this.mVideoDatas.size() == 0 && VideoAlbumAdapter.this.iEmptyVideo != null) {
                            VideoAlbumAdapter.this.iEmptyVideo.isEmptyVideoFile();
                        }
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null);
                builder.show();
            }
        });
        holder.tvShareFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(VideoAlbumAdapter.this.mVideoDatas.get(i).getFilePath());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? FileProvider.getUriForFile(mContext, "com.selnetro.android.provider", file) : Uri.fromFile(file));
                intent.putExtra(Intent.EXTRA_SUBJECT, VideoAlbumAdapter.this.mContext.getResources().getString(R.string.share_video));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // A chooser lets the user pick the receiving app each time.
                mContext.startActivity(Intent.createChooser(intent, VideoAlbumAdapter.this.mContext.getResources().getString(R.string.share_video)));
                // Closes the options panel after the share sheet has been started.
                itemSelected = -1;
                notifyItemChanged(i);
            }
        });
        // Same share flow as the panel button, but it does not rebind the row; itemSelected is
        // only cleared.
        holder.imgShareFileVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(VideoAlbumAdapter.this.mVideoDatas.get(i).getFilePath());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? FileProvider.getUriForFile(mContext, "com.selnetro.android.provider", file) : Uri.fromFile(file));
                intent.putExtra(Intent.EXTRA_SUBJECT, VideoAlbumAdapter.this.mContext.getResources().getString(R.string.share_video));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                mContext.startActivity(Intent.createChooser(intent, VideoAlbumAdapter.this.mContext.getResources().getString(R.string.share_video)));
                itemSelected = -1;
            }
        });



    }

    /**
     * Registers the empty-list callback; passing null turns it off.
     */
    public void setListenInterface(isEmptyVideo mVideoInterface) {
        this.iEmptyVideo = mVideoInterface;
    }

    /**
     * true appends the key and false removes it, so mSelectedPositions never holds false; only
     * this row is rebound to redraw its check icon.
     */
    public void setSelected(int pos, boolean selected) {
        if (selected) {
            mSelectedPositions.append(pos, true);
        } else {
            mSelectedPositions.delete(pos);
        }
        notifyItemChanged(pos);
    }

    /**
     * attachToRoot is false because RecyclerView adds the row view itself.
     */
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.list_item_published_video, viewGroup, false));
    }

    /**
     * Looks up each row's child views once when the row is inflated, so later binds reuse them.
     */
    public class Holder extends RecyclerView.ViewHolder {
        private View clickable;
        private ImageView ivPreview;
        private ImageView ivSelect;
        private TextView tvDuration;
        private TextView tvFileName;
        private ImageView imIcMore;
        private LinearLayout llOptionMore;
        private TextView tvDelete;
        private TextView tvShareFile;
        TextView tvDetailVideo;
        ImageView imgDeleteFileVideo;
        ImageView imgShareFileVideo;
        ImageView imgDetailFileVideo;

        public Holder(View view) {
            super(view);
            clickable = view.findViewById(R.id.list_item_video_clicker);
            ivPreview = view.findViewById(R.id.list_item_video_thumb);
            ivSelect = view.findViewById(R.id.img_select);
            tvDuration = view.findViewById(R.id.list_item_video_duration);
            tvFileName = view.findViewById(R.id.list_item_video_title);
            imIcMore = view.findViewById(R.id.ic_more);
            llOptionMore = view.findViewById(R.id.ll_list_more);
            tvDelete = view.findViewById(R.id.delete_video);
            tvShareFile = view.findViewById(R.id.share_video);
            tvDetailVideo = view.findViewById(R.id.tv_detail_video);
            imgDeleteFileVideo = view.findViewById(R.id.img_delete_video);
            imgShareFileVideo = view.findViewById(R.id.img_share_video);
            imgDetailFileVideo = view.findViewById(R.id.img_detail_video);
        }
    }
}
