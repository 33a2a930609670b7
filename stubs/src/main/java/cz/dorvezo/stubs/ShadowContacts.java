// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Contacts (the engine's contacts index): all 16
// natives, over an in-memory index per contact source. The address book ("ab") is fed the way the
// engine feeds it: ensureValidState(ADDRESS_BOOK), which the engine's start also asks, starts an
// AddressBook.Source iteration of the device's contacts (needs READ_CONTACTS; without it the source
// stays empty and Idle), whose commit replaces the index, and an AddressBook.Observer reloads it
// when the address book changes. Other sources have no server here; other stand-ins and tests fill
// them with put/replace.
//
// Contacts are the Json.Dicts of ContactKeyword; the index adds "src" and, to each tel / sip entry,
// "curi" (the canonical number, or the SIP address). Alphabetical order is by sort key ("sortKey",
// else the display name; last name first when the contactSortOrder preference says "lastFirst"),
// case- and accent-insensitively; a section is a run of contacts whose sort key starts with the same
// letter, "#" for anything else. Everything handed out is a copy.
package cz.dorvezo.stubs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactKeyword;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSection;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.ContactSourceState;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.libsoftphone.key.ContactSortOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Implements(Instance.Contacts.class)
public class ShadowContacts {
    static final String ADDRESS_BOOK_CLASS = "cz.dorvezo.libsoftphone.internal.AddressBook";
    /** Key of an entry's value (ContactsIteration.ENTRY_VALUE). */
    static final String ENTRY_VALUE = "value";

    /** Source → contact id → contact, in the order they came. */
    private static final Map<ContactSource, LinkedHashMap<String, Json.Dict>> index = new EnumMap<>(ContactSource.class);
    private static final Map<ContactSource, ContactSourceState> states = new EnumMap<>(ContactSource.class);
    /** "source:id" → the auxiliary data set for the contact. */
    private static final Map<String, Json.Dict> auxiliary = new HashMap<>();
    /** Address-book contact id → avatar file. */
    private static final Map<String, File> avatars = new HashMap<>();
    /** Address-book contact ids whose avatar is being fetched, oldest first. */
    private static final Deque<String> avatarRequests = new ArrayDeque<>();
    private static final Set<String> avatarsMissing = new HashSet<>();

    private static Object iterationSource;
    private static Object avatarSource;
    private static Object addressBookObserver;

    // ---------------------------------------------------------------------------------------------
    // Feeding the index (other stand-ins, tests, the AddressBook.Source stand-in)

    /** Adds or replaces one contact of the source (its "contactId" names it) and tells the observer. */
    public static void put(ContactSource source, Json.Dict contact) {
        String id = contact == null ? null : contact.getString(ContactKeyword.CONTACT_ID).orElse(null);
        if (id == null)
            return;
        synchronized (ShadowContacts.class) {
            index.computeIfAbsent(source, s -> new LinkedHashMap<>()).put(id, indexed(source, contact));
        }
        changed(source);
    }

    /** Replaces all contacts of the source, marks it Idle and tells the observer. */
    public static void replace(ContactSource source, Collection<Json.Dict> contacts) {
        LinkedHashMap<String, Json.Dict> all = new LinkedHashMap<>();
        for (Json.Dict contact : contacts) {
            String id = contact.getString(ContactKeyword.CONTACT_ID).orElse(null);
            if (id != null)
                all.put(id, indexed(source, contact));
        }
        ContactSourceState before;
        synchronized (ShadowContacts.class) {
            index.put(source, all);
            before = states.put(source, ContactSourceState.Idle);
            if (source == ContactSource.ADDRESS_BOOK) {
                avatars.keySet().retainAll(all.keySet());
                avatarsMissing.clear();
            }
        }
        if (before != null && before != ContactSourceState.Idle)
            Notify.observer(o -> o.onContactSourceStateChanged(source));
        changed(source);
    }

    /** Removes one contact of the source and tells the observer. */
    public static void remove(ContactSource source, String id) {
        synchronized (ShadowContacts.class) {
            LinkedHashMap<String, Json.Dict> contacts = index.get(source);
            if (contacts == null || contacts.remove(id) == null)
                return;
        }
        changed(source);
    }

