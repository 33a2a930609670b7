package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Selects history events ({@code Instance.Events.fetch}, {@code remove}). Native code reads these
 * fields through JNI; a null filter places no constraint.
 */
public class EventQuery {
    /**
     * Only events of this stream.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public String streamKey = null;

    /**
     * Only hidden (true) or only visible (false) events.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public Boolean hidden = null;

    /**
     * Only events of this class (e.g. {@code MessageEvent.class}) or its subclasses.
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public Class<? extends Event> eventType = null;

    public EventQuery() {}
}
