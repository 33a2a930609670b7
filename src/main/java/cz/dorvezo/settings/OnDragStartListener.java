package cz.dorvezo.settings;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the user grabs a row's drag handle, so that the owner can start the drag (usually
 * through its ItemTouchHelper).
 */
public interface OnDragStartListener {
	void onDragStarted(RecyclerView.ViewHolder viewHolder);
}
