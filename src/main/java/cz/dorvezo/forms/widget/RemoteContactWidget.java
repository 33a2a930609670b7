/*
 * An ordered, draggable list of choices defined by the JSON "options" entries, each holding a
 * title and a value. The widget value is a comma-separated string of option values. loadItems
 * turns it into items in that order, and a reorder in the adapter comes back through
 * onOrderChanged as a new value.
 */
package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.settings.OrderedListAdapter;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;

public class RemoteContactWidget extends DraggableList {

	private static final Log LOG = Widget.createLog(RemoteContactWidget.class);
	/**
	 * Every option from JSON, in declaration order; this is the lookup table used by loadItems.
	 */
	private List<ItemData<String>> orderList = new ArrayList<>();

	protected String mType;

	public RemoteContactWidget(Json.Dict json) {
		super(LOG, json);
		Json.Array options = Types.asArray(json.get(Attributes.OPTIONS));
		if (options != null) {
			for (Json value : options) {
				Json.Dict dict = value.asDict();
				// Entries that are not dictionaries are skipped.
				if (dict != null) {
					orderList.add(new ItemData<>(Theme.getString(dict.get("title")), Types.toString(dict.get(Attributes.VALUE)), false));
				}
			}
		}
	}

	@Override
	public void onOrderChanged(String value) {
		valueChanged(value);
	}

	@Override
	protected ItemsList<String> loadItems() {
		ItemsList.Builder<String> builder = new ItemsList.Builder<>();
		// Example: the value "b,a" with options a and b gives the items b and then a. Tokens are
		// not trimmed, so " b" matches nothing. Tokens without a matching option, and options
		// missing from the value, are left out.
		String[] items = Types.toString(getValue(), "").split(",");

		for (String item : items) {
			for (ItemData<String> itemData : orderList) {
				if (itemData.getValue().equals(item)) {
					builder.addEnabledItem(itemData);
					// The first option with a matching value wins if values repeat.
					break;
				}
			}
		}

		return builder.build();
	}

	@Override
	protected DraggableAdapter getAdapter() {
		OrderedListAdapter adapter = new OrderedListAdapter(AndroidUtil.getContext(), mDragStartListener);
		// The adapter reports reorders back to this widget through onOrderChanged.
		adapter.setHideEmpty(true);
		adapter.setOnItemOrderChanged(this);
		return adapter;
	}

	public static class Attributes extends DraggableList.Attributes {
		public static final String OPTIONS	 = "options";
		public static final String VALUE = "value";
	}
}
