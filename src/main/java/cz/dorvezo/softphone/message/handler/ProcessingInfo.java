package cz.dorvezo.softphone.message.handler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The streams (by key) for which an operation is still running.
 */
public class ProcessingInfo {

    private final Set<String> mStreamKeys;

    public ProcessingInfo(Set<String> streamKeys) {
        mStreamKeys = Collections.unmodifiableSet(new HashSet<>(streamKeys));
    }

    public static ProcessingInfo empty() {
        return new ProcessingInfo(Collections.emptySet());
    }

    /** Whether the operation still runs for the stream. */
    public boolean hasEvents(String streamKey) {
        return mStreamKeys.contains(streamKey);
    }

    public Set<String> getStreamKeys() {
        return mStreamKeys;
    }

    public boolean isEmpty() {
        return mStreamKeys.isEmpty();
    }
}
