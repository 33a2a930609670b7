package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks over contacts that {@code Instance.Contacts.iterate*} selected, each as the contact's
 * dictionary (keys in {@link ContactKeyword}).
 */
public final class ContactIterator implements Iterator<Json.Dict> {
    private final Json.Dict[] mContacts;
    private int mNext = 0;

    @JNI
    public ContactIterator(Json.Dict[] contacts) {
        mContacts = contacts == null ? new Json.Dict[0] : contacts;
    }

    @Override
    public boolean hasNext() {
        return mNext < mContacts.length;
    }

    @Override
    public Json.Dict next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return mContacts[mNext++];
    }
}
