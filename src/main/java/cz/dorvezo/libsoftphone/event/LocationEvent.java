package cz.dorvezo.libsoftphone.event;

import androidx.annotation.Keep;

import cz.dorvezo.ali.JNI;

/**
 * History event of a location shared or received.
 */
@Keep
public final class LocationEvent extends Event {
    /* used to create Java wrappers for existing native objects */
    @JNI
    private LocationEvent(Void dummy) { }
}
