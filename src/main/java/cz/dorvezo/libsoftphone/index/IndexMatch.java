package cz.dorvezo.libsoftphone.index;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * A contact found by {@code Instance.Contacts.search}.
 */
public final class IndexMatch {
    @JNI public ContactId contactId;

    @JNI
    public IndexMatch(ContactId contactId) {
        this.contactId = contactId;
    }
}
