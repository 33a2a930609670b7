package cz.dorvezo.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import cz.dorvezo.gui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DraggableAdapter} for the value of an ordered list setting (e.g. codecs): the values of
 * the enabled items, in their order, joined by commas. The listener hears the new value after
 * every move and every section change.
 */
public class OrderedListAdapter extends DraggableAdapter {

	/**
	 * Hears the new order of the enabled items.
	 */
	public interface OnItemOrderChanged {
		/**
		 * @param value the values of the enabled items, in order, joined by commas
		 */
		void onOrderChanged(String value);
	}

	private OnItemOrderChanged mOnItemOrderChanged;

	public OrderedListAdapter(Context context, OnDragStartListener dragStartListener) {
		super(context, dragStartListener,
				context.getString(R.string.ordered_list_enabled),
				context.getString(R.string.ordered_list_disabled));
	}

	public void setOnItemOrderChanged(OnItemOrderChanged listener) {
		mOnItemOrderChanged = listener;
	}

	/**
	 * @return the values of the enabled items, in order, joined by commas ("" when none)
	 */
	public String getValue() {
		List<String> values = new ArrayList<>();
		for (int i = 1; i < mDisabledSectionStart; i++) {
			Item item = mItems.get(i);
			if (item.data != null) {
				values.add(item.data.getValue());
			}
		}
		return String.join(",", values);
	}

	private void orderChanged() {
		if (mOnItemOrderChanged != null) {
			mOnItemOrderChanged.onOrderChanged(getValue());
		}
	}

	@Override
	public boolean onItemMoved(int fromPosition, int toPosition) {
		boolean moved = super.onItemMoved(fromPosition, toPosition);
		if (moved) {
			orderChanged();
		}
		return moved;
	}

	@Override
	protected void enableItem(int index) {
		super.enableItem(index);
		orderChanged();
	}

	@Override
	protected void disableItem(int index) {
		super.disableItem(index);
		orderChanged();
	}

	@Override
	public @NonNull BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (viewType == SECTION_ITEM) {
			View view = inflater.inflate(R.layout.accounts_row, parent, false);
			// The row layout is shared with the account list; an ordered item has nothing to edit.
			view.findViewById(R.id.edit_account_view).setVisibility(View.GONE);
			return new DraggableViewHolder(view);
		}
		View sectionView = inflater.inflate(R.layout.accounts_section, parent, false);
		return new SectionHolder(sectionView);
	}
}
