package cz.dorvezo.libsoftphone.contacts;

/**
 * The names of the entries for contacts.
 * Every entry in a contact has a name and a value.
 */
public final class ContactKeyword {


    /** Prefix marking an auxiliary contact keyword. */
    public static final String AUXILIARY = "__aux";

    /**
     * Values are the key strings looked up in contact JSON dicts (see CloudUsername.from and
     * ContactId.from). Changing a value breaks lookups of data stored under the old key.
     */
    public static final String CURI = "curi";
    /**
     * This is the string to represent this contact when sorting and searching.
     * It is normally same as {@link #DISPLAY_NAME}.
     */
    public static final String SORT_KEY = "sortKey";

    public static final String DISPLAY_NAME = "displayName";

    public static final String FIRST_NAME = "fname";
    public static final String LAST_NAME = "lname";
    public static final String MIDDLE_NAME = "mname";
    public static final String COMPANY = "company";
    public static final String NAME_PREFIX = "namePrefix";
    public static final String NAME_SUFFIX = "nameSuffix";

    public static final String JOB_TITLE = "jobTitle";
    public static final String DEPARTMENT = "departmentName";

    /**
     * Unlike the other keys, this one carries an X-Android- prefix, and it is kept verbatim.
     */
    public static final String RINGTONE = "X-Android-Ringtone";
    public static final String AVATAR = "avatar";
    public static final String LARGE_AVATAR = "largeAvatar";
    public static final String BIRTHDAY = "birthday";
    public static final String NOTES = "notes";
    public static final String NICK = "nick";

    public static final String PHONETIC_FIRST_NAME = "fnamePhonetic";
    public static final String PHONETIC_LAST_NAME = "lnamePhonetic";
    public static final String PHONETIC_MIDDLE_NAME = "mnamePhonetic";

    public static final String CONTACT_ENTRIES = "contactEntries";

    public static final String CONTACT_ADDRESSES = "contactAddresses";

    public static final String CHECKSUM = "checksum";

    public static final String CONTACTS = "contacts";

    /** value must contain the SIP URI. */
    public static final String ENTRY_TYPE_SIP = "sip";

    /** value must contain the phone number. See also {@link #ENTRY_TYPE_SIPURI} */
    public static final String ENTRY_TYPE_TEL = "tel";

    public static final String ENTRY_TYPE_EMAIL = "email";

    /** Entry type for a SIP URI given together with its value type. */
    public static final String ENTRY_TYPE_SIPURI = "sipuri";

    /** value must contain a valid URL */
    public static final String ENTRY_TYPE_URL = "url";


    public static final String TYPE = "type";
    public static final String LABEL = "label";

    public static final String BLOCK_ID = "blockId";
    public static final String ENTRY_ID = "entryId";

    public static final String VERSION = "version";

    /** Which source this contact came from */
    public static final String SOURCE_ID = "src";

    public static final String DEVICE_ID = "deviceId";


    /** @see CloudUsername */
    public static final String CLOUD_USER_NAME = "cloudUsername";
    /**
     * Together with CLOUD_USER_NAME, both keys must be present with string values for
     * CloudUsername.from to build a pair.
     */
    public static final String NETWORK_ID = "networkId";

    /**
     * Only applicable to contact addresses. The identifier of the address
     * within the list of addresses that contact provides.
     */
    public static final String ADDR_ID = "addressId";
    public static final String ADDR_COUNTRY_CODE = "countryCode";
    public static final String ADDR_COUNTRY = "country";
    public static final String ADDR_CITY = "city";
    public static final String ADDR_STATE = "state";
    public static final String ADDR_STREET = "street";
    public static final String ADDR_ZIP = "zip";

    /** T9 contacts filter */
    public static final String T9_DISPLAY_NAME = "t9";

    /** Unique identifier of the contact. Combined with {@link #SOURCE_ID} in {@link ContactId} */
    public static final String CONTACT_ID = "contactId";
}
