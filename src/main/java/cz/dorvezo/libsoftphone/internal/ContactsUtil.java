package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactKeyword;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Contact lookups: in the Android address book (needs READ_CONTACTS; without it nothing is found)
 * and in the engine's contact store.
 */
public final class ContactsUtil {
    private static final Log LOG = new Log(ContactsUtil.class);

    /** Key of a contact entry's value (the number, address or URI). */
    private static final String ENTRY_VALUE = ContactsIteration.ENTRY_VALUE;

    private ContactsUtil() {
    }

    /**
     * Whether the caller of the call is in the address book: the contact the engine matched, or a
     * contact with the caller's number or SIP address. False for null.
     */
    public static boolean isInContacts(@Nullable CallEvent callEvent) {
        return findAddressBookContact(callEvent).isPresent();
    }

    /**
     * Whether the caller of the call is a starred (favourite) address-book contact. False for null.
     */
    public static boolean isFavouriteContact(@Nullable CallEvent callEvent) {
        return findAddressBookContact(callEvent).map(contact -> contact.starred).orElse(false);
    }

    /**
     * The busy lamp field of the contact: the first monitored URI, in any enabled account, that
     * matches one of the contact's numbers or SIP addresses. Unknown state when none matches.
     */
    @NonNull
    public static BusyLampField getBlf(@Nullable ContactId contactId) {
        Json.Dict contact = contactId == null ? null : Instance.Contacts.get(contactId);
        if (contact == null) {
            return new BusyLampField();
        }
        Set<String> users = new HashSet<>();
        contact.getArray(ContactKeyword.CONTACT_ENTRIES).ifPresent(entries -> {
            for (Json entry : entries) {
                Json.Dict dict = entry.asDict();
                if (dict == null) continue;
                String type = dict.getString(ContactKeyword.TYPE).orElse("");
                if (!ContactKeyword.ENTRY_TYPE_TEL.equals(type)
                        && !ContactKeyword.ENTRY_TYPE_SIP.equals(type)
                        && !ContactKeyword.ENTRY_TYPE_SIPURI.equals(type)) {
                    continue;
                }
                String user = userPart(dict.getString(ENTRY_VALUE).orElse(null));
                if (!TextUtils.isEmpty(user)) {
                    users.add(user);
                }
            }
        });
        if (users.isEmpty()) {
            return new BusyLampField();
        }
        for (String accountId : Instance.Registration.getEnabledAccounts()) {
            String[] blfUris = Instance.Registration.getAllBlfUris(accountId);
            if (blfUris == null) continue;
            for (String blfUri : blfUris) {
                if (users.contains(userPart(blfUri))) {
                    BusyLampField blf = Instance.Registration.getBlf(accountId, blfUri);
                    if (blf != null) {
                        return blf;
                    }
                }
            }
        }
        return new BusyLampField();
    }

    /**
     * The lookup URI of an address-book contact, for notifications (people); null when the
     * contact is unknown or cannot be read.
     */
    @Nullable
    public static String getLookupUri(@Nullable String contactId) {
        if (!canReadContacts()) {
            return null;
        }
        try {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
            Uri lookupUri = ContactsContract.Contacts.getLookupUri(getContentResolver(), contactUri);
            return lookupUri == null ? null : lookupUri.toString();
        } catch (RuntimeException e) {
            // NumberFormatException for a bad id, or a failing provider.
            LOG.warning("No lookup URI for contact %s: %s", contactId, e.getMessage());
            return null;
        }
    }

    /** Whether the engine serves contacts from the source. */
    public static boolean isContactSourceConfigured(@Nullable ContactSource source) {
        ContactSource[] sources = Instance.Contacts.getSources();
        return source != null && sources != null && Arrays.asList(sources).contains(source);
    }

