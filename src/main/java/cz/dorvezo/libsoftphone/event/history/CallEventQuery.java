package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * Selects call events. Filters left null (or a zero mask) place no constraint.
 */
public final class CallEventQuery extends EventQuery {
    /**
     * Bits of {@link Event.Direction}; only calls whose direction is one of them.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public @Event.Direction.Mask int directionMask = 0;

    /**
     * Only calls with a remote user whose transport URI matches.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public String remoteUserPattern = null;

    /**
     * Only calls that started before this time.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public Timestamp olderThan = null;

    /**
     * Only calls that started after this time.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public Timestamp newerThan = null;

    public CallEventQuery() {
        eventType = CallEvent.class;
    }
}
