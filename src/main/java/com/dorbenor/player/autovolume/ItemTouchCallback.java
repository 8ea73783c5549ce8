/*
 * Turns RecyclerView drag and swipe gestures into calls on an ItemMoveListener. A long press
 * starts a vertical drag, which is reported as onItemMove with adapter positions. A swipe toward
 * the end edge is reported as onItemDismiss.
 */
package com.dorbenor.player.autovolume;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.dorbenor.player.adapter.PlaylistAdapter;

public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private ItemMoveListener listener;

    public ItemTouchCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Selected items cannot be swiped
        boolean swipeEnabled = true;
        if (viewHolder instanceof PlaylistAdapter.PlaylistViewHolder) {
            swipeEnabled = !((PlaylistAdapter.PlaylistViewHolder) viewHolder).isSelected();
        }
        // Every row can be dragged up and down, but swipe is offered only toward END. A selected
        // playlist row gets no swipe direction, so isItemViewSwipeEnabled returning true still
        // cannot dismiss it.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeEnabled ? ItemTouchHelper.END : 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    public interface ItemMoveListener {
        void onItemMove(int from, int to);

        void onItemDismiss(int position);
    }
}
