// Engine stand-in for cz.dorvezo.libsoftphone.event.history.StreamQuery (a selection of the engine's
// conversations): legacyCallHistoryStreamKey, the key of the one stream that holds all calls in the
// legacy call history.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.event.history.StreamQuery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StreamQuery.class)
public class ShadowStreamQuery {
    @Implementation
    protected static String legacyCallHistoryStreamKey() {
        return EventStore.LEGACY_CALL_HISTORY_KEY;
    }
}
