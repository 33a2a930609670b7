package cz.dorvezo.softphone.contact;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * What a web page asks of the contact picker (filled by the engine's IPC mediator).
 */
@JNI
public class NativeContactsContract {
    /** Parties selected when the picker opens. */
    @JNI public StreamParty[] defaultSelection = new StreamParty[0];
    @JNI public boolean allowMultipleSelection;
    @JNI public int maxNumberOfContactsToPick;
    /** Contact source values (ContactSource.value) the page allows; empty allows all. */
    @JNI public String[] allowedContactSourcesArray = new String[0];
    /** Only contacts with a phone number. */
    @JNI public boolean shouldReturnUri;
    /** Only contacts with a cloud username. */
    @JNI public boolean shouldReturnCloudUsername;

    @JNI
    public NativeContactsContract() {
    }
}
