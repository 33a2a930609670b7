package cz.dorvezo.libsoftphone.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;

/** Unique identifier of the contact, made of its source and its ID within that source.
 */
public final class ContactId implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /** The source serves to distinguish between contacts coming from different sources.
     * One source can provide multiple contacts. */
    @JNI
    public ContactSource source;

    /** This ID identifies this contact.
     * It is internal for the particular source. */
    @JNI
    public String id;

    @JNI
    public ContactId(ContactSource source, String id) {
        this.source = source;
        this.id = id;
    }

    /**
     * Returns null when the dict or either key is missing, the source code matches no
     * ContactSource, or the ID gives no string.
     */
    static public ContactId from(Json.Dict json) {
        if (json == null) return null;
        Json srcJson = json.get(ContactKeyword.SOURCE_ID);
        Json contactIdJson = json.get(ContactKeyword.CONTACT_ID);
        if (srcJson == null || contactIdJson == null) return null;

        ContactSource src = ContactSource.from(srcJson.asString());
        String contactId =  contactIdJson.asString();

        if (src == null || contactId == null) return null;
        return new ContactId(src, contactId);
    }

    @JNI
    @Override
    public String toString() {
        // ContactSource prints its short code, so address-book contact "42" shows as "[ab:42]".
        return String.format("[%s:%s]", source, id);
    }

    @JNI
    @Override
    public boolean equals(Object o) {
        // Equality is source plus ID, and both fields of this object must be non-null here.
        if (!(o instanceof ContactId)) return false;
        ContactId id1 = (ContactId) o;
        return source.equals(id1.source) && id.equals(id1.id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The source is written as its short code and read back through ContactSource.from, and
        // the order must match createFromParcel.
        dest.writeString(source.value);
        dest.writeString(id);
    }

    public static final Parcelable.Creator<ContactId> CREATOR = new Parcelable.Creator<ContactId>() {
        public ContactId createFromParcel(Parcel in) {
            // A null or unrecognized source string gives a null source here.
            ContactSource source = ContactSource.from(in.readString());
            String id = in.readString();
            return new ContactId(source, id);
        }

        public ContactId[] newArray(int size) {
            return new ContactId[size];
        }
    };

    @JNI
    @Override
    public int hashCode() {
        // Agrees with equals: the same source and ID always give the same hash.
        return source.hashCode() ^ id.hashCode();
    }
}
