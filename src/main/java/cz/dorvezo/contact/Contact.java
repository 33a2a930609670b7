/*
 * Wraps one contact's key-value data and sorts it in the constructor, so the getters only read
 * prepared lists. Entries go into phone, e-mail and URL lists, and addresses become joined texts.
 * A contact built from engine data keeps that data whole, while one made from a name and a number
 * gets a new dict holding just the name and a single phone entry. Whether a ContactId is present
 * tells the two kinds apart and decides whether avatars can be looked up from the engine.
 * Parceling writes the data text, the id and the first phone, and the Creator uses these three
 * values to choose which constructor rebuilds the contact.
 */
package cz.dorvezo.contact;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.CloudUsername;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactKeyword;

/**
 * A contact as the engine hands it out (a Json.Dict of ContactKeyword entries), or a fake one made
 * of a name and a number for parties that are in no contact source.
 */
public class Contact implements Parcelable {

    private static final Log LOG = new Log(Contact.class);

    /** One phone, e-mail or URL entry: uri as stored, cUri canonical (for phones). */
    public static class Entry {
        public String uri;
        public String cUri;
        public String label;
        public String type;

        public Entry(String type, String uri, String cUri, String label) {
            this.type = type;
            this.uri = uri;
            // The canonical form falls back to the stored uri, so cUri is never null when uri is
            // not; the copy constructor also passes through here.
            this.cUri = cUri != null ? cUri : uri;
            this.label = label;
        }

        public Entry(Entry other) {
            this(other.type, other.uri, other.cUri, other.label);
        }
    }

    /** One postal address, joined into a single text. */
    public static class AddressEntry {
        public String address;
        public String label;

        public AddressEntry(String address, String label) {
            this.address = address;
            this.label = label;
        }
    }

    private final Json.Dict mData;
    @Nullable private final ContactId mContactId;
    private final ArrayList<Entry> mPhones = new ArrayList<>();
    private final ArrayList<Entry> mEmails = new ArrayList<>();
    private final ArrayList<Entry> mUrls = new ArrayList<>();
    private final ArrayList<AddressEntry> mAddresses = new ArrayList<>();

    public Contact(@NonNull Json.Dict data) {
        mData = data;
        mContactId = ContactId.from(data);
        // When the data has no entries array, the three lists stay empty; each element that is not
        // a dict, or has no "value" text, is skipped without a log.
        data.getArray(ContactKeyword.CONTACT_ENTRIES).ifPresent(entries -> {
            for (Json json : entries) {
                if (!json.isDict())
                    continue;
                Json.Dict dict = json.asDict();
                // A missing type becomes the empty text, which matches no case below and ends in
                // the default branch.
                String type = dict.getString(ContactKeyword.TYPE).orElse("");
                String value = dict.getString("value").orElse(null);
                if (value == null)
                    continue;
                Entry entry = new Entry(type, value, dict.getString(ContactKeyword.CURI).orElse(null),
                        dict.getString(ContactKeyword.LABEL).orElse(null));
                // Telephone, SIP and SIP URI entries all count as phones, so the first phone, and
                // with it the display name fallback, may be in any of these forms.
                switch (type) {
                    case ContactKeyword.ENTRY_TYPE_TEL:
                    case ContactKeyword.ENTRY_TYPE_SIP:
                    case ContactKeyword.ENTRY_TYPE_SIPURI:
                        mPhones.add(entry);
                        break;
                    case ContactKeyword.ENTRY_TYPE_EMAIL:
                        mEmails.add(entry);
                        break;
                    case ContactKeyword.ENTRY_TYPE_URL:
                        mUrls.add(entry);
                        break;
                    default:
                        LOG.debug("skipping entry of type " + type);
                }
            }
        });
        // Each address takes its non-empty street, city, state, zip and country in that order; for
        // example street "Main 1", city "Brno" and zip "60200", with no state or country, give
        // "Main 1, Brno, 60200", and an address with all five empty is dropped.
        data.getArray(ContactKeyword.CONTACT_ADDRESSES).ifPresent(addresses -> {
            for (Json json : addresses) {
                if (!json.isDict())
                    continue;
                Json.Dict dict = json.asDict();
                List<String> parts = new ArrayList<>();
                for (String key : new String[]{ContactKeyword.ADDR_STREET, ContactKeyword.ADDR_CITY,
                        ContactKeyword.ADDR_STATE, ContactKeyword.ADDR_ZIP, ContactKeyword.ADDR_COUNTRY}) {
                    String part = dict.getString(key).orElse("");
                    if (!part.isEmpty())
                        parts.add(part);
                }
                if (!parts.isEmpty())
                    mAddresses.add(new AddressEntry(TextUtils.join(", ", parts),
                            dict.getString(ContactKeyword.LABEL).orElse(null)));
            }
        });
    }

