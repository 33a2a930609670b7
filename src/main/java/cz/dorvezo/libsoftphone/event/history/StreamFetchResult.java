package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * Streams a fetch returned.
 */
public final class StreamFetchResult {
    /**
     * The page of matching streams; never null.
     */
    @JNI public final EventStream[] streams;

    @JNI
    public StreamFetchResult(EventStream[] streams) {
        this.streams = streams;
    }
}
