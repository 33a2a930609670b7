package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Intents of the system contacts app.
 */
public final class ContactIntentHelper {

    private ContactIntentHelper() {
    }

    /** The new-contact screen of the system contacts app. */
    public static Intent getAddContactIntent() {
        return new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE);
    }

    /** Whether some app can create a contact. */
    public static boolean canAddNewContact(Context context) {
        return getAddContactIntent().resolveActivity(context.getPackageManager()) != null;
    }
}
