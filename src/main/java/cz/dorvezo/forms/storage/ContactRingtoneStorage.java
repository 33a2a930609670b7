package cz.dorvezo.forms.storage;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.forms.Item;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactKeyword;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.util.Types;

/**
 * Storage over the custom ringtone of one contact (the key {@link ContactKeyword#RINGTONE}). The
 * value is the ringtone URI as text. Only a contact of the address book can be saved: the
 * ringtone is written to its {@code CUSTOM_RINGTONE}; a null value clears it.
 */
public class ContactRingtoneStorage implements Storage {
    private static final Log LOG = Item.createLog(ContactRingtoneStorage.class);

    private final Contact mContact;

    public ContactRingtoneStorage(Contact contact) {
        mContact = contact;
    }

    /**
     * @return the ringtone URI, or null when the key is not the ringtone or the contact has none
     */
    @Override
    public Object load(String key) {
        if (!ContactKeyword.RINGTONE.equals(key)) {
            LOG.warning("Unsupported key %s", key);
            return null;
        }
        final String ringtone = mContact.getData().getString(key).orElse(null);
        return ringtone == null || ringtone.isEmpty() ? null : ringtone;
    }

    @Override
    public void save(String key, Object value, Integer priority) {
        if (!canSave(key, priority)) {
            LOG.warning("Cannot save %s of this contact", key);
            return;
        }
        final String ringtone = Types.toString(value);
        final ContentValues values = new ContentValues();
        if (ringtone == null || ringtone.isEmpty()) {
            values.putNull(ContactsContract.Contacts.CUSTOM_RINGTONE);
        } else {
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtone);
        }
        try {
            final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    Long.parseLong(mContact.getContactId().id));
            AndroidUtil.getContext().getContentResolver().update(uri, values, null, null);
        } catch (SecurityException | IllegalArgumentException e) {
            LOG.error("Cannot save the ringtone of contact %s: %s", mContact.getContactId(), e);
            return;
        }
        if (ringtone == null || ringtone.isEmpty()) {
            mContact.getData().remove(key);
        } else {
            mContact.getData().put(key, ringtone);
        }
    }

    @Override
    public void reset(String key) {
        save(key, null, null);
    }

    /**
     * Only the ringtone of an address-book contact can be saved.
     */
    @Override
    public boolean canSave(String key, Integer priority) {
        final ContactId id = mContact.getContactId();
        return ContactKeyword.RINGTONE.equals(key) && id != null && id.source == ContactSource.ADDRESS_BOOK
                && id.id != null;
    }
}