    /** The first contact (sources in order) with an entry of canonical URI curi, and that entry; null if none. */
    static synchronized Json.Dict[] findByCanonicalUri(String curi) {
        for (LinkedHashMap<String, Json.Dict> contacts : index.values())
            for (Json.Dict contact : contacts.values()) {
                Json entries = contact.get(ContactKeyword.CONTACT_ENTRIES);
                if (entries == null || !entries.isArray())
                    continue;
                for (Json entry : entries.asArray()) {
                    Json.Dict dict = entry.asDict();
                    if (dict != null && curi.equals(dict.getString(ContactKeyword.CURI).orElse(null)))
                        return new Json.Dict[] {contact.clone(), dict.clone()};
                }
            }
        return null;
    }

    private static void changed(ContactSource source) {
        Notify.observer(o -> o.onContactSourceIndexChanged(source));
        Notify.observer(o -> o.onContactsChanged(source));
    }

    private static void setState(ContactSource source, ContactSourceState state) {
        ContactSourceState before;
        synchronized (ShadowContacts.class) {
            before = states.put(source, state);
        }
        if (before != state)
            Notify.observer(o -> o.onContactSourceStateChanged(source));
    }

    /** A copy of the contact as the index keeps it: with its source and canonical entry URIs. */
    private static Json.Dict indexed(ContactSource source, Json.Dict contact) {
        Json.Dict copy = contact.clone();
        copy.put(ContactKeyword.SOURCE_ID, source.value);
        Json entries = copy.get(ContactKeyword.CONTACT_ENTRIES);
        if (entries != null && entries.isArray()) {
            for (Json entry : entries.asArray()) {
                Json.Dict dict = entry.asDict();
                if (dict == null || dict.containsKey(ContactKeyword.CURI))
                    continue;
                String type = dict.getString(ContactKeyword.TYPE).orElse("");
                String value = dict.getString(ENTRY_VALUE).orElse(null);
                if (value == null)
                    continue;
                if (ContactKeyword.ENTRY_TYPE_TEL.equals(type)) {
                    PeerAddress canonical = Instance.Contacts.Smart.canonize(value);
                    dict.put(ContactKeyword.CURI, canonical == null ? value : canonical.toString());
                } else if (ContactKeyword.ENTRY_TYPE_SIP.equals(type) || ContactKeyword.ENTRY_TYPE_SIPURI.equals(type)) {
                    dict.put(ContactKeyword.CURI, value);
                }
            }
        }
        return copy;
    }

    // ---------------------------------------------------------------------------------------------
    // The address book, through AddressBook.Source and AddressBook.Observer

