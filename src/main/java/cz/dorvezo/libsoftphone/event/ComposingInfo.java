package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.JNI;

/**
 * Whether the user is typing a message in a stream, sent to the other parties with
 * {@code Instance.Events.sendComposingInfo}.
 */
public class ComposingInfo {
    @JNI public String streamKey;

    /**
     * True while typing, false once typing stopped.
     */
    @JNI public boolean active;

    @JNI
    public ComposingInfo(String streamKey, boolean active) {
        this.streamKey = streamKey;
        this.active = active;
    }
}
