package cz.dorvezo.libsoftphone.internal;

import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.contacts.ContactKeyword;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.util.Collections;

/**
 * Reads every contact of the address book. Reports one {@link Json.Dict} per contact, keyed by
 * {@link ContactKeyword}: contact id, source "ab", version, names, company, job title, department,
 * nick, notes, birthday, ringtone, and the entries ({@link ContactKeyword#CONTACT_ENTRIES}: dicts
 * with type tel/email/sip/url, {@value #ENTRY_VALUE}, label and entry id).
 */
final class ContactsIteration extends ContactsDataCollectionWork {

    /** Key of an entry's value (the number, address or URI). */
    static final String ENTRY_VALUE = "value";

    /** Raw-contact version column of the Data view; the change observer compares it too. */
    private static final String VERSION = "version";

    private static final String[] PROJECTION = {
            Data._ID,
            Data.CONTACT_ID,
            Data.MIMETYPE,
            Data.DISPLAY_NAME,
            Data.CUSTOM_RINGTONE,
            VERSION,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4,
            Data.DATA5,
            Data.DATA6,
            Data.DATA7,
            Data.DATA8,
            Data.DATA9,
    };

    private static final String[] MIMETYPES = {
            StructuredName.CONTENT_ITEM_TYPE,
            Phone.CONTENT_ITEM_TYPE,
            Email.CONTENT_ITEM_TYPE,
            SipAddress.CONTENT_ITEM_TYPE,
            Website.CONTENT_ITEM_TYPE,
            Organization.CONTENT_ITEM_TYPE,
            Nickname.CONTENT_ITEM_TYPE,
            Note.CONTENT_ITEM_TYPE,
            Event.CONTENT_ITEM_TYPE,
    };

    ContactsIteration(Callback callback) {
        super("ContactsIteration", callback);
    }

    @Override
    protected boolean collect() {
        final String selection = Data.MIMETYPE + " IN (" + TextUtils.join(",", Collections.nCopies(MIMETYPES.length, "?")) + ")";
        try (Cursor cursor = AndroidUtil.getContext().getContentResolver().query(Data.CONTENT_URI,
                PROJECTION, selection, MIMETYPES, Data.CONTACT_ID + " ASC")) {
            if (cursor == null) {
                return false;
            }
            final Resources resources = AndroidUtil.getResources();
            long currentId = -1;
            Json.Dict contact = null;
            Json.Array entries = null;
            long version = 0;
            while (cursor.moveToNext()) {
                if (isCancelled()) {
                    throw new CancelledException();
                }
                long contactId = getLong(cursor, Data.CONTACT_ID);
                if (contactId != currentId) {
                    if (contact != null) {
                        publishContact(contact, entries, version);
                    }
                    currentId = contactId;
                    contact = newContact(cursor, contactId);
                    entries = new Json.Array();
                    version = 0;
                }
                // A contact made of several raw contacts has the highest of their versions.
                version = Math.max(version, getLong(cursor, VERSION));
                addData(cursor, resources, contact, entries);
            }
            if (contact != null) {
                publishContact(contact, entries, version);
            }
            return true;
        }
    }

    /**
     * The entries and the version are put in last, complete: the engine may copy a value put into
     * a dict, and later changes to the array would then not reach the contact.
     */
    private void publishContact(Json.Dict contact, Json.Array entries, long version) {
        contact.put(ContactKeyword.VERSION, version);
        contact.put(ContactKeyword.CONTACT_ENTRIES, entries);
        publish(contact);
    }

    private static Json.Dict newContact(Cursor cursor, long contactId) {
        Json.Dict contact = new Json.Dict();
        contact.put(ContactKeyword.CONTACT_ID, String.valueOf(contactId));
        contact.put(ContactKeyword.SOURCE_ID, ContactSource.ADDRESS_BOOK.value);
        putIfSet(contact, ContactKeyword.DISPLAY_NAME, getString(cursor, Data.DISPLAY_NAME));
        putIfSet(contact, ContactKeyword.SORT_KEY, getString(cursor, Data.DISPLAY_NAME));
        putIfSet(contact, ContactKeyword.RINGTONE, getString(cursor, Data.CUSTOM_RINGTONE));
        return contact;
    }

