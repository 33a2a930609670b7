package cz.dorvezo.softphone.contact;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * The engine's answer channel of a contact-picker request; it must be closed after answering.
 */
@JNI
public class NativeContactsCallback extends Pointer implements AutoCloseable {

    /** Hands the picked parties to the engine. */
    @JNI
    public native void onContactsSelected(StreamParty[] parties);
}
