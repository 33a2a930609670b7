package cz.dorvezo.softphone.history.mvxview;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Collection;

/**
 * Loads the history rows into the {@link HistoryModel} and tells the fragment when they change
 * ({@link #getEventsChangeUpdate()}: true for a full reload) and while a load runs.
 */
public class BaseHistoryFragmentViewPresenter {
	/** The fragment using the presenter. */
	public interface Listener {
	}

	private final HistoryModel mModel = new HistoryModel();
	private final MutableLiveData<Boolean> mEventsChangeUpdate = new MutableLiveData<>();
	private final MutableLiveData<Boolean> mLoadingInProgress = new MutableLiveData<>(false);

	@NonNull
	public HistoryModel getModel() {
		return mModel;
	}

	@NonNull
	public LiveData<Boolean> getEventsChangeUpdate() {
		return mEventsChangeUpdate;
	}

	@NonNull
	public LiveData<Boolean> isLoadingInProgress() {
		return mLoadingInProgress;
	}

	public void reloadAllEvents() {
		load(true);
	}

	public void onFilterChanged(int filter) {
		mModel.setFilter(filter);
		load(true);
	}

	public void updateQueryString(String query) {
		mModel.setQuery(query);
		load(false);
	}

	/** Reloads after the engine's calls changed, keeping the scroll position. */
	public void refresh() {
		load(false);
	}

	/** The next page, when the engine holds more calls; the rows keep their scroll position. */
	public void loadMore() {
		if (mModel.loadMore()) {
			mEventsChangeUpdate.setValue(false);
		}
	}

	public void deleteSelectedItems(@NonNull Collection<Integer> positions) {
		mModel.delete(positions);
		load(false);
	}

	private void load(boolean fullReload) {
		mLoadingInProgress.setValue(true);
		try {
			mModel.load();
		} finally {
			mLoadingInProgress.setValue(false);
		}
		mEventsChangeUpdate.setValue(fullReload);
	}
}
