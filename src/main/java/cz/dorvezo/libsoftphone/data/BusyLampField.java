package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Status of a monitored remote extension (busy lamp field).
 */
public final class BusyLampField {

    @JNI
    public enum State {
        /**
         * Nothing known, e.g. no subscription for the URI.
         */
        Unknown,
        WaitingForFirstStatusUpdate,
        /**
         * The server does not know the monitored URI.
         */
        NotFound,
        Idle,
        Ringing,
        /**
         * The monitored extension is in a call.
         */
        Established,
        Error
    }

    @JNI public State state = State.Unknown;

    @JNI public BusyLampField() {}

    public BusyLampField(State state) {
        this.state = state;
    }
}
