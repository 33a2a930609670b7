package cz.dorvezo.forms.storage;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.util.Types;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of an event history stream storage.
 * <br>
 * Supported attribute names are: {@link #STREAM_ATTRIBUTE_NOTIFY},
 * {@link #STREAM_ATTRIBUTE_VIBRATE} or {@link #STREAM_ATTRIBUTE_NOTIFICATION_SOUND}.
 * <br>
 * <b>Note regarding attribute defaults:</b> Non-set attributes are loaded as
 * <code>null</code>, except {@link #STREAM_ATTRIBUTE_NOTIFY} and
 * {@link #STREAM_ATTRIBUTE_VIBRATE}, which are loaded as <code>"1"</code>.
 * <br>
 * Attributes are stored as Strings by
 * {@link EventStream#setAttribute(String, String)}; saved values are converted
 * with {@link Types#toString(Object)}.
 */
public class EventStreamStorage implements Storage {
    private static final Log LOG = Item.createLog(EventStreamStorage.class);
    public static final String STREAM_ATTRIBUTE_NOTIFICATION_SOUND = "notification";
    public static final String STREAM_ATTRIBUTE_VIBRATE = "vibrate";
    public static final String STREAM_ATTRIBUTE_NOTIFY = "notify";

    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();

    static {
        // Values returned for attributes that are not set on the stream
        DEFAULTS.put(STREAM_ATTRIBUTE_NOTIFY, "1");
        DEFAULTS.put(STREAM_ATTRIBUTE_VIBRATE, "1");
    }

    private final MutableLiveData<EventStream> mEventStream
            = new MutableLiveData<EventStream>();

    public EventStreamStorage(String streamKey) {
        EventStream stream = EventStream.load(streamKey);
        // The stream must exist at construction time. A missing stream throws NullPointerException
        // here.
        mEventStream.setValue( Objects.requireNonNull(stream));
    }

    /**
     * Reloads only when this stream was renamed, listed as changed, or the change set is too large
     * to inspect.
     */
    public void onEventStreamsChanged(ChangedStreams streams) {
        String streamKey = getEventStream().key;
        if (streams.many) {
            // Too many changes - just reloading
            mEventStream.setValue(loadEventStream(streamKey));
        } else {
            Map<String, String> streamKeyChanges = streams.streamKeyChanges;
            String[] streamKeys = streams.streamKeys;
            // A renamed stream is followed under its new key, so later loads and saves go to the
            // renamed stream.
            if (streamKeyChanges.containsKey(streamKey)) {
                // The stream key changed - reload
                String newKey = streamKeyChanges.get(streamKey);
                mEventStream.setValue(loadEventStream(newKey));
            } else if (Arrays.asList(streamKeys).contains(streamKey)) {
                // The key is included in changed keys, but is unchanged,
                // while data were changed
                mEventStream.setValue(loadEventStream(streamKey));
            }
        }
    }

    private EventStream getEventStream() {
        return Objects.requireNonNull(mEventStream.getValue(), "Error: event stream is not initialized");
    }

    private EventStream loadEventStream(String streamKey) {
        EventStream stream = EventStream.load(streamKey);
        // Throws instead of keeping an unloadable stream, so a failed reload propagates out of
        // onEventStreamsChanged.
        return Objects.requireNonNull(stream, "Error: can't load stream for key :" + streamKey);
    }

    @Override
    public Object load(String key) {
        Object attribute = getEventStream().getAttribute(key);
        if (attribute == null) {
            // Only notify and vibrate fall back to "1". Any other unset attribute loads as null.
            attribute = DEFAULTS.get(key);
        }
        return attribute;
    }

    @Override
    public void reset(String key) {
        // Clearing the attribute makes load return its default again, for example "1" for notify.
        getEventStream().setAttribute(key, null);
    }

    @Override
    public boolean canSave(String key, Integer priority) {
        return true;
    }

    @Override
    public void save(String key, Object value, Integer priority) {
        // Every value is written as a string, so a later load returns the string form rather than
        // the original type.
        getEventStream().setAttribute(key, Types.toString(value));
    }

    public LiveData<EventStream> getEventStreamLiveData() {
        return mEventStream;
    }
}
