package cz.dorvezo.softphone.history.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.history.HistoryGroup;
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewMvx;
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewPresenter;

/**
 * The call history tab.
 */
public class HistoryFragment extends BaseHistoryFragment {
	private BaseHistoryFragmentViewPresenter mPresenter;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mPresenter = new BaseHistoryFragmentViewPresenter();
		final BaseHistoryFragmentViewMvx view = new BaseHistoryFragmentViewMvx(inflater.getContext(), mPresenter.getModel(), this);
		setBaseView(view);
		return view.getRootView();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBaseViewPresenter(mPresenter);
		mPresenter.reloadAllEvents();
	}

	/** Marks the calls shown as seen, so they no longer count as new missed calls. */
	public void setStreamLastSeenTimestamp() {
		if (mPresenter == null) {
			return;
		}
		for (HistoryGroup group : mPresenter.getModel().getGroups()) {
			if (group.isEmpty()) {
				continue;
			}
			final EventStream stream = group.get(0).getStream();
			if (stream != null) {
				stream.setLastSeenNow();
			}
		}
	}
}
