/*
 * Shows the empty view while the adapter has no items and hides it (GONE) otherwise. The check
 * runs whenever the adapter or empty view is set, and when the adapter reports onChanged.
 */
package com.selnetro.android.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows its empty view while its adapter has no items.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    /**
     * Only onChanged is overridden, so the view is rechecked on notifyDataSetChanged; range
     * notifications such as notifyItemInserted do not reach checkIfEmpty.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void checkIfEmpty() {
        // With no adapter or no empty view, visibility is left as it is.
        if (emptyView != null && getAdapter() != null) {
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregistered first so the old adapter stops updating this view.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }
}
