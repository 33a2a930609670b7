package cz.dorvezo.softphone.history.mvxview;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.history.HistoryGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The call history rows: the engine's call events, newest first, with consecutive calls of the
 * same stream merged into one {@link HistoryGroup}, then filtered.
 */
public class HistoryModel {
	public static final int FILTER_ALL = 0;
	public static final int FILTER_MISSED = 1;

	private final List<HistoryGroup> mGroups = new ArrayList<>();
	private int mFilter = FILTER_ALL;
	private String mQuery = "";

	/** Reloads the events from the engine. */
	public void load() {
		final EventQuery query = new EventQuery();
		query.eventType = CallEvent.class;
		final EventFetchResult result = Instance.Events.fetch(query);
		final List<HistoryGroup> groups = new ArrayList<>();
		HistoryGroup current = null;
		if (result != null && result.events != null) {
			for (Event event : result.events) {
				if (!(event instanceof CallEvent)) {
					continue;
				}
				final CallEvent call = (CallEvent) event;
				if (!matches(call)) {
					continue;
				}
				if (current == null || !Objects.equals(current.get(0).getStreamKey(), call.getStreamKey())) {
					current = new HistoryGroup();
					groups.add(current);
				}
				current.add(call);
			}
		}
		mGroups.clear();
		mGroups.addAll(groups);
	}

	private boolean matches(CallEvent call) {
		if (mFilter == FILTER_MISSED && (call.getResult() & CallEvent.Result.MISSED) == 0) {
			return false;
		}
		if (TextUtils.isEmpty(mQuery)) {
			return true;
		}
		return CallUtil.getUserName(call.getRemoteUser()).toLowerCase(Locale.ROOT).contains(mQuery);
	}

	public void setFilter(int filter) {
		mFilter = filter;
	}

	public void setQuery(@Nullable String query) {
		mQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
	}

	@NonNull
	public List<HistoryGroup> getGroups() {
		return mGroups;
	}

	public StreamParty getStreamParty(int position) {
		return mGroups.get(position).getStreamParty();
	}

	/** The account of the row's newest call. */
	@Nullable
	public String getLastDialAccount(int position) {
		final HistoryGroup group = mGroups.get(position);
		return group.isEmpty() ? null : group.get(0).getAccountId();
	}

	public RemoteUser getRemoteUserAtPosition(int position) {
		final HistoryGroup group = mGroups.get(position);
		return group.isEmpty() ? null : group.get(0).getRemoteUser();
	}

	/** Deletes the calls of the streams of the given rows from the engine. */
	public void delete(@NonNull Collection<Integer> positions) {
		for (Integer position : positions) {
			if (position == null || position < 0 || position >= mGroups.size() || mGroups.get(position).isEmpty()) {
				continue;
			}
			final EventQuery query = new EventQuery();
			query.eventType = CallEvent.class;
			query.streamKey = mGroups.get(position).get(0).getStreamKey();
			Instance.Events.remove(query);
		}
	}
}
