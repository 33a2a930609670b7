/*
 * Rows are rebuilt synchronously: the constructor and every setter end in load(). load() walks the
 * engine iterator and drops contacts that fail any content filter. It then lays out sections, or,
 * while a search text is set, a flat, capped list of matches. load() replaces the rows, section
 * names and section start positions together, so the index methods at the end (shaped like
 * Android's SectionIndexer) agree with getCount and getItem. Only reloadContacts tells the
 * listener; the first load in the constructor does not.
 */
package cz.dorvezo.softphone.contact;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * Loads the contacts of the source of a contact filter, in the engine's alphabetical order, into
 * a flat list of rows: section headers (first letter, "#" for the rest) followed by their
 * contacts. A search replaces the list by the contacts whose name or number contains the text.
 */
public class ContactLoader {

    private static final Log LOG = new Log(ContactLoader.class);

    /** What a contact must have to be listed. */
    public enum ContentFilter {
        HasPhoneNumber,
        HasCloudUsername;

        /**
         * HasCloudUsername checks only for null, so a contact with an empty username still passes.
         */
        boolean accepts(Contact contact) {
            switch (this) {
                case HasPhoneNumber: return !contact.getPhones().isEmpty();
                case HasCloudUsername: return contact.getCloudUsername() != null;
                // This branch is not reached with the two constants; a constant added later passes
                // every contact until it gets a case.
                default: return true;
            }
        }
    }

    /** Told on the main thread each time the rows change. */
    public interface Listener {
        void onContactsLoaded();
    }

    /** One row: a section header (text) or a contact. */
    public static class Item {
        public final boolean isHeader;
        @Nullable public final Contact contact;
        /**
         * This holds the section letter for a header or the display name for a contact; the name
         * itself may be null.
         */
        @Nullable public final String text;

        Item(String header) {
            isHeader = true;
            contact = null;
            text = header;
        }

        Item(Contact contact) {
            isHeader = false;
            this.contact = contact;
            text = contact.getDisplayName();
        }
    }

    /**
     * When this is false, section names and positions are still recorded, but the positions then
     * point at the first contact of each section.
     */
    private final boolean mWithHeaders;
    private ContactFilter mGuiFilter;
    /**
     * The empty set accepts every contact.
     */
    private Set<ContentFilter> mContentFilters = EnumSet.noneOf(ContentFilter.class);
    @Nullable private Listener mListener;
    private String mSearchString = "";
    /**
     * Zero or a negative value means no cap on the number of matches.
     */
    private int mSearchLimit;
    private List<Item> mItems = Collections.emptyList();
    private String[] mSections = new String[0];
    private int[] mSectionPositions = new int[0];

    public ContactLoader(ContactFilter filter, ContentFilter... contentFilters) {
        this(true, filter, contentFilters);
    }