    private static boolean canReadContacts() {
        if (!AndroidUtil.hasContext())
            return false;
        Context context = AndroidUtil.getContext();
        return context.checkPermission(Manifest.permission.READ_CONTACTS, android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static Object newAddressBookPart(String name) {
        try {
            Class<?> cls = Class.forName(ADDRESS_BOOK_CLASS + "$" + name, true, ShadowContacts.class.getClassLoader());
            return ReflectionHelpers.callConstructor(cls);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts reading the address book, and watching it, unless a read is running. */
    static void loadAddressBook() {
        if (!canReadContacts())
            return;
        Object source;
        synchronized (ShadowContacts.class) {
            if (states.get(ContactSource.ADDRESS_BOOK) == ContactSourceState.QueryPending)
                return;
            if (addressBookObserver == null)
                addressBookObserver = newAddressBookPart("Observer");
            if (iterationSource == null)
                iterationSource = newAddressBookPart("Source");
            source = iterationSource;
        }
        setState(ContactSource.ADDRESS_BOOK, ContactSourceState.QueryPending);
        ShadowAddressBookSource.of(source).clear();
        ReflectionHelpers.callInstanceMethod(source, "iterate");
    }

    /** The address book changed: read it again. */
    static void addressBookChanged() {
        loadAddressBook();
    }

    /** An AddressBook.Source finished: contacts of an iteration, or the avatar of a fetch. */
    static void addressBookCommitted(Object source, List<Json.Dict> contacts, Object avatarData) {
        if (source == iterationSource) {
            replace(ContactSource.ADDRESS_BOOK, contacts);
        } else if (source == avatarSource) {
            String id;
            synchronized (ShadowContacts.class) {
                id = avatarRequests.poll();
            }
            if (id != null)
                storeAvatar(id, avatarData);
        }
    }

    /** An AddressBook.Source failed. */
    static void addressBookFailed(Object source) {
        if (source == iterationSource) {
            setState(ContactSource.ADDRESS_BOOK, ContactSourceState.Error);
        } else if (source == avatarSource) {
            synchronized (ShadowContacts.class) {
                String id = avatarRequests.poll();
                if (id != null)
                    avatarsMissing.add(id);
            }
        }
    }

    private static void storeAvatar(String id, Object avatarData) {
        byte[] thumb = avatarData == null ? null : ReflectionHelpers.getField(avatarData, "mThumbAvatar");
        byte[] large = avatarData == null ? null : ReflectionHelpers.getField(avatarData, "mLargeAvatar");
        byte[] bytes = large != null ? large : thumb;
        if (bytes == null || !AndroidUtil.hasContext()) {
            synchronized (ShadowContacts.class) {
                avatarsMissing.add(id);
            }
            return;
        }
        File dir = new File(AndroidUtil.getContext().getCacheDir(), "contact-avatars");
        File file = new File(dir, "ab_" + id);
        try {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } catch (IOException e) {
            synchronized (ShadowContacts.class) {
                avatarsMissing.add(id);
            }
            return;
        }
        synchronized (ShadowContacts.class) {
            avatars.put(id, file);
        }
        changed(ContactSource.ADDRESS_BOOK);
    }

    /** Stops watching the address book (engine shut down). */
    static void stopWatching() {
        Object observer;
        synchronized (ShadowContacts.class) {
            observer = addressBookObserver;
            addressBookObserver = null;
        }
        if (observer != null) {
            try {
                ReflectionHelpers.callInstanceMethod(observer, "onDestroy");
            } catch (RuntimeException e) {
                // The context it was registered with is gone; nothing left to unregister.
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Queries

    private static String text(Json.Dict contact, String key) {
        return contact.getString(key).orElse("");
    }

    /** The text the contact sorts by. */
    static String sortKey(Json.Dict contact) {
        Object order = ShadowPreferences.peek("contactSortOrder");
        if (ContactSortOrder.LAST_FIRST.equals(order)) {
            String last = text(contact, ContactKeyword.LAST_NAME);
            if (!last.isEmpty())
                return (last + " " + text(contact, ContactKeyword.FIRST_NAME)).trim();
        }
        String key = text(contact, ContactKeyword.SORT_KEY);
        return key.isEmpty() ? text(contact, ContactKeyword.DISPLAY_NAME) : key;
    }

    private static String sectionTitle(String sortKey) {
        if (sortKey.isEmpty() || !Character.isLetter(sortKey.codePointAt(0)))
            return "#";
        return new String(Character.toChars(sortKey.codePointAt(0))).toUpperCase(Locale.getDefault());
    }

    private static boolean hasEntry(Json.Dict contact, String... types) {
        Json entries = contact.get(ContactKeyword.CONTACT_ENTRIES);
        if (entries == null || !entries.isArray())
            return false;
        List<String> wanted = Arrays.asList(types);
        for (Json entry : entries.asArray()) {
            Json.Dict dict = entry.asDict();
            if (dict != null && wanted.contains(dict.getString(ContactKeyword.TYPE).orElse("")))
                return true;
        }
        return false;
    }

    private static boolean matches(Json.Dict contact, ContactQuery query) {
        if (query == null)
            return true;
        if (query.ids != null && !Arrays.asList(query.ids).contains(text(contact, ContactKeyword.CONTACT_ID)))
            return false;
        if (query.onlyWithPhoneNumbers && !hasEntry(contact, ContactKeyword.ENTRY_TYPE_TEL))
            return false;
        return !query.onlyWithCloudUsernames || contact.containsKey(ContactKeyword.CLOUD_USER_NAME);
    }

    /** The source's contacts that match the query, in insertion or alphabetical order (stored objects). */
    private static synchronized List<Json.Dict> select(ContactSource source, ContactQuery query, boolean alphabetical) {
        List<Json.Dict> result = new ArrayList<>();
        LinkedHashMap<String, Json.Dict> contacts = index.get(source);
        if (contacts != null)
            for (Json.Dict contact : contacts.values())
                if (matches(contact, query))
                    result.add(contact);
        if (alphabetical) {
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            result.sort((a, b) -> {
                String ka = sortKey(a);
                String kb = sortKey(b);
                // Names before anything else ("#" sorts last).
                boolean la = !sectionTitle(ka).equals("#");
                boolean lb = !sectionTitle(kb).equals("#");
                if (la != lb)
                    return la ? -1 : 1;
                int c = collator.compare(ka, kb);
                return c != 0 ? c : text(a, ContactKeyword.CONTACT_ID).compareTo(text(b, ContactKeyword.CONTACT_ID));
            });
        }
        return result;
    }

    /** A copy of the stored contact, with its auxiliary data. */
    private static synchronized Json.Dict out(ContactSource source, Json.Dict contact) {
        Json.Dict copy = contact.clone();
        Json.Dict aux = auxiliary.get(source.value + ":" + text(contact, ContactKeyword.CONTACT_ID));
        if (aux != null)
            for (String key : aux.keySet())
                copy.put(ContactKeyword.AUXILIARY + key, aux.get(key).clone());
        return copy;
    }

    private static ContactIterator iterator(ContactSource source, List<Json.Dict> contacts, int offset, int count) {
        int from = Math.max(0, Math.min(offset, contacts.size()));
        int to = count < 0 ? contacts.size() : Math.min(contacts.size(), from + count);
        Json.Dict[] result = new Json.Dict[to - from];
        for (int i = from; i < to; ++i)
            result[i - from] = out(source, contacts.get(i));
        return new ContactIterator(result);
    }

    // ---------------------------------------------------------------------------------------------
    // Natives

    /** Brings the source up to date: the address book is (re)read; other sources have nothing to do. */
    @Implementation
    protected static void ensureValidState(ContactSource source) {
        if (source == ContactSource.ADDRESS_BOOK) {
            boolean loaded;
            synchronized (ShadowContacts.class) {
                loaded = index.containsKey(ContactSource.ADDRESS_BOOK)
                        && states.get(ContactSource.ADDRESS_BOOK) == ContactSourceState.Idle;
            }
            if (!loaded)
                loadAddressBook();
        }
    }

    /** The contact at the index in alphabetical order, or null. */
    @Implementation
    protected static Json.Dict get(ContactSource source, int index) {
        List<Json.Dict> contacts = select(source, null, true);
        return index >= 0 && index < contacts.size() ? out(source, contacts.get(index)) : null;
    }

    @Implementation
    protected static Json.Dict get(ContactSource source, String id) {
        Json.Dict contact;
        synchronized (ShadowContacts.class) {
            LinkedHashMap<String, Json.Dict> contacts = index.get(source);
            contact = contacts == null || id == null ? null : contacts.get(id);
        }
        return contact == null ? null : out(source, contact);
    }

    /** The address-book contact's avatar file; null until fetched (a fetch starts) or without one. */
    @Implementation
    protected static File getAvatarPath(ContactSource source, String id) {
        if (source != ContactSource.ADDRESS_BOOK || id == null)
            return null;
        Object fetcher;
        synchronized (ShadowContacts.class) {
            File file = avatars.get(id);
            if (file != null)
                return file;
            if (avatarsMissing.contains(id) || avatarRequests.contains(id) || get(source, id) == null
                    || !canReadContacts())
                return null;
            if (avatarSource == null)
                avatarSource = newAddressBookPart("Source");
            avatarRequests.add(id);
            fetcher = avatarSource;
        }
        ReflectionHelpers.callInstanceMethod(fetcher, "getAvatar", ReflectionHelpers.ClassParameter.from(String.class, id));
        return null;
    }

    /** The stand-in keeps no blocks of contacts. */
    @Implementation
    protected static int getBlockBitCount(ContactSource source) {
        return 0;
    }

    @Implementation
    protected static synchronized ContactSourceState getContactSourceState(ContactSource source) {
        ContactSourceState state = states.get(source);
        return state == null ? ContactSourceState.Idle : state;
    }

    @Implementation
    protected static int getCount(ContactSource source, ContactQuery query) {
        return select(source, query, false).size();
    }

    @Implementation
    protected static ContactSection[] getSections(ContactSource source) {
        return getSections(source, null);
    }

    @Implementation
    protected static ContactSection[] getSections(ContactSource source, ContactQuery query) {
        List<Json.Dict> contacts = select(source, query, true);
        List<ContactSection> sections = new ArrayList<>();
        ContactSection current = null;
        for (int i = 0; i < contacts.size(); ++i) {
            String title = sectionTitle(sortKey(contacts.get(i)));
            if (current == null || !current.title.equals(title)) {
                current = new ContactSection(title, i, 0);
                sections.add(current);
            }
            current.count++;
        }
        return sections.toArray(new ContactSection[0]);
    }

    /** The sources of the contactSources preference ("ab" by default), in its order. */
    @Implementation
    protected static ContactSource[] getSources() {
        Object setting = ShadowPreferences.peek("contactSources");
        List<ContactSource> sources = new ArrayList<>();
        for (String value : String.valueOf(setting == null ? "" : setting).split(",")) {
            ContactSource source = ContactSource.from(value.trim());
            if (source != null && !sources.contains(source))
                sources.add(source);
        }
        return sources.toArray(new ContactSource[0]);
    }

    /** A digest of the source's contacts; it changes whenever they do. */
    @Implementation
    protected static String getStorageChecksum(ContactSource source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (Json.Dict contact : select(source, null, false))
                digest.update(contact.toString(true).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest())
                sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static ContactIterator iterateAlphabetically(ContactSource source, int offset, int count) {
        return iterator(source, select(source, null, true), offset, count);
    }

    @Implementation
    protected static ContactIterator iterateAlphabetically(ContactSource source, ContactQuery query, int offset, int count) {
        return iterator(source, select(source, query, true), offset, count);
    }

    @Implementation
    protected static ContactIterator iterateUnordered(ContactSource source, int offset, int count) {
        return iterator(source, select(source, null, false), offset, count);
    }

    /**
     * Contacts of all sources whose names start with each word of the text, or (for a text of
     * dialable characters) one of whose numbers contains its digits; alphabetical within each
     * source. A limit of 0 means all.
     */
    @Implementation
    protected static IndexMatch[] search(IndexQuery query, int limit, boolean flag, String extra) {
        String text = query == null || query.text == null ? "" : query.text.trim();
        if (text.isEmpty())
            return new IndexMatch[0];
        String[] words = text.toLowerCase(Locale.getDefault()).split("\\s+");
        String digits = text.matches("[+0-9*#()\\-./ ]+") ? text.replaceAll("[^0-9]", "") : "";
        List<IndexMatch> result = new ArrayList<>();
        for (ContactSource source : ContactSource.values()) {
            for (Json.Dict contact : select(source, null, true)) {
                if (searchMatches(contact, words, digits)) {
                    result.add(new IndexMatch(new ContactId(source, text(contact, ContactKeyword.CONTACT_ID))));
                    if (limit > 0 && result.size() >= limit)
                        return result.toArray(new IndexMatch[0]);
                }
            }
        }
        return result.toArray(new IndexMatch[0]);
    }

    private static boolean searchMatches(Json.Dict contact, String[] words, String digits) {
        if (!digits.isEmpty()) {
            Json entries = contact.get(ContactKeyword.CONTACT_ENTRIES);
            if (entries != null && entries.isArray())
                for (Json entry : entries.asArray()) {
                    Json.Dict dict = entry.asDict();
                    if (dict != null && ContactKeyword.ENTRY_TYPE_TEL.equals(dict.getString(ContactKeyword.TYPE).orElse(""))
                            && dict.getString(ENTRY_VALUE).orElse("").replaceAll("[^0-9]", "").contains(digits))
                        return true;
                }
        }
        List<String> names = new ArrayList<>();
        for (String key : new String[]{ContactKeyword.DISPLAY_NAME, ContactKeyword.FIRST_NAME, ContactKeyword.LAST_NAME,
                ContactKeyword.MIDDLE_NAME, ContactKeyword.COMPANY, ContactKeyword.NICK})
            names.addAll(Arrays.asList(text(contact, key).toLowerCase(Locale.getDefault()).split("\\s+")));
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        for (String word : words) {
            boolean found = false;
            for (String name : names)
                if (name.length() >= word.length() && collator.equals(name.substring(0, word.length()), word)) {
                    found = true;
                    break;
                }
            if (!found)
                return false;
        }
        return true;
    }

    /** Attaches data to the contact, seen under "__aux" + key; false for an unknown contact. */
    @Implementation
    protected static boolean setAuxiliary(ContactSource source, String id, Json.Dict data) {
        synchronized (ShadowContacts.class) {
            LinkedHashMap<String, Json.Dict> contacts = index.get(source);
            if (contacts == null || id == null || !contacts.containsKey(id))
                return false;
            if (data == null || data.isEmpty())
                auxiliary.remove(source.value + ":" + id);
            else
                auxiliary.put(source.value + ":" + id, data.clone());
        }
        Notify.observer(o -> o.onContactsChanged(source));
        return true;
    }

    @Resetter
    public static synchronized void reset() {
        index.clear();
        states.clear();
        auxiliary.clear();
        avatars.clear();
        avatarRequests.clear();
        avatarsMissing.clear();
        iterationSource = null;
        avatarSource = null;
        addressBookObserver = null;
    }
}