    /** The ids of the starred address-book contacts; empty when they cannot be read. */
    @NonNull
    public static List<String> getStarredContacts() {
        List<String> result = new ArrayList<>();
        if (!canReadContacts()) {
            return result;
        }
        try (Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.STARRED + " = 1", null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(String.valueOf(cursor.getLong(0)));
                }
            }
        } catch (RuntimeException e) {
            LOG.warning("Cannot read starred contacts: %s", e.getMessage());
        }
        return result;
    }

    /** An address-book contact found for a caller. */
    private static final class AddressBookContact {
        final boolean starred;

        AddressBookContact(boolean starred) {
            this.starred = starred;
        }
    }

    private static Optional<AddressBookContact> findAddressBookContact(@Nullable CallEvent callEvent) {
        if (callEvent == null || callEvent.getRemoteUserCount() == 0 || !canReadContacts()) {
            return Optional.empty();
        }
        RemoteUser remoteUser = callEvent.getRemoteUser();
        if (remoteUser == null) {
            return Optional.empty();
        }
        try {
            ContactId contactId = remoteUser.getContactId();
            if (contactId != null && contactId.source == ContactSource.ADDRESS_BOOK) {
                Optional<AddressBookContact> contact = queryContact(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId.id)),
                        ContactsContract.Contacts._ID, ContactsContract.Contacts.STARRED, null, null);
                if (contact.isPresent()) {
                    return contact;
                }
            }
            return findByAddress(remoteUser.getTransportUri());
        } catch (RuntimeException e) {
            LOG.warning("Cannot look up the caller in contacts: %s", e.getMessage());
            return Optional.empty();
        }
    }

    /** By phone number when the user part is a number, else by SIP address. */
    private static Optional<AddressBookContact> findByAddress(@Nullable String transportUri) {
        String user = userPart(transportUri);
        if (TextUtils.isEmpty(user)) {
            return Optional.empty();
        }
        if (isPhoneNumber(user)) {
            Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(user));
            return queryContact(lookup, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.STARRED, null, null);
        }
        String sipAddress = stripScheme(transportUri);
        int parameters = sipAddress.indexOf(';');
        if (parameters >= 0) {
            sipAddress = sipAddress.substring(0, parameters);
        }
        return queryContact(ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.CONTACT_ID, ContactsContract.Data.STARRED,
                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + " = ? COLLATE NOCASE",
                new String[]{ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, sipAddress});
    }

    private static Optional<AddressBookContact> queryContact(Uri uri, String idColumn, String starredColumn,
                                                             String selection, String[] selectionArgs) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{idColumn, starredColumn},
                selection, selectionArgs, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return Optional.empty();
            }
            // With several matches, a starred one wins.
            AddressBookContact first = new AddressBookContact(cursor.getInt(1) != 0);
            while (!first.starred && cursor.moveToNext()) {
                if (cursor.getInt(1) != 0) {
                    return Optional.of(new AddressBookContact(true));
                }
            }
            return Optional.of(first);
        }
    }

    /** "sip:101@pbx" and "tel:101" give "101"; visual separators of numbers are removed. */
    @Nullable
    static String userPart(@Nullable String uri) {
        if (uri == null) {
            return null;
        }
        String user = stripScheme(uri.trim());
        int at = user.indexOf('@');
        if (at >= 0) {
            user = user.substring(0, at);
        }
        int parameters = user.indexOf(';');
        if (parameters >= 0) {
            user = user.substring(0, parameters);
        }
        if (isPhoneNumber(user)) {
            user = user.replaceAll("[\\s().-]", "");
        }
        return user.toLowerCase(Locale.ROOT);
    }

    private static String stripScheme(String uri) {
        String lower = uri.toLowerCase(Locale.ROOT);
        for (String scheme : new String[]{"sips:", "sip:", "tel:"}) {
            if (lower.startsWith(scheme)) {
                return uri.substring(scheme.length());
            }
        }
        return uri;
    }

    private static boolean isPhoneNumber(String user) {
        return user.matches("\\+?[0-9*#\\s().-]+") && user.matches(".*[0-9].*");
    }

    private static boolean canReadContacts() {
        return AndroidUtil.hasContext() && AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS);
    }

    private static ContentResolver getContentResolver() {
        return AndroidUtil.getContext().getContentResolver();
    }

    /**
     * Sign-in state of the source. Signing in to remote contact sources is not part of this build,
     * so every source is Undetermined (its contacts are shown as they are).
     */
    @NonNull
    public static LoginState getLoginState(@NonNull ContactSource source) {
        return LoginState.Undetermined;
    }

    /** Signs in to a remote contact source; not part of this build, so it only logs. */
    public static void logIn(@Nullable ContactSource source) {
        LOG.warning("Sign-in to contact source %s is not supported", source);
    }

    /** Signs out of a remote contact source; not part of this build, so it only logs. */
    public static void logOut(@Nullable ContactSource source) {
        LOG.warning("Sign-out of contact source %s is not supported", source);
    }
}
