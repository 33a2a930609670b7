/*
 * Connects an ItemTouchHelper to a DraggableAdapter: vertical drags are always allowed, horizontal
 * swipes only where isItemSwipeEnabled allows, and each move or swipe is passed to onItemMoved or
 * onItemSwiped. Long-press dragging is off, so drags must be started by other code. While swiping,
 * rows with a control_container slide only that container and show the icon on the revealed side;
 * clearView puts the container back. Dragged rows are clamped inside the RecyclerView, and a fling
 * needs eight times the default escape velocity to count as a swipe.
 */
package cz.dorvezo.settings;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.gui.R;

public class AdapterGestureCallback extends ItemTouchHelper.Callback {
	private DraggableAdapter mAdapter;

	public AdapterGestureCallback(DraggableAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView,
							 RecyclerView.ViewHolder viewHolder) {
		final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		final int swipeFlags = (mAdapter.isItemSwipeEnabled(viewHolder) ? ItemTouchHelper.START | ItemTouchHelper.END : 0);
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView,
						  RecyclerView.ViewHolder source,
						  RecyclerView.ViewHolder target) {
		// The adapter's result tells ItemTouchHelper whether the move took place.
		return  mAdapter.onItemMoved(source.getAdapterPosition(),
				target.getAdapterPosition());
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder,
						 int swipeDir) {
		mAdapter.onItemSwiped(viewHolder);
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// Holders implementing ViewHolderGestureListener hear of drag and swipe starts before the
		// base class handles the selection.
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
			if (viewHolder instanceof ViewHolderGestureListener) {
				((ViewHolderGestureListener) viewHolder).onItemDragStarted();
			}
		} else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			if (viewHolder instanceof ViewHolderGestureListener) {
				((ViewHolderGestureListener) viewHolder).onItemSwipeStarted();
			}
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		// onChildDraw translates only the inner container during a swipe, so its offset is reset
		// here; rows without that container get no stop callback.
		if (viewHolder.itemView.findViewById(R.id.control_container) != null) {
			viewHolder.itemView.findViewById(R.id.control_container).setTranslationX(0);
			if (viewHolder instanceof ViewHolderGestureListener) {
				((ViewHolderGestureListener) viewHolder).onItemGestureStopped();
			}
		}
	}

	@Override
	public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
		// Relies on every row's tag holding its DraggableAdapter.Item.
		DraggableAdapter.Item targetItem = (DraggableAdapter.Item)target.itemView.getTag();

		// only the disabled section header and items accept a drop
		if (targetItem.type == DraggableAdapter.SECTION_DISABLED
				|| targetItem.type == DraggableAdapter.SECTION_ITEM) {
			return true;
		} else return false;
	}

	@Override
	public void onChildDraw(Canvas c,
							RecyclerView recyclerView,
							RecyclerView.ViewHolder viewHolder,
							float dX, float dY,
							int actionState,
							boolean isCurrentlyActive) {
		// When the view moves out of the bounds of the RecyclerView, the vertical offset is
		// clamped so that the view stays inside it.
		float newBottom = dY + viewHolder.itemView.getTop() + viewHolder.itemView.getHeight();
		float newTop = dY + viewHolder.itemView.getTop();

		// With top 100 and dY -150, newTop is -50, so dY becomes -100 and the row stops at 0; with
		// height 1000, row height 100, top 850 and dY 100, dY becomes 50.
		if (newTop < 0) {
			dY = -1 * viewHolder.itemView.getTop();
		} else if (newBottom > recyclerView.getHeight()) {
			dY = recyclerView.getHeight()
					- viewHolder.itemView.getHeight()
					- viewHolder.itemView.getTop();
		}

		// During a swipe the row itself stays put and only the container slides by dX; positive dX
		// shows the left icon, negative the right, zero hides both.
		if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			if(viewHolder.itemView.findViewById(R.id.control_container) != null) {
				viewHolder.itemView.findViewById(R.id.control_container).setTranslationX(dX);
				if (dX > 0) {
					viewHolder.itemView.findViewById(R.id.acount_swipe_l_icon).setVisibility(View.VISIBLE);
					viewHolder.itemView.findViewById(R.id.acount_swipe_r_icon).setVisibility(View.INVISIBLE);
				} else if (dX < 0) {
					viewHolder.itemView.findViewById(R.id.acount_swipe_l_icon).setVisibility(View.INVISIBLE);
					viewHolder.itemView.findViewById(R.id.acount_swipe_r_icon).setVisibility(View.VISIBLE);
				} else {
					viewHolder.itemView.findViewById(R.id.acount_swipe_l_icon).setVisibility(View.INVISIBLE);
					viewHolder.itemView.findViewById(R.id.acount_swipe_r_icon).setVisibility(View.INVISIBLE);
				}
			} else {
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		} else {
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}

	}

	@Override
	public float getSwipeEscapeVelocity(float defaultValue) {
		// A quick fling needs eight times the default speed to dismiss a row.
		return defaultValue * 8;
	}
}
