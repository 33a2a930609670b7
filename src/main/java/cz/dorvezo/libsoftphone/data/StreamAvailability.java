package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * In which directions a media stream (video) is available in a call.
 */
public final class StreamAvailability {
    @JNI public boolean incoming;
    @JNI public boolean outgoing;

    @JNI
    public StreamAvailability(boolean incoming, boolean outgoing) {
        this.incoming = incoming;
        this.outgoing = outgoing;
    }
}
