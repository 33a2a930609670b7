// Engine stand-in for cz.dorvezo.libsoftphone.internal.AddressBook.Source's natives (the engine's end
// of an address-book read): collect, commit, error. What a work collects is kept on this Source (a
// contact Json.Dict, a count, or an avatar); commit hands it to the contacts index (ShadowContacts),
// error reports the failure there.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Json;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = ShadowContacts.ADDRESS_BOOK_CLASS + "$Source")
public class ShadowAddressBookSource extends ShadowPointer {
    private final List<Json.Dict> contacts = new ArrayList<>();
    /** The last count or avatar collected. */
    private Object other;
    private int count = -1;

    static ShadowAddressBookSource of(Object source) {
        return shadowOf(source);
    }

    /** The number of contacts the last count reported, or -1. */
    synchronized int getCount() {
        return count;
    }

    synchronized void clear() {
        contacts.clear();
        other = null;
    }

    @Implementation
    protected synchronized void collect(Object data) {
        if (data instanceof Json.Dict)
            contacts.add(((Json.Dict) data).clone());
        else if (data instanceof Integer)
            count = (Integer) data;
        else
            other = data;
    }

    @Implementation
    protected void commit() {
        List<Json.Dict> collected;
        Object avatar;
        synchronized (this) {
            collected = new ArrayList<>(contacts);
            avatar = other;
            contacts.clear();
            other = null;
        }
        ShadowContacts.addressBookCommitted(realPointer, collected, avatar);
    }

    @Implementation
    protected void error() {
        synchronized (this) {
            contacts.clear();
            other = null;
        }
        ShadowContacts.addressBookFailed(realPointer);
    }
}
