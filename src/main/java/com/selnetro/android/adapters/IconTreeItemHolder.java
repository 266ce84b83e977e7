package com.selnetro.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnetro.android.R;
import com.unnamed.b.atv.model.TreeNode;

/**
 * Node view of the folder tree: a row with the node's icon and name.
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_icon_node, null, false);
        ((ImageView) view.findViewById(R.id.node_icon)).setImageResource(value.icon);
        ((TextView) view.findViewById(R.id.node_value)).setText(value.name);
        return view;
    }

    public static class IconTreeItem {
        public int icon;
        public String name;
        public String path;

        public IconTreeItem(int icon, String name, String path) {
            this.icon = icon;
            this.name = name;
            this.path = path;
        }
    }
}
