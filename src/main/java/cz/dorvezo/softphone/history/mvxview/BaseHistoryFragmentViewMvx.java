package cz.dorvezo.softphone.history.mvxview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.history.HistoryAdapter;
import cz.dorvezo.softphone.history.HistoryListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The history list view: a progress bar over the list of rows of the model.
 */
public class BaseHistoryFragmentViewMvx {
	/** Told about the user's actions in the list. */
	public interface Listener {
		void onCheckedChanged(boolean checked);

		void onInitiateCall(int position, @NonNull DialActionSet das);

		void onInfoClicked(int position);

		void onReloadHistoryClicked();

		void onFilterChanged(int filter);
	}

	private final LinearLayout mRoot;
	private final ProgressBar mProgress;
	private final HistoryListView mList;
	private final HistoryAdapter mAdapter;
	private final HistoryModel mModel;
	private boolean mFilterVisible;

	public BaseHistoryFragmentViewMvx(@NonNull Context context, @NonNull HistoryModel model, @NonNull Listener listener) {
		mModel = model;
		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mProgress = new ProgressBar(context);
		mProgress.setVisibility(View.GONE);
		mList = new HistoryListView(context);
		mAdapter = new HistoryAdapter(listener::onCheckedChanged);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener((parent, view, position, id) ->
				listener.onInitiateCall(position, DialActionSet.dialActionSetForSingleTap()));
		mList.setOnItemLongClickListener((parent, view, position, id) -> {
			listener.onInfoClicked(position);
			return true;
		});
		mRoot.addView(mProgress);
		mRoot.addView(mList);
	}

	@NonNull
	public View getRootView() {
		return mRoot;
	}

	@NonNull
	public HistoryAdapter getHistoryAdapter() {
		return mAdapter;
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
	}

	public boolean isFilterVisible() {
		return mFilterVisible;
	}

	public void showLoadInProgress(boolean inProgress) {
		mProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
	}
}
