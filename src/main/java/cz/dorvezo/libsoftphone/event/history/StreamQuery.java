/*
 * Describes a filter for history streams that native code reads through its JNI fields. Every
 * field starts null except state, which starts at State.ANY. The filters cover stream keys to
 * include or exclude, a last-activity window, parties, and open or closed state. The static native
 * method returns the legacy call history stream key.
 */
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.Timestamp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class StreamQuery {

    @JNI @SuppressWarnings("CanBeFinal")
    public String[] withStreamKeys = null;

    @JNI @SuppressWarnings("CanBeFinal")
    public String[] withoutStreamKeys = null;

    @JNI @SuppressWarnings("CanBeFinal")
    public Timestamp lastActivityAfter = null;

    @JNI @SuppressWarnings("CanBeFinal")
    public Timestamp lastActivityBefore = null;

    @JNI @SuppressWarnings("CanBeFinal")
    public String[] withParties = null;

    /**
     * @see State#ANY
     * @see State#ONLY_CLOSED
     * @see State#ONLY_OPEN
     */
    @JNI @SuppressWarnings("CanBeFinal")
    public @State.Value int state = State.ANY;

    /**
     * @return Legacy Call History stream key.
     */
    @JNI
    public static native String legacyCallHistoryStreamKey();

    /**
     * Open or closed state codes as plain ints; the Value annotation is kept only in source, so it
     * checks nothing at run time.
     */
    public static final class State {
        @Retention(RetentionPolicy.SOURCE)
        public @interface Value {}

        public static final @Value int ANY = 0;
        public static final @Value int ONLY_OPEN = 1;
        public static final @Value int ONLY_CLOSED = 2;

    }
}
