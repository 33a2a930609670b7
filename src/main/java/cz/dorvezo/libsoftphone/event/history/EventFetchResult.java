package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Events a fetch returned.
 */
public final class EventFetchResult {
    /**
     * The page of matching events; never null.
     */
    @JNI public final Event[] events;

    /**
     * Number of all matching events, also those beyond the page.
     */
    @JNI public final int totalCount;

    @JNI
    public EventFetchResult(Event[] events, int totalCount) {
        this.events = events;
        this.totalCount = totalCount;
    }
}
