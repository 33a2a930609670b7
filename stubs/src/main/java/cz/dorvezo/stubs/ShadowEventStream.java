// Engine stand-in for cz.dorvezo.libsoftphone.event.EventStream (a conversation of the engine's history):
// parties, attributes, last-seen time and storage status kept in the shadow; the static natives (load,
// getNamed, generate, getSingle, saveAll) and the event-derived values (unread count, last event time)
// come from EventStore.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.StorageStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Attribute and party changes call touch, which takes the next storage status from
 * EventStore.touched. save returns at once for a stream that is STORED or REMOVED; otherwise it
 * stores the stream through EventStore.saveQuietly and then reports it with streamChanged.
 * setLastSeenTimestamp never touches the stream, and it reports the change only when
 * EventStore.isSaved accepts the status. addStreamParty replaces an equal party only when the
 * party has a generic URI.
 */
@Implements(EventStream.class)
public class ShadowEventStream extends ShadowPointer {
    int status = StorageStatus.NEW;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<StreamParty> parties = new ArrayList<>();
    Timestamp lastSeen;

    EventStream real() {
        return (EventStream) realPointer;
    }

    private void touch() {
        status = EventStore.touched(status);
    }

    @Implementation
    protected Timestamp getLastEventTimestamp() {
        return EventStore.lastEventTimestamp(real().key);
    }

    @Implementation
    protected Timestamp getLastSeenTimestamp() {
        return lastSeen;
    }

    /** Marking a stream seen changes its unread count at once; the observer is told. */
    @Implementation
    protected void setLastSeenTimestamp(Timestamp lastSeen) {
        this.lastSeen = lastSeen;
        if (EventStore.isSaved(status))
            EventStore.streamChanged(real());
    }

    @Implementation
    protected void setLastSeenNow() {
        setLastSeenTimestamp(EventStore.now());
    }

    @Implementation
    protected int getUnreadCount() {
        return EventStore.unreadCount(real());
    }

    @Implementation
    protected boolean isGroupStream() {
        return parties.size() > 1 || real().key.startsWith(EventStream.Prefix.GENERATED);
    }

    @Implementation
    protected String getAttribute(String name) {
        return attributes.get(name);
    }

    @Implementation
    protected void setAttribute(String name, String value) {
        putOrRemove(attributes, name, value);
        touch();
    }

    @Implementation
    protected String getExpandableAttribute(String attributeName) {
        return EventStore.expand(attributes.get(attributeName));
    }

    @Implementation
    protected int getStreamPartyCount() {
        return parties.size();
    }

    @Implementation
    protected StreamParty getStreamParty(int index) {
        return EventStore.at(parties, index);
    }

    @Implementation
    protected void addStreamParty(StreamParty streamParty) {
        if (streamParty == null)
            return;
        if (streamParty.genericUri != null && parties.contains(streamParty))
            parties.set(parties.indexOf(streamParty), streamParty);
        else
            parties.add(streamParty);
        touch();
    }

    /** Replaces the party with the same generic URI; an unknown party is left out. */
    @Implementation
    protected void updateStreamParty(StreamParty streamParty) {
        int index = streamParty == null ? -1 : parties.indexOf(streamParty);
        if (index >= 0) {
            parties.set(index, streamParty);
            touch();
        }
    }

    @Implementation
    protected void removeStreamParty(int index) {
        if (EventStore.removeAt(parties, index))
            touch();
    }

    @Implementation
    protected void removeStreamParty(String uri) {
        if (parties.removeIf(party -> Objects.equals(party.genericUri, uri)))
            touch();
    }

    @Implementation
    protected void clearStreamParties() {
        parties.clear();
        touch();
    }

    @Implementation
    protected int getStorageStatus() {
        return status;
    }

    @Implementation
    protected void save() {
        if (status == StorageStatus.REMOVED || status == StorageStatus.STORED)
            return;
        EventStore.saveQuietly(real());
        EventStore.streamChanged(real());
    }

    @Implementation
    protected static EventStream load(String key) {
        return EventStore.load(key);
    }

    @Implementation
    protected static EventStream getNamed(String key, boolean sanitized) {
        return EventStore.named(key, sanitized);
    }

    @Implementation
    protected static EventStream generate() {
        return EventStore.generate();
    }

    @Implementation
    protected static EventStream getSingle(StreamParty streamParty, boolean save) {
        return EventStore.single(streamParty, save);
    }

    @Implementation
    protected static void saveAll() {
        for (EventStream stream : new ArrayList<>(EventStore.streams.values()))
            if (EventStore.shadow(stream).status == StorageStatus.DIRTY)
                stream.save();
    }
}
