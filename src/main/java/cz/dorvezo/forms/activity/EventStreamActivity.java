/*
 * Runs a form backed by the event stream whose key comes in the intent. onCreate ends the activity
 * when the key is missing, and otherwise builds the storage for that key. getStorage hands that
 * storage to the form and refuses to run without it. Stream change events are passed on to the
 * storage while it exists.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.EventStreamStorage;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * Reads data from event stream
 *
 * The event stream key is passed via Intents extra: {@link #EXTRA_STREAM_KEY}
 */
public class EventStreamActivity extends FormActivity implements Listeners.OnEventsChanged {

    public static final String EXTRA_STREAM_KEY = "STREAM_KEY";

    private static final Log LOG = Item.createLog(EventStreamActivity.class);

    private EventStreamStorage mStorage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String streamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        if (streamKey == null) {
            LOG.error("No stream key");
            finish();
            return;
        }
        final EventStream eventStream = EventStream.load(streamKey);
        // An unknown key ends the activity too, before onStart would ask for the storage.
        if (eventStream == null) {
            LOG.error("Invalid stream key: %s", streamKey);
            finish();
            return;
        }

        mStorage = new EventStreamStorage(streamKey);
    }

    /**
     * Throws when onCreate ended without building the storage, rather than returning null.
     */
    @Override
    public EventStreamStorage getStorage() {
        if (mStorage == null) {
            throw new IllegalStateException("No event stream storage ready");
        }
        return mStorage;
    }

    @Override
    public void onEventsChanged(final ChangedEvents changedEvents, final ChangedStreams changedStreams) {
        // mStorage is still null when onCreate ended early, and the changes are dropped then.
        if (mStorage != null) {
            mStorage.onEventStreamsChanged(changedStreams);
        }
    }
}
