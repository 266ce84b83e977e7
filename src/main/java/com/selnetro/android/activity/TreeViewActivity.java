/*
 * Builds a folder picker. initViews builds a tree whose root holds an SD card node, when FileUtils
 * finds one, and the internal storage node with its whole writable subfolder tree, then shows it
 * with AndroidTreeView and starts the banner. initPathText seeds selectedPath from the saved
 * location, and tapping a node replaces it. The choose button saves selectedPath after a confirm
 * dialog, the up arrow saves it directly, and the default button ignores it and saves the storage
 * root. The banner uses a three-id fallback chain and lifecycle calls on the shared adView field.
 */
package com.selnetro.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.selnetro.android.util.FeatureFlags;
import com.selnetro.android.R;
import com.selnetro.android.adapters.IconTreeItemHolder;
import com.selnetro.android.adapters.IconTreeItemHolder.IconTreeItem;
import com.selnetro.android.util.AdHelper;
import com.selnetro.android.util.AppUtils;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.videolib.libffmpeg.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lets the user pick the folder videos are saved to, from a tree of internal storage and, when
 * present, the SD card. The choice is stored with AppUtils.saveLocation.
 */
public class TreeViewActivity extends AppCompatActivity implements View.OnClickListener {
    Comparator<? super File> fileComparator;
    private Toolbar toolbar;
    private TextView pathView;
    private AndroidTreeView treeView;
    /**
     * Every node value is an IconTreeItem, as set in initViews and addFolderNodes, so the cast
     * holds. The label shows the node path followed by "/" and file_path, while selectedPath takes
     * the bare path.
     */
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            IconTreeItem item = (IconTreeItem) value;
            pathView.setText(item.path + "/" + getString(R.string.file_path));
            selectedPath = item.path;
        }
    };
    /**
     * Only shows the item name in a toast; it does not change selectedPath.
     */
    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {
            IconTreeItem item = (IconTreeItem) value;
            Toast.makeText(TreeViewActivity.this, "Long click: " + item.name, Toast.LENGTH_SHORT).show();
            return true;
        }
    };
    private TreeNode rootNode;
    private String selectedPath;
    private AdView adView;
    LinearLayout bannerLayout = null;
    int adRetryCount = 0;

    private void initViews() {
        toolbar = super.findViewById(R.id.toolbar);
        pathView = super.findViewById(R.id.tv_path);
        final ViewGroup containerView = findViewById(R.id.container);
        rootNode = TreeNode.root();
        // The node labelled internal storage uses Environment.getExternalStorageDirectory, which
        // is the primary shared storage, as both its path and the start of the folder scan.
        IconTreeItem item = new IconTreeItem(R.drawable.ic_internal_memory, getString(R.string.internal_storage), Environment.getExternalStorageDirectory().toString());//internal_memory
        TreeNode node = new TreeNode(item);
        addFolderNodes(node, Environment.getExternalStorageDirectory().toString());

        // The SD card node gets no addFolderNodes call, so it shows without subfolders. It is
        // added before the internal node, so it is listed first under the root.
        if (FileUtils.getFolderExtSDCard(this, Environment.getExternalStorageDirectory().toString()) != null) {
            IconTreeItem sdCardItem = new IconTreeItem(R.drawable.ic_sd_card, getString(R.string.sd_card), FileUtils.getFolderExtSDCard(this, Environment.getExternalStorageDirectory().toString()));//sd_card
            TreeNode sdCardNode = new TreeNode(sdCardItem);
            rootNode.addChild(sdCardNode);
        }
        rootNode.addChild(node);

        // The view is created only after every node is in place under rootNode.
        treeView = new AndroidTreeView(this, rootNode);
        treeView.setDefaultAnimation(true);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        treeView.setDefaultViewHolder(IconTreeItemHolder.class);
        treeView.setDefaultNodeClickListener(nodeClickListener);
        treeView.setDefaultNodeLongClickListener(nodeLongClickListener);

        containerView.addView(treeView.getView());

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        bannerLayout = super.findViewById(R.id.ll_banner_bottom);
        loadBanner(super.getString(R.string.banner_common_0));
    }

    // adds every readable and writable visible subfolder of fullPath, recursively
    private void addFolderNodes(TreeNode parent, String fullPath) {
        File file = new File(fullPath);
        File[] listFile = file.listFiles();

        // A null listing, returned when the path cannot be listed, and an empty one both end this
        // branch of the recursion.
        if (listFile != null && listFile.length != 0) {
            Arrays.sort(listFile, fileComparator);
            for (File file2 : listFile) {
                if (file2.canRead() && file2.canWrite() && file2.isDirectory() && !file2.isFile() && !file2.isHidden()) {
                    IconTreeItem item = new IconTreeItem(R.drawable.ic_folder, file2.getName(), file2.getPath());//folder
                    TreeNode node = new TreeNode(item);
                    // Children are attached to node before node joins parent, depth first. The
                    // whole tree under the start folder is walked here, during onCreate, before
                    // the screen is shown.
                    addFolderNodes(node, file2.getAbsolutePath());
                    parent.addChild(node);
                }
            }
        }
    }


    /**
     * Does nothing unless FeatureFlags.isEnabled() is true. On failure it retries with
     * banner_common_1 and then banner_common_2, and after a third failure it resets the counter
     * and stops. A successful load resets the counter and attaches the view to bannerLayout.
     */
    private void loadBanner(String adId) {
        if (FeatureFlags.isEnabled()) {
            adView = AdHelper.loadBanner(this, adId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    // retry with the fallback banner ids, at most twice
                    if (adRetryCount < 2) {
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadBanner(getString(R.string.banner_common_1));
                        } else if (adRetryCount == 2) {
                            loadBanner(getString(R.string.banner_common_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    //add the AdView to the banner layout
                    LauncherActivity.attachAdView(bannerLayout, adView);
                }
            });
        }
    }

    private void initPathText() {
        // Starts at the saved location (the label shows the app directory inside it), so
        // confirming without tapping a node keeps the current location.
        selectedPath = AppUtils.getLocation();
        pathView.setText(FileUtils.getAppDirectory().getAbsolutePath());
        ((TextView) super.findViewById(R.id.tv_note)).setText("[" + super.getString(R.string.default_location) + super.getString(R.string.note_pink_new_location) + "]");
    }

    private void setListeners() {
        super.findViewById(R.id.tv_choose).setOnClickListener(this);
        super.findViewById(R.id.tv_default).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_choose:
                String textConfirm1 = super.getString(R.string.content_dialog_confirm_1);
                String textConfirm2 = super.getString(R.string.content_dialog_confirm_2);
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.layout_dialog_confirm);
                TextView tv_content_dialog = dialog.findViewById(R.id.tv_content_dialog);
                // Shows the path to be saved between the two confirm strings, each on its own
                // line.
                tv_content_dialog.setText(textConfirm1 + "\n" + selectedPath + "\n" + textConfirm2);
                dialog.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Saves only on OK; cancel just closes the dialog and keeps selectedPath
                        // for another try.
                        AppUtils.saveLocation(selectedPath);
                        TreeViewActivity.this.onBackPressed();
                    }
                });
                dialog.show();
                break;
            case R.id.tv_default:
                // Saves the storage root without a dialog and leaves, whatever node was selected.
                String str = Environment.getExternalStorageDirectory().getAbsolutePath();
                AppUtils.saveLocation(str);
                onBackPressed();
                break;
        }
    }

    /**
     * initViews must run first, because initPathText writes to pathView, which is found there.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        super.setContentView(R.layout.layout_treeview_directory);
        initViews();
        initPathText();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Up saves selectedPath without the confirm dialog, so the initial saved location or the
        // last tapped node is stored, then leaves.
        if (id == android.R.id.home) {
            AppUtils.saveLocation(selectedPath);
            onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Resumes the banner before super.onResume, mirroring onStop, which pauses it before
     * super.onStop.
     */
    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        AppUtils.init(this);

    }

    @Override
    protected void onStop() {
        if (adView != null) {
            adView.pause();
        }
        super.onStop();
    }

}
