package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.settings.AdapterGestureCallback;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.settings.OnDragStartListener;
import cz.dorvezo.settings.OrderedListAdapter;

/**
 * A keyed widget showing its value as a list the user reorders by dragging, with an enabled and a
 * disabled section. Subclasses turn the value into items ({@link #loadItems()}) and the new order
 * back into a value ({@link #onOrderChanged(String)}).
 */
public abstract class DraggableList extends KeyedWidget implements OrderedListAdapter.OnItemOrderChanged {

    public static class Attributes extends KeyedWidget.Attributes {
    }

    private @Nullable ItemTouchHelper mTouchHelper;
    private @Nullable DraggableAdapter mAdapter;

    /**
     * Starts the drag of a row through the list's touch helper once the view exists.
     */
    protected final OnDragStartListener mDragStartListener = viewHolder -> {
        if (mTouchHelper != null) mTouchHelper.startDrag(viewHolder);
    };

    protected DraggableList(Log log, Json.Dict dict) {
        super(log, dict);
    }

    /**
     * The items for the current value.
     */
    protected abstract ItemsList<String> loadItems();

    /**
     * Called with the values of the enabled items, in order, joined by commas.
     */
    @Override
    public abstract void onOrderChanged(String newOrder);

    /**
     * By default an {@link OrderedListAdapter} that reports order changes to this widget.
     */
    protected DraggableAdapter getAdapter() {
        OrderedListAdapter adapter = new OrderedListAdapter(this, mDragStartListener);
        adapter.setOnItemOrderChanged(this);
        return adapter;
    }

    @Override
    protected View createView(Activity activity) {
        LinearLayout layout = createParentLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        View title = createTitleView(activity);
        if (title != null) layout.addView(title);

        mAdapter = getAdapter();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setNestedScrollingEnabled(false);
        list.setAdapter(mAdapter);
        mTouchHelper = new ItemTouchHelper(new AdapterGestureCallback(mAdapter));
        mTouchHelper.attachToRecyclerView(list);
        layout.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        refreshItems();

        View description = createDescriptionView(activity);
        if (description != null) layout.addView(description);
        return layout;
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);
        refreshItems();
    }

    @Override
    public void refreshWidget() {
        refreshItems();
    }

    /**
     * Fills the adapter anew from {@link #loadItems()}; does nothing before the view exists.
     */
    protected void refreshItems() {
        if (mAdapter == null) return;
        ItemsList<String> items = loadItems();
        mAdapter.clearItems();
        mAdapter.addEnabledItems(items.getEnabledItems());
        mAdapter.addDisabledItems(items.getDisabledItems());
        mAdapter.notifyDataSetChanged();
    }
}