    private static void addData(Cursor cursor, Resources resources, Json.Dict contact, Json.Array entries) {
        final String mimetype = getString(cursor, Data.MIMETYPE);
        final String data1 = getString(cursor, Data.DATA1);
        switch (mimetype) {
            case StructuredName.CONTENT_ITEM_TYPE:
                putIfSet(contact, ContactKeyword.FIRST_NAME, getString(cursor, StructuredName.GIVEN_NAME));
                putIfSet(contact, ContactKeyword.LAST_NAME, getString(cursor, StructuredName.FAMILY_NAME));
                putIfSet(contact, ContactKeyword.MIDDLE_NAME, getString(cursor, StructuredName.MIDDLE_NAME));
                putIfSet(contact, ContactKeyword.NAME_PREFIX, getString(cursor, StructuredName.PREFIX));
                putIfSet(contact, ContactKeyword.NAME_SUFFIX, getString(cursor, StructuredName.SUFFIX));
                putIfSet(contact, ContactKeyword.PHONETIC_FIRST_NAME, getString(cursor, StructuredName.PHONETIC_GIVEN_NAME));
                putIfSet(contact, ContactKeyword.PHONETIC_LAST_NAME, getString(cursor, StructuredName.PHONETIC_FAMILY_NAME));
                putIfSet(contact, ContactKeyword.PHONETIC_MIDDLE_NAME, getString(cursor, StructuredName.PHONETIC_MIDDLE_NAME));
                break;
            case Phone.CONTENT_ITEM_TYPE: {
                CharSequence label = Phone.getTypeLabel(resources, getInt(cursor, Phone.TYPE), getString(cursor, Phone.LABEL));
                addEntry(cursor, entries, ContactKeyword.ENTRY_TYPE_TEL, data1, label);
                break;
            }
            case Email.CONTENT_ITEM_TYPE: {
                CharSequence label = Email.getTypeLabel(resources, getInt(cursor, Email.TYPE), getString(cursor, Email.LABEL));
                addEntry(cursor, entries, ContactKeyword.ENTRY_TYPE_EMAIL, data1, label);
                break;
            }
            case SipAddress.CONTENT_ITEM_TYPE: {
                CharSequence label = SipAddress.getTypeLabel(resources, getInt(cursor, SipAddress.TYPE), getString(cursor, SipAddress.LABEL));
                addEntry(cursor, entries, ContactKeyword.ENTRY_TYPE_SIP, data1, label);
                break;
            }
            case Website.CONTENT_ITEM_TYPE:
                addEntry(cursor, entries, ContactKeyword.ENTRY_TYPE_URL, data1, getString(cursor, Website.LABEL));
                break;
            case Organization.CONTENT_ITEM_TYPE:
                putIfSet(contact, ContactKeyword.COMPANY, getString(cursor, Organization.COMPANY));
                putIfSet(contact, ContactKeyword.JOB_TITLE, getString(cursor, Organization.TITLE));
                putIfSet(contact, ContactKeyword.DEPARTMENT, getString(cursor, Organization.DEPARTMENT));
                break;
            case Nickname.CONTENT_ITEM_TYPE:
                putIfSet(contact, ContactKeyword.NICK, data1);
                break;
            case Note.CONTENT_ITEM_TYPE:
                putIfSet(contact, ContactKeyword.NOTES, data1);
                break;
            case Event.CONTENT_ITEM_TYPE:
                if (getInt(cursor, Event.TYPE) == Event.TYPE_BIRTHDAY) {
                    putIfSet(contact, ContactKeyword.BIRTHDAY, getString(cursor, Event.START_DATE));
                }
                break;
            default:
                break;
        }
    }

    private static void addEntry(Cursor cursor, Json.Array entries, String type, String value, CharSequence label) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        Json.Dict entry = new Json.Dict();
        entry.put(ContactKeyword.TYPE, type);
        entry.put(ENTRY_VALUE, value);
        if (!TextUtils.isEmpty(label)) {
            entry.put(ContactKeyword.LABEL, label.toString());
        }
        entry.put(ContactKeyword.ENTRY_ID, String.valueOf(getLong(cursor, Data._ID)));
        entries.add(entry);
    }

    private static void putIfSet(Json.Dict dict, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            dict.put(key, value);
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }
}
