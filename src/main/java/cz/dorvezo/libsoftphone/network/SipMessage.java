package cz.dorvezo.libsoftphone.network;

import cz.dorvezo.ali.JNI;

/**
 * A SIP message the engine sent or received, passed to {@code onSipMessageCapture} while traffic
 * logging is on.
 */
public final class SipMessage {
    /**
     * Whether the engine sent the message.
     */
    @JNI public boolean outgoing;

    /**
     * The message text.
     */
    @JNI public String text;

    @JNI
    public SipMessage(boolean outgoing, String text) {
        this.outgoing = outgoing;
        this.text = text;
    }
}
