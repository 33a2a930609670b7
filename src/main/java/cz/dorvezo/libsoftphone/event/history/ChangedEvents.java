package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;

import java.util.Arrays;
import java.util.Objects;

/**
 * Events changed since the last {@code onEventsChanged}.
 */
public class ChangedEvents {
    /**
     * Too many changes to list them: reload everything.
     */
    @JNI @SuppressWarnings({"CanBeFinal", "unused"}) public boolean many;

    /**
     * Ids of the changed (added, modified or removed) events.
     */
    @JNI @SuppressWarnings({"CanBeFinal", "unused"}) public long[] eventIds;

    @JNI @SuppressWarnings({"CanBeFinal", "unused"}) public ChangedEvents() {}

    /**
     * Arrays are compared by content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChangedEvents)) return false;
        ChangedEvents that = (ChangedEvents) o;
        return many == that.many && Arrays.equals(eventIds, that.eventIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(many) * 31 + Arrays.hashCode(eventIds);
    }
}
