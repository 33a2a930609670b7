package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;

/**
 * Which page of streams a fetch returns, ordered by last activity.
 */
public final class StreamPaging {
    /**
     * Number of streams to skip.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public int offset = 0;

    /**
     * Maximum number of streams; 0 for all.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public int limit = 0;

    @JNI @SuppressWarnings("CanBeFinal")
    public @SortOrder.Value int order = SortOrder.ASCENDING;

    public StreamPaging() {}
}
