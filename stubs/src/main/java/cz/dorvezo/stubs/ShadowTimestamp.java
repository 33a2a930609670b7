// Engine stand-in for cz.dorvezo.libsoftphone.event.Timestamp (the engine's wall-clock time):
// fromMicroseconds and toMicroseconds. Timestamp.value holds seconds since the Unix epoch.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.event.Timestamp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Timestamp.class)
public class ShadowTimestamp {
    private static final double MICROS_PER_SECOND = 1_000_000.0;

    @RealObject
    private Timestamp real;

    @Implementation
    protected static Timestamp fromMicroseconds(long microseconds) {
        return new Timestamp(microseconds / MICROS_PER_SECOND);
    }

    @Implementation
    protected long toMicroseconds() {
        return Math.round(real.value * MICROS_PER_SECOND);
    }
}
