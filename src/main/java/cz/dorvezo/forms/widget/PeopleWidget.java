/*
 * Shows the parties of an event stream as a vertical RecyclerView list under an optional title.
 * createView and load may be called in either order. Each stores its half, the lifecycle owner or
 * the EventStreamStorage, and whichever runs second with the other already present starts
 * observing the stream LiveData. Every emitted EventStream is turned into a list of parties that
 * replaces the adapter's data.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.storage.EventStreamStorage;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.message.PeopleOptionsAdapter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PeopleWidget extends Widget {
	/**
	 * The activity from createView; load needs it to start observing, and it is null until a view
	 * is built.
	 */
	private LifecycleOwner mLifecycleOwner;
	private EventStreamStorage mStorage;
	private RecyclerView mContactListView;

	public PeopleWidget(Json.Dict json) {
		super(json);
	}

	@Override
	protected View createView(Activity context) {
		LinearLayout layout = createParentLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		View title = createTitleView(context);
		if (title != null) {
			// The bottom padding is cleared so the list sits directly under the title.
			title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), 0);
			layout.addView(title);
		}
		// Inflated without a parent and attached to the vertical layout below.
		View view = context.getLayoutInflater().inflate(R.layout.people_list_view_layout, null);
		mContactListView = view.findViewById(R.id.contact_list);
		mContactListView.setLayoutManager(new LinearLayoutManager(context));
		mContactListView.setTag(this);
		ImageLoader imageLoader = ImageLoader.create(context);
		mContactListView.setAdapter(new PeopleOptionsAdapter(context.getLayoutInflater(), imageLoader));
		layout.addView(view);

		// Stored so that a later load can start observing with this activity as the lifecycle
		// owner.
		mLifecycleOwner = context;
		// Covers the order load-then-createView; load covers the reverse order.
		if (mStorage != null) {
			mStorage.getEventStreamLiveData().observe(context, this::displayStreamParties);
		}

		return layout;
	}

	@Override
	public void load(Storage storage) {
		super.load(storage);
		// Any other storage type is ignored after the base load, and mStorage keeps its previous
		// value.
		if (!(storage instanceof EventStreamStorage)) {
			return;
		}
		mStorage = (EventStreamStorage) storage;

		if (mLifecycleOwner != null) {
			mStorage.getEventStreamLiveData().observe(mLifecycleOwner, this::displayStreamParties);
		}
	}

	private void displayStreamParties(EventStream eventStream) {
		// Without the list view there is no adapter to fill, so the emitted stream is dropped.
		if (mContactListView == null) {
			return;
		}
		// The parties are taken in index order: a count of 3 gives the parties at indices 0, 1 and
		// 2.
		List streamParties = IntStream.range(0, eventStream.getStreamPartyCount())
				.mapToObj(eventStream::getStreamParty)
				.collect(Collectors.toList());

		PeopleOptionsAdapter adapter = (PeopleOptionsAdapter) mContactListView.getAdapter();
		// The adapter is the PeopleOptionsAdapter set in createView; requireNonNull throws a
		// NullPointerException if none is attached.
		Objects.requireNonNull(adapter).setStreamParties(streamParties);
	}
}
