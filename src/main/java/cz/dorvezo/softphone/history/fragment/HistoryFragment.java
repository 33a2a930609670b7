/*
 * Runs the call history tab through a presenter, which owns the model, and a view built over that
 * model that reports taps back to this fragment. The view and presenter are made in onCreateView.
 * The presenter is attached and does a full load in onViewCreated. Between onStart and onStop the
 * fragment listens to the engine's event changes and refreshes the presenter on each one, which
 * keeps the scroll position.
 */
package cz.dorvezo.softphone.history.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.history.HistoryDetailActivity;
import cz.dorvezo.softphone.history.HistoryGroup;
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewMvx;
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewPresenter;

/**
 * The call history tab. The rows follow the engine's calls while the tab is started; a row's info
 * opens the call detail ({@link HistoryDetailActivity}).
 */
public class HistoryFragment extends BaseHistoryFragment implements Listeners.OnEventsChanged {
	/**
	 * Null until onCreateView runs, which is why setStreamLastSeenTimestamp checks it first.
	 */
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
		// This is the one full reload. The later refreshes in onStart and onEventsChanged reload
		// the model without resetting the list's position.
		mPresenter.reloadAllEvents();
	}

	@Override
	public void onStart() {
		super.onStart();
		Application.listeners.register(this);
		// Calls may have changed while the tab was stopped.
		mPresenter.refresh();
	}

	@Override
	public void onStop() {
		// Unregisters before super.onStop, mirroring onStart, so no change is delivered once the
		// tab has stopped.
		Application.listeners.unregister(this);
		super.onStop();
	}

	@Override
	public void onEventsChanged(ChangedEvents changedEvents, ChangedStreams changedStreams) {
		if (mPresenter != null) {
			mPresenter.refresh();
		}
	}

	@Override
	public void onLoadMore() {
		mPresenter.loadMore();
	}

	@Override
	public void onInfoClicked(int position) {
		// A position is an index into the model's groups. The view fills its adapter from this
		// same list, so list rows and groups line up.
		final HistoryGroup group = mPresenter.getModel().getGroups().get(position);
		HistoryDetailActivity.start(requireActivity(), group);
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
			// All calls of a group share one party, so the first call's stream stands for the
			// whole row. A stream shared by several rows is marked once per row.
			final EventStream stream = group.get(0).getStream();
			if (stream != null) {
				stream.setLastSeenNow();
			}
		}
	}
}
