package cz.dorvezo.libsoftphone.internal;

import android.database.Cursor;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Counts the contacts of the address book. Reports one {@link Integer}.
 */
final class ContactsCount extends ContactsDataCollectionWork {

    ContactsCount(Callback callback) {
        super("ContactsCount", callback);
    }

    @Override
    protected boolean collect() {
        try (Cursor cursor = AndroidUtil.getContext().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, null, null, null)) {
            if (cursor == null) {
                return false;
            }
            publish(cursor.getCount());
            return true;
        }
    }
}
