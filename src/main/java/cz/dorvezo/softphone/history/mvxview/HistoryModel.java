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
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.history.HistoryGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The call history rows: the engine's call events, a page at a time, newest first, filtered, and
 * merged into {@link HistoryGroup}s the way {@link HistoryGroup#updateLatestEvent} merges them
 * (consecutive calls with the same party, direction and day).
 */
public class HistoryModel {
	public static final int FILTER_ALL = 0;
	public static final int FILTER_MISSED = 1;
	public static final int FILTER_INCOMING = 2;
	public static final int FILTER_OUTGOING = 3;

	/** Calls fetched per page; scrolling near the end adds a page. */
	public static final int PAGE_SIZE = 50;

	private final List<HistoryGroup> mGroups = new ArrayList<>();
	private int mFilter = FILTER_ALL;
	private String mQuery = "";
	private int mPages = 1;
	private boolean mHasMore;

	/** Reloads the events of the pages shown so far from the engine. */
	public void load() {
		final EventQuery query = new EventQuery();
		query.eventType = CallEvent.class;
		final EventPaging paging = new EventPaging();
		paging.limit = mPages * PAGE_SIZE;
		final EventFetchResult result = Instance.Events.fetch(query, paging);
		final List<HistoryGroup> groups = new ArrayList<>();
		mHasMore = false;
		if (result != null && result.events != null) {
			mHasMore = result.totalCount > result.events.length;
			// Oldest first, so that each newer call either joins the newest group or starts a new one.
			for (int i = result.events.length - 1; i >= 0; i--) {
				final Event event = result.events[i];
				if (!(event instanceof CallEvent) || !matches((CallEvent) event)) {
					continue;
				}
				final CallEvent call = (CallEvent) event;
				if (groups.isEmpty() || !groups.get(0).updateLatestEvent(call)) {
					final HistoryGroup group = new HistoryGroup();
					group.add(call);
					groups.add(0, group);
				}
			}
		}
		mGroups.clear();
		mGroups.addAll(groups);
	}

	/** Adds a page; false when the engine holds no more calls. */
	public boolean loadMore() {
		if (!mHasMore) {
			return false;
		}
		mPages++;
		load();
		return true;
	}

	boolean matches(CallEvent call) {
		switch (mFilter) {
			case FILTER_MISSED:
				if ((call.getResult() & CallEvent.Result.MISSED) == 0) {
					return false;
				}
				break;
			case FILTER_INCOMING:
				if (call.getDirection() != Event.Direction.INCOMING) {
					return false;
				}
				break;
			case FILTER_OUTGOING:
				if (call.getDirection() != Event.Direction.OUTGOING) {
					return false;
				}
				break;
			default:
				break;
		}
		if (TextUtils.isEmpty(mQuery)) {
			return true;
		}
		return CallUtil.getUserName(call.getRemoteUser()).toLowerCase(Locale.ROOT).contains(mQuery);
	}

	/** A new filter starts again from the first page. */
	public void setFilter(int filter) {
		mFilter = filter;
		mPages = 1;
	}

	public int getFilter() {
		return mFilter;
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

	/** Deletes the calls of the given rows (only those: other rows of the same party stay). */
	public void delete(@NonNull Collection<Integer> positions) {
		final List<Long> ids = new ArrayList<>();
		for (Integer position : positions) {
			if (position == null || position < 0 || position >= mGroups.size()) {
				continue;
			}
			for (CallEvent call : mGroups.get(position)) {
				ids.add(call.getEventId());
			}
		}
		if (!ids.isEmpty()) {
			Instance.Events.remove(ids.stream().mapToLong(Long::longValue).toArray());
		}
	}
}
