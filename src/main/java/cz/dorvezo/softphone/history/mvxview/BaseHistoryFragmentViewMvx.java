package cz.dorvezo.softphone.history.mvxview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.history.HistoryAdapter;
import cz.dorvezo.softphone.history.HistoryListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The history list view: the filter bar (all, missed, incoming, outgoing; hidden while the tab is
 * deselected) and a progress bar over the list of rows of the model. Tapping a row calls its party,
 * its info button opens the call detail, and scrolling near the end asks for the next page.
 */
public class BaseHistoryFragmentViewMvx {
	/** Told about the user's actions in the list. */
	public interface Listener {
		void onCheckedChanged(boolean checked);

		void onInitiateCall(int position, @NonNull DialActionSet das);

		void onInfoClicked(int position);

		void onReloadHistoryClicked();

		void onFilterChanged(int filter);

		/** The list was scrolled near its end. */
		void onLoadMore();
	}

	/** The filters of the bar, in its order, with their titles. */
	private static final int[][] FILTERS = {
			{HistoryModel.FILTER_ALL, R.string.history_filter_all},
			{HistoryModel.FILTER_MISSED, R.string.history_filter_missed},
			{HistoryModel.FILTER_INCOMING, R.string.history_filter_incoming},
			{HistoryModel.FILTER_OUTGOING, R.string.history_filter_outgoing},
	};

	private final LinearLayout mRoot;
	private final RadioGroup mFilterBar;
	private final ProgressBar mProgress;
	private final HistoryListView mList;
	private final HistoryAdapter mAdapter;
	private final HistoryModel mModel;
	private boolean mFilterVisible;

	public BaseHistoryFragmentViewMvx(@NonNull Context context, @NonNull HistoryModel model, @NonNull Listener listener) {
		mModel = model;
		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mFilterBar = new RadioGroup(context);
		mFilterBar.setOrientation(LinearLayout.HORIZONTAL);
		for (int[] filter : FILTERS) {
			final RadioButton button = new RadioButton(context);
			button.setId(View.generateViewId());
			button.setText(filter[1]);
			button.setTag(filter[0]);
			mFilterBar.addView(button);
			if (filter[0] == model.getFilter()) {
				mFilterBar.check(button.getId());
			}
		}
		mFilterBar.setOnCheckedChangeListener((group, checkedId) ->
				listener.onFilterChanged((Integer) group.findViewById(checkedId).getTag()));
		mProgress = new ProgressBar(context);
		mProgress.setVisibility(View.GONE);
		mList = new HistoryListView(context);
		mAdapter = new HistoryAdapter(listener::onCheckedChanged, listener::onInfoClicked);
		mList.setAdapter(mAdapter);
		mList.setPagingCount(HistoryModel.PAGE_SIZE);
		mList.setHistoryViewListener(new HistoryListView.HistoryViewListener() {
			@Override
			public void loadStreams() {
				listener.onLoadMore();
			}

			@Override
			public void onHistoryScrolling(boolean scrollingUp) {
			}
		});
		mList.setOnItemClickListener((parent, view, position, id) ->
				listener.onInitiateCall(position, DialActionSet.dialActionSetForSingleTap()));
		mList.setOnItemLongClickListener((parent, view, position, id) -> {
			listener.onInfoClicked(position);
			return true;
		});
		mRoot.addView(mFilterBar);
		mRoot.addView(mProgress);
		mRoot.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
	}

	@NonNull
	public View getRootView() {
		return mRoot;
	}

	@NonNull
	public HistoryAdapter getHistoryAdapter() {
		return mAdapter;
	}

	@NonNull
	public HistoryListView getListView() {
		return mList;
	}

	/** The selected rows, in ascending order. */
	@NonNull
	public List<Integer> getSelectedEventPositions() {
		return new ArrayList<>(mAdapter.getSelectedEvents());
	}

	public void refreshData() {
		mAdapter.setData(mModel.getGroups());
		mList.finishLoading();
	}

	public void smoothScrollToPosition(int position) {
		mList.smoothScrollToPosition(position);
	}

	public void updateFilterViewVisibility(boolean visible) {
		mFilterVisible = visible;
		mFilterBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean isFilterVisible() {
		return mFilterVisible;
	}

	public void showLoadInProgress(boolean inProgress) {
		mProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
	}
}