    /**
     * @param withHeaders whether section header rows are put between the contacts
     */
    public ContactLoader(boolean withHeaders, ContactFilter filter, ContentFilter... contentFilters) {
        mWithHeaders = withHeaders;
        mGuiFilter = filter;
        setContentFilterQuietly(contentFilters);
        load();
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public ContactFilter getGuiFilter() {
        return mGuiFilter;
    }

    /** Shows another contact source. */
    public void setGuiFilter(@NonNull ContactFilter filter) {
        mGuiFilter = filter;
        reloadContacts();
    }

    public void setContentFilter(ContentFilter... filters) {
        setContentFilterQuietly(filters);
        reloadContacts();
    }

    private void setContentFilterQuietly(ContentFilter... filters) {
        // Null or empty input maps to noneOf because EnumSet.copyOf throws
        // IllegalArgumentException on an empty collection that is not an EnumSet; duplicate
        // constants collapse.
        mContentFilters = filters == null || filters.length == 0
                ? EnumSet.noneOf(ContentFilter.class) : EnumSet.copyOf(Arrays.asList(filters));
    }

    public String getSearchString() {
        return mSearchString;
    }

    /** Lists at most maxCount contacts matching the text; an empty text lists all again. */
    public void searchContacts(@Nullable String query, int maxCount) {
        // The query is trimmed, so a whitespace-only text counts as no search and restores the
        // sectioned list.
        mSearchString = query == null ? "" : query.trim();
        mSearchLimit = maxCount;
        reloadContacts();
    }

    public void reloadContacts() {
        load();
        if (mListener != null)
            mListener.onContactsLoaded();
    }

    private void load() {
        List<Contact> contacts = new ArrayList<>();
        // With no filter or no underlying source, the list comes out empty, but the rows are still
        // replaced and the listener is still told.
        ContactSource source = mGuiFilter == null ? null : mGuiFilter.getUnderlyingContactSource();
        if (source != null) {
            try {
                ContactIterator iterator = Instance.Contacts.iterateAlphabetically(source);
                while (iterator != null && iterator.hasNext()) {
                    Json.Dict dict = iterator.next();
                    if (dict == null)
                        continue;
                    Contact contact = new Contact(dict);
                    if (accepts(contact))
                        contacts.add(contact);
                }
            } catch (RuntimeException e) {
                // A failure mid-iteration keeps the contacts already collected, so the list may be
                // partial rather than empty.
                LOG.error("cannot load contacts of " + source + ": " + e);
            }
        }
        // While searching, no headers or sections are produced, so the section arrays become
        // empty.
        boolean searching = !mSearchString.isEmpty();
        List<Item> items = new ArrayList<>();
        List<String> sections = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        String lastSection = null;
        for (Contact contact : contacts) {
            if (searching) {
                if (!matches(contact, mSearchString))
                    continue;
                // The cap is checked after the match; with a limit of 2, the third matching
                // contact ends the loop.
                if (mSearchLimit > 0 && items.size() >= mSearchLimit)
                    break;
                items.add(new Item(contact));
                continue;
            }
            String section = sectionOf(contact.getDisplayName());
            // A section starts whenever the letter changes. For Anna, Bob, Ben with headers, the
            // rows are [A], Anna, [B], Bob, Ben and the positions are 0 and 2; without headers,
            // the positions are 0 and 1. A letter can repeat in sections if the engine order is
            // not grouped by it.
            if (!section.equals(lastSection)) {
                sections.add(section);
                positions.add(items.size());
                if (mWithHeaders)
                    items.add(new Item(section));
                lastSection = section;
            }
            items.add(new Item(contact));
        }
        mItems = items;
        mSections = sections.toArray(new String[0]);
        mSectionPositions = new int[positions.size()];
        for (int i = 0; i < positions.size(); i++)
            mSectionPositions[i] = positions.get(i);
    }

    private boolean accepts(Contact contact) {
        for (ContentFilter filter : mContentFilters) {
            if (!filter.accepts(contact))
                return false;
        }
        return true;
    }

    private static boolean matches(Contact contact, String query) {
        String lower = query.toLowerCase(Locale.ROOT);
        if (contact.getDisplayName() != null && contact.getDisplayName().toLowerCase(Locale.ROOT).contains(lower))
            return true;
        // Separators are stripped so that "+420 123" matches a number stored as +420123456. The
        // empty check below keeps a query with no digits from matching every number.
        String digits = query.replaceAll("[^0-9+]", "");
        for (Contact.Entry entry : contact.getPhones()) {
            if (entry.uri != null && (entry.uri.toLowerCase(Locale.ROOT).contains(lower)
                    || (!digits.isEmpty() && entry.uri.replaceAll("[^0-9+]", "").contains(digits))))
                return true;
        }
        return false;
    }

    /** The first letter of the name in upper case, "#" when it is not a letter. */
    static String sectionOf(@Nullable String name) {
        // A name starting with a non-letter, or a surrogate pair, falls under "#".
        if (TextUtils.isEmpty(name) || !Character.isLetter(name.charAt(0)))
            return "#";
        // The upper case uses the default locale, unlike the ROOT locale of the search.
        return name.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    public int getCount() {
        return mItems.size();
    }

    public Item getItem(int position) {
        // An out-of-range position throws here, while isItemHeader returns false for it.
        return mItems.get(position);
    }

    public boolean isItemHeader(int position) {
        return position >= 0 && position < mItems.size() && mItems.get(position).isHeader;
    }

    public Object[] getSections() {
        return mSections;
    }

    public int getPositionForSection(int section) {
        if (mSectionPositions.length == 0)
            return 0;
        // The section index is clamped: -1 gives the first start and any index past the end gives
        // the last start.
        return mSectionPositions[Math.max(0, Math.min(section, mSectionPositions.length - 1))];
    }

    public int getSectionForPosition(int position) {
        int section = 0;
        // The loop keeps the last section starting at or before the position; with starts 0 and 2,
        // position 1 gives 0 and position 3 gives 1.
        for (int i = 0; i < mSectionPositions.length; i++) {
            if (mSectionPositions[i] <= position)
                section = i;
        }
        return section;
    }
}
