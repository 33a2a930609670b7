package cz.dorvezo.softphone.contact;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * Activity-result contracts of the system contacts app.
 */
public final class ContactContract {

    private ContactContract() {
    }

    /** Opens the new-contact screen prefilled with a phone number; the result says whether one was saved. */
    public static class AddContact extends ActivityResultContract<String, Boolean> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, String phoneNumber) {
            return ContactIntentHelper.getAddContactIntent()
                    .putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        }

        @Override
        public Boolean parseResult(int resultCode, @Nullable Intent intent) {
            return resultCode == android.app.Activity.RESULT_OK;
        }
    }

    /** Opens the system editor of an address-book contact; the result says whether it was saved. */
    public static class EditContact extends ActivityResultContract<ContactId, Boolean> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, ContactId contactId) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId.id));
            return new Intent(Intent.ACTION_EDIT)
                    .setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                    .putExtra("finishActivityOnSaveCompleted", true);
        }

        @Override
        public Boolean parseResult(int resultCode, @Nullable Intent intent) {
            return resultCode == android.app.Activity.RESULT_OK;
        }
    }
}
