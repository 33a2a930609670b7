package cz.dorvezo.contact;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * Which contact source the contact lists show; one filter per engine contact source.
 */
public enum ContactFilter {
    ADDRESS_BOOK(ContactSource.ADDRESS_BOOK),
    BROADSOFT(ContactSource.BROADSOFT),
    DAV(ContactSource.DAV),
    WEB_SERVICE(ContactSource.WEB_SERVICE),
    OFFICE365(ContactSource.OFFICE365),
    GOOGLE(ContactSource.GOOGLE),
    MOCKUP(ContactSource.MOCKUP);

    private final ContactSource mSource;

    ContactFilter(ContactSource source) {
        mSource = source;
    }

    public ContactSource getUnderlyingContactSource() {
        return mSource;
    }

    public String getLabel() {
        return mSource.getLabel();
    }

    /** The filter of a source, or null for null. */
    @Nullable
    public static ContactFilter fromContactSource(@Nullable ContactSource source) {
        if (source == null)
            return null;
        for (ContactFilter filter : values()) {
            if (filter.mSource == source)
                return filter;
        }
        return null;
    }
}
