/*
 * Holds one change notification from the engine, with events and streams. Null parts are replaced
 * by empty ones, so the getters never return null. merge builds a new notification from two
 * without changing either, so a caller can fold many notifications into one. Id and key lists are
 * joined in order of first appearance. The many flags are ORed, and stream key renames are
 * chained.
 */
package cz.dorvezo.softphone.event.entity;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;

/**
 * One engine change notification: the events and the streams that changed.
 */
public class ChangedEventsStreams {

    @NonNull private final ChangedEvents mEvents;
    @NonNull private final ChangedStreams mStreams;

    public ChangedEventsStreams(ChangedEvents events, ChangedStreams streams) {
        mEvents = events != null ? events : new ChangedEvents();
        mStreams = streams != null ? streams : new ChangedStreams();
    }

    @NonNull public ChangedEvents getEvents() { return mEvents; }

    @NonNull public ChangedStreams getStreams() { return mStreams; }

    /** Both notifications as one: ids and keys joined, key changes chained, "many" if either says so. */
    public ChangedEventsStreams merge(ChangedEventsStreams other) {
        ChangedEvents events = new ChangedEvents();
        events.many = mEvents.many || other.mEvents.many;
        Set<Long> ids = new LinkedHashSet<>();
        // This notification is read first, then other. The LinkedHashSet keeps first-seen order
        // and drops duplicates, so [1, 2] and [2, 3] give [1, 2, 3].
        for (ChangedEvents e : new ChangedEvents[]{mEvents, other.mEvents}) {
            if (e.eventIds != null)
                for (long id : e.eventIds)
                    ids.add(id);
        }
        events.eventIds = ids.stream().mapToLong(Long::longValue).toArray();

        ChangedStreams streams = new ChangedStreams();
        streams.many = mStreams.many || other.mStreams.many;
        Set<String> keys = new LinkedHashSet<>();
        for (ChangedStreams s : new ChangedStreams[]{mStreams, other.mStreams}) {
            if (s.streamKeys != null)
                for (String key : s.streamKeys)
                    keys.add(key);
        }
        streams.streamKeys = keys.toArray(new String[0]);
        Map<String, String> changes = new HashMap<>();
        // Renames from this notification are copied first, so the renames in other can extend
        // them.
        if (mStreams.streamKeyChanges != null)
            changes.putAll(mStreams.streamKeyChanges);
        if (other.mStreams.streamKeyChanges != null) {
            for (Map.Entry<String, String> change : other.mStreams.streamKeyChanges.entrySet()) {
                // a -> b then b -> c becomes a -> c
                boolean chained = false;
                // Every earlier rename that ends at this key is redirected, and more than one may
                // match. a -> b here and b -> c in other give a -> c, with no separate b -> c
                // entry. A key that ends no earlier rename is added as it stands.
                for (Map.Entry<String, String> earlier : changes.entrySet()) {
                    if (change.getKey().equals(earlier.getValue())) {
                        earlier.setValue(change.getValue());
                        chained = true;
                    }
                }
                if (!chained)
                    changes.put(change.getKey(), change.getValue());
            }
        }
        // With no renames the field is left null rather than set to an empty map.
        streams.streamKeyChanges = changes.isEmpty() ? null : changes;
        return new ChangedEventsStreams(events, streams);
    }
}