    /** A fake contact (no source) with one phone. */
    public Contact(String displayName, String uri) {
        this(null, displayName, uri);
    }

    /**
     * Shared by the fake constructor, create and the Parcel creator; the display name is stored
     * only when non-null, and the phone entry's canonical uri is the uri itself.
     */
    private Contact(@Nullable ContactId id, String displayName, String uri) {
        mData = new Json.Dict();
        if (displayName != null)
            mData.put(ContactKeyword.DISPLAY_NAME, displayName);
        mContactId = id;
        if (uri != null)
            mPhones.add(new Entry(ContactKeyword.ENTRY_TYPE_TEL, uri, uri, null));
    }

    /** A contact of a known id with just a name and one phone (the rest is not loaded). */
    public static Contact create(ContactId id, String displayName, String uri) {
        return new Contact(id, displayName, uri);
    }

    /** A contact that is in no contact source. */
    public boolean isFake() {
        // Only the id decides this, so a contact from create with a non-null id is not fake even
        // though its data holds just a name.
        return mContactId == null;
    }

    @Nullable public ContactId getContactId() { return mContactId; }

    public Json.Dict getData() { return mData; }

    public String getDisplayName() {
        String name = text(ContactKeyword.DISPLAY_NAME);
        // A contact without a name shows its first phone's uri; with neither a name nor a phone,
        // the empty text from text() is returned.
        if (TextUtils.isEmpty(name) && !mPhones.isEmpty())
            return mPhones.get(0).uri;
        return name;
    }

    public ArrayList<Entry> getPhones() { return mPhones; }
    public ArrayList<Entry> getEmails() { return mEmails; }
    public ArrayList<Entry> getUrls() { return mUrls; }
    public ArrayList<AddressEntry> getAddress() { return mAddresses; }

    /** The first phone, or null when the contact has none. */
    @Nullable
    public Entry getFirstPhone() {
        return mPhones.isEmpty() ? null : mPhones.get(0);
    }

    public String getCompany() { return text(ContactKeyword.COMPANY); }
    public String getJobTitle() { return text(ContactKeyword.JOB_TITLE); }
    public String getDepartment() { return text(ContactKeyword.DEPARTMENT); }
    public String getNickName() { return text(ContactKeyword.NICK); }
    public String getBirthday() { return text(ContactKeyword.BIRTHDAY); }
    public String getNotes() { return text(ContactKeyword.NOTES); }

    @Nullable
    public CloudUsername getCloudUsername() {
        return CloudUsername.from(mData);
    }

    /** The thumbnail avatar file, or null when there is none. */
    @Nullable
    public File getPhotoPath() {
        return avatar(ContactKeyword.AVATAR);
    }

    /** The large avatar file, or null when there is none. */
    @Nullable
    public File getLargePhotoPath() {
        return avatar(ContactKeyword.LARGE_AVATAR);
    }

    @Nullable
    private File avatar(String key) {
        // A path stored in the data wins even if the file does not exist; only the engine lookup
        // is checked for existence, and fake contacts, whose id is null, skip it.
        String path = text(key);
        if (!path.isEmpty())
            return new File(path);
        if (mContactId == null)
            return null;
        File file = Instance.Contacts.getAvatarPath(mContactId.source, mContactId.id);
        return file != null && file.exists() ? file : null;
    }

    /**
     * Missing keys read as the empty text, so the text getters return "" rather than null.
     */
    private String text(String key) {
        return mData.getString(key).orElse("");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Besides the data and the id, only the first phone is written; for a contact that is not
        // rebuilt as fake, the other lists are parsed again from the data on the reading side.
        dest.writeString(mData.toString());
        dest.writeParcelable(mContactId, flags);
        dest.writeString(mPhones.isEmpty() ? null : mPhones.get(0).uri);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            // Reads must follow the write order: data text, then id, then first phone uri.
            Json.Dict data = Json.Dict.parse(in.readString());
            ContactId id = in.readParcelable(ContactId.class.getClassLoader());
            String fakeUri = in.readString();
            // When the id is null or ContactId.from finds none in the data, the contact is rebuilt
            // from its name and the written phone, so any further phones, e-mails, URLs and
            // addresses are lost; otherwise the data is parsed again as in the first constructor.
            if (id == null || ContactId.from(data) == null)
                return new Contact(id, data.getString(ContactKeyword.DISPLAY_NAME).orElse(null), fakeUri);
            return new Contact(data);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
