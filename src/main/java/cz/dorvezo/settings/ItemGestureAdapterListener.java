package cz.dorvezo.settings;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The adapter side of row gestures, called by {@link AdapterGestureCallback}.
 */
public interface ItemGestureAdapterListener {
	/**
	 * A dragged row passed over another one.
	 *
	 * @return true when the rows were moved
	 */
	boolean onItemMoved(int fromPosition, int toPosition);

	/**
	 * @return whether the row may be swiped away
	 */
	boolean isItemSwipeEnabled(RecyclerView.ViewHolder holder);

	void onItemSwiped(RecyclerView.ViewHolder holder);
}
