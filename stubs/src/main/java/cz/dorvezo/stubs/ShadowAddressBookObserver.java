// Engine stand-in for cz.dorvezo.libsoftphone.internal.AddressBook.Observer's native (the engine's
// end of the address-book watch): onChange makes the contacts index read the address book again.
package cz.dorvezo.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = ShadowContacts.ADDRESS_BOOK_CLASS + "$Observer")
public class ShadowAddressBookObserver extends ShadowPointer {
    @Implementation
    protected void onChange() {
        ShadowContacts.addressBookChanged();
    }
}
