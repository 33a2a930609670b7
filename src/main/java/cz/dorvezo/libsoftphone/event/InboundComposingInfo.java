package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.JNI;

/**
 * A remote party's typing indication in a stream.
 */
public final class InboundComposingInfo extends ComposingInfo {
    /**
     * Transport URI of the party who types.
     */
    @JNI public String sender;

    @JNI
    public InboundComposingInfo(String streamKey, boolean active, String sender) {
        super(streamKey, active);
        this.sender = sender;
    }
}
