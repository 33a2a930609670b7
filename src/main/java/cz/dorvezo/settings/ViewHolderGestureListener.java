package cz.dorvezo.settings;

/**
 * The row side of gestures, called by {@link AdapterGestureCallback} so that a row can change its
 * look while it is dragged or swiped.
 */
public interface ViewHolderGestureListener {
	void onItemDragStarted();

	void onItemSwipeStarted();

	/**
	 * The drag or swipe ended (the row was dropped or came back).
	 */
	void onItemGestureStopped();
}
