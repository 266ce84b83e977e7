/*
 * Adapts ItemTouchHelper to a SwipeListener: it allows dragging rows up and down, forwards each
 * move, swipe and clear to the listener, and fades a row while it is swiped. Long-press drag is
 * turned off, so a drag begins only when code calls startDrag on the helper.
 */
package com.selnetro.android.util;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    public interface SwipeListener {
        void onViewMoved(int oldPosition, int newPosition);
        void onViewSwiped(int position);
        void onClearView();
    }

    private SwipeListener listener;

    public ItemTouchCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The listener is told before super resets the view's drawing state.
        listener.onClearView();
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so only the two vertical drag directions are enabled.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells the helper the item moved; the listener receives both adapter
        // positions.
        listener.onViewMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        listener.onViewSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha falls as the row moves sideways: dX 250 on a 1000-pixel-wide list gives 0.75,
            // and a full width gives 0.
            final float alpha = 1.0f - Math.abs(dX) / recyclerView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
