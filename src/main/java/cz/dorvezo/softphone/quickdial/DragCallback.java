/*
 * Each step of a drag is applied at once to both the storage and the adapter, and a flag remembers
 * that something moved. When the tile is released, clearView writes the list once for the whole
 * drag.
 */
package cz.dorvezo.softphone.quickdial;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Moves quick-dial tiles by drag in edit mode. The drag is started explicitly (long press), and
 * the new order is saved when the tile is dropped.
 */
public class DragCallback extends ItemTouchHelper.Callback {
    private final QuickDialGridAdapter mAdapter;
    private boolean mMoved;

    public DragCallback(QuickDialGridAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Outside edit mode no direction is allowed, so no drag can begin.
        if (!mAdapter.isEditMode())
            return 0;
        int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
        // Swipe flags are zero; tiles can only be moved, never swiped away.
        return makeMovementFlags(drag, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // A holder without a position cannot be placed; returning false refuses this step.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION)
            return false;
        QuickDialUtil.getStorage().moveItem(from, to);
        mAdapter.onMove(from, to);
        mMoved = true;
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (mMoved) {
            // A drop with no move writes nothing, and clearing the flag keeps one drag's save from
            // repeating on the next.
            mMoved = false;
            QuickDialUtil.getStorage().save();
        }
    }
}
