/*
 * Carries a change report for history streams, filled through the JNI-annotated public fields and
 * the no-argument constructor. It compares by value: two reports are equal when the many flag, the
 * stream key arrays (by content) and the key-change maps all match.
 */
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class ChangedStreams {
    @JNI @SuppressWarnings({"CanBeFinal", "unused"}) public boolean many;

    /**
     * The keys of the queried streams that were changed.
     */
    @JNI @SuppressWarnings({"CanBeFinal", "unused"}) public String[] streamKeys;

    @JNI @SuppressWarnings("CanBeFinal") public Map<String, String> streamKeyChanges = null;

    @JNI @SuppressWarnings({"CanBeFinal", "unused"}) public ChangedStreams() {}

    public @JNI @Override boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChangedStreams)) return false;
        ChangedStreams that = (ChangedStreams) o;
        return many == that.many &&
                Arrays.equals(streamKeys, that.streamKeys) &&
                Objects.equals(streamKeyChanges, that.streamKeyChanges);
    }

    public @JNI @Override int hashCode() {
        // Hashes streamKeys by content with Arrays.hashCode, as equals compares them with
        // Arrays.equals, so equal reports always hash alike.
        return Objects.hash(many, streamKeyChanges) * 31 + Arrays.hashCode(streamKeys);
    }
}
