package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;

/**
 * How many events a fetch returns.
 */
public final class EventPaging {
    /**
     * Maximum number of events; 0 for all.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public int limit = 0;

    public EventPaging() {}
}
