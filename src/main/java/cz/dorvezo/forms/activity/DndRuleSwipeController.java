package cz.dorvezo.forms.activity;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe handling of the DND rule list: a swipe to the right and a swipe to the left go to the
 * matching action with the adapter position of the row. Rows cannot be dragged.
 */
public class DndRuleSwipeController extends ItemTouchHelper.Callback {

    /**
     * What the swipes do.
     */
    public interface SwipeControllerActions {
        void swipedRight(int position);

        void swipedLeft(int position);
    }

    private final SwipeControllerActions mActions;

    public DndRuleSwipeController(SwipeControllerActions actions) {
        mActions = actions;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
            @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        if (direction == ItemTouchHelper.RIGHT) {
            mActions.swipedRight(position);
        } else if (direction == ItemTouchHelper.LEFT) {
            mActions.swipedLeft(position);
        }
    }
}
