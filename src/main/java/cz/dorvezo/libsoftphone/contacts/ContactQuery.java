package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.JNI;

import java.util.Set;

/**
 * Search query for finding a specific contacts.
 */
public class ContactQuery {

    /** List of contact IDs to obtain */
    @JNI
    public String[] ids = null;

    /**
     * If true, only contacts containing at least one phone number entry will be included.
     * Default: false
     */
    @JNI
    public boolean onlyWithPhoneNumbers = false;

    /**
     * If true, only contacts containing at least one cloud username entry will be included.
     * Default: false
     */
    @JNI
    public boolean onlyWithCloudUsernames = false;

    /**
     * All fields keep their defaults: ids stays null and both filters are off.
     */
    public ContactQuery() {}

    /**
     * Both filters are off, so only the IDs restrict the query.
     */
    public ContactQuery(String[] ids) { this(ids, false, false); }

    public ContactQuery(Set<String> ids) {
        this(ids, false, false);
    }

    public ContactQuery(String[] ids, boolean onlyWithPhoneNumbers, boolean onlyWithCloudUsernames) {
        this.ids = ids;
        this.onlyWithPhoneNumbers = onlyWithPhoneNumbers;
        this.onlyWithCloudUsernames = onlyWithCloudUsernames;
    }

    public ContactQuery(Set<String> ids, boolean onlyWithPhoneNumbers, boolean onlyWithCloudUsernames) {
        // The set is copied into an array in the set's iteration order. A null set throws
        // NullPointerException, while a null array is stored as-is.
        this.ids = ids.toArray(new String[ids.size()]);
        this.onlyWithPhoneNumbers = onlyWithPhoneNumbers;
        this.onlyWithCloudUsernames = onlyWithCloudUsernames;
    }
}
