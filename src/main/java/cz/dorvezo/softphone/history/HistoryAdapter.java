package cz.dorvezo.softphone.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.call.util.CallUtil;

import java.util.ArrayList;
import java.text.DateFormat;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Rows of the call history: one per {@link HistoryGroup}, with the party and the number of calls,
 * the result and time of the newest call, and an info button that opens the call detail.
 * In edit mode each row has a check box; the selection is kept as row positions.
 */
public class HistoryAdapter extends BaseAdapter implements EditModeFragment.EditModeAdapter<Integer> {
	private final List<HistoryGroup> mGroups = new ArrayList<>();
	private final TreeSet<Integer> mSelected = new TreeSet<>();
	private final EditModeFragment.OnCheckedChangedListener mOnCheckedChangedListener;
	private final OnInfoClickListener mOnInfoClickListener;
	private boolean mEditMode;
	private boolean mScrolling;

	/** The info button of a row. */
	public interface OnInfoClickListener {
		void onInfoClicked(int position);
	}

	public HistoryAdapter(@NonNull EditModeFragment.OnCheckedChangedListener onCheckedChangedListener,
			@NonNull OnInfoClickListener onInfoClickListener) {
		mOnCheckedChangedListener = onCheckedChangedListener;
		mOnInfoClickListener = onInfoClickListener;
	}

	public void setData(@NonNull List<HistoryGroup> groups) {
		final List<HistoryGroup> selected = new ArrayList<>();
		for (int pos : mSelected) {
			if (pos < mGroups.size()) {
				selected.add(mGroups.get(pos));
			}
		}
		mGroups.clear();
		mGroups.addAll(groups);
		// Keep the selected groups at their new positions; groups no longer present drop out.
		mSelected.clear();
		for (HistoryGroup group : selected) {
			final int pos = mGroups.indexOf(group);
			if (pos >= 0) {
				mSelected.add(pos);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
		notifyDataSetChanged();
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	@Override
	public Collection<Integer> getSelectedEvents() {
		return mSelected;
	}

	/** While the list flings, rows are not refreshed from the engine. */
	public void onScrollStateChanged(int scrollState) {
		final boolean scrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
		if (mScrolling && !scrolling) {
			notifyDataSetChanged();
		}
		mScrolling = scrolling;
	}

	@Override
	public int getCount() {
		return mGroups.size();
	}

	@Override
	public HistoryGroup getItem(int position) {
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LinearLayout row;
		if (convertView instanceof LinearLayout) {
			row = (LinearLayout) convertView;
		} else {
			row = new LinearLayout(parent.getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			// Not focusable, so that a tap on the row still reaches the list.
			final CheckBox box = new CheckBox(parent.getContext());
			box.setFocusable(false);
			row.addView(box);
			final LinearLayout texts = new LinearLayout(parent.getContext());
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.addView(new TextView(parent.getContext()));
			texts.addView(new TextView(parent.getContext()));
			row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			final ImageButton info = new ImageButton(parent.getContext());
			info.setImageResource(R.drawable.ic_dialog_info);
			info.setContentDescription(parent.getContext().getString(R.string.history_details));
			info.setFocusable(false);
			row.addView(info);
		}
		final CheckBox check = (CheckBox) row.getChildAt(0);
		final ViewGroup texts = (ViewGroup) row.getChildAt(1);
		final TextView text = (TextView) texts.getChildAt(0);
		final TextView detail = (TextView) texts.getChildAt(1);
		row.getChildAt(2).setOnClickListener(v -> mOnInfoClickListener.onInfoClicked(position));
		final HistoryGroup group = getItem(position);

		check.setOnCheckedChangeListener(null);
		check.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
		check.setChecked(mSelected.contains(position));
		check.setOnCheckedChangeListener((button, checked) -> {
			if (checked) {
				mSelected.add(position);
			} else {
				mSelected.remove(position);
			}
			mOnCheckedChangedListener.onGroupCheckedChanged(checked);
		});

		final String name = group.isEmpty() ? "" : CallUtil.getUserName(group.get(0).getRemoteUser());
		text.setText(group.size() > 1 ? name + " (" + group.size() + ")" : name);
		detail.setText(group.isEmpty() ? "" : describe(group.get(0)));
		return row;
	}

	/** The result and the time of a call, "Missed, 15:04". */
	@NonNull
	public static String describe(@NonNull CallEvent call) {
		return CallEvent.Result.toString(call.getResult()) + ", "
				+ DateFormat.getTimeInstance(DateFormat.SHORT).format(call.getDate());
	}

	/** The party of the row. */
	public StreamParty getStreamParty(int position) {
		return getItem(position).getStreamParty();
	}
}
