/*
 * Represents a do-not-disturb rule: a start and end time, a weekday bitmask, listed contacts with
 * their optional contact ids, flags for unknown callers and enabled, and a comment. A rule can be
 * built from XML, written back to XML, or moved through a Parcel. The Parcel constructor and
 * writeToParcel must keep the same field order. isSelected is kept neither in XML nor in the
 * Parcel.
 */
package cz.dorvezo.data.dnd;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntDef;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.util.Time;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class DndRule implements Parcelable {

    public static final String DND_ENTRY = "dndEntry";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String UNKNOWN_CONTACT = "unknownContact";
    public static final String WEEKDAYS = "weekdays";
    public static final String COMMENT = "comment";
    public static final String ENABLED = "enabled";
    public static final String CONTACTS = "contacts";

    public static final Parcelable.Creator<DndRule> CREATOR = new Parcelable.Creator<DndRule>()  {
        @Override
        public DndRule createFromParcel(Parcel source) {
            return new DndRule(source);
        }

        @Override
        public DndRule[] newArray(int size) {
            return new DndRule[size];
        }
    };

    /**
     * This is UI selection state only. It is never written to XML or a Parcel, so it resets to
     * false after either round trip.
     */
    public boolean isSelected = false;

    public Time start;
    public Time end;

    @DaysOfWeek
    public int weekDays;
    public boolean unknownContact;
    private ArrayList<DndContactInfo> mContacts = new ArrayList<>();
    public String comment;
    public boolean enabled = true;

    /**
     * A new rule covers the whole day and sets all seven bits, so weekDays becomes 127.
     */
    public DndRule() {
        start = Time.fromString("00:00");
        end = Time.fromString("23:59");
        for (int i = 0; i < 7; i++) {
            setDaySelected(i, true);
        }
    }

    public DndRule(Parcel parcel) {
        // The read order must match writeToParcel exactly: start, end, weekDays, contacts,
        // comment, enabled, unknownContact.
        start = parcel.readParcelable(getClass().getClassLoader());
        end = parcel.readParcelable(getClass().getClassLoader());
        weekDays = parcel.readInt();
        mContacts = parcel.createTypedArrayList(DndContactInfo.CREATOR);
        comment = parcel.readString();
        enabled = parcel.readInt() == 1;
        unknownContact = parcel.readInt() == 1;
    }

    public static DndRule createFromXml(Xml xml) {
        // This starts from the default rule, but every field is overwritten below, except the
        // contact list, which is only appended to.
        DndRule entry = new DndRule();
        entry.start = Time.fromString(xml.getChildValue(FROM));
        entry.end = Time.fromString(xml.getChildValue(TO));
        // A non-numeric weekdays value makes parseInt throw NumberFormatException, so the rule is
        // not created.
        entry.weekDays = Integer.parseInt(xml.getChildValue(WEEKDAYS));
        Xml contacts = xml.getChild(CONTACTS);
        if (contacts != null) {
            Xml[] contactInfos = contacts.getChildren();
            for (Xml info : contactInfos) {
                DndContactInfo contactInfo = DndContactInfo.createFromXml(info);
                entry.mContacts.add(contactInfo);
            }
        }
        entry.comment = xml.getChildValue(COMMENT);
        // enabled is false only for an explicit "0", so any other value counts as enabled.
        // unknownContact is the reverse: it is true only for an explicit "1".
        entry.enabled = !"0".equalsIgnoreCase(xml.getChildValue(ENABLED));
        entry.unknownContact = "1".equalsIgnoreCase(xml.getChildValue(UNKNOWN_CONTACT));
        return entry;
    }

    public ArrayList<DndContactInfo> getContacts() {
        return mContacts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(start, flags);
        dest.writeParcelable(end, flags);
        dest.writeInt(weekDays);
        dest.writeTypedList(mContacts);
        dest.writeString(comment);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(unknownContact ? 1 : 0);
    }

    public boolean isDaySelected(int pos) {
        // This uses the same rotation as setDaySelected. For example, SUN (6) checks bit 11%7 = 4,
        // i.e. value 16.
        return ((weekDays & (1 << ((pos + 5) % 7))) != 0);
    }

    public void setDaySelected(int pos, boolean isSelected) {
        // For example, MON (0) maps to bit 5. Setting it ORs in 32, and clearing it ANDs with ~32.
        final int newPos = (pos + 5) % 7;
        if (isSelected) {
            weekDays = weekDays | (1 << newPos);
        } else {
            weekDays = weekDays & (~(1 << newPos));
        }
    }

    public static class DndContactInfo implements Parcelable {
        public static final String CONTACT_INFO = "contactInfo";
        public static final String IDENTIFIER = "identifier";
        public static final String SOURCE = "source";
        public final static String NAME = "name";
        public final static String PHONE = "phone";

        public String name;
        public String phone;
        public ContactId id;
        public boolean isSelected;

        public static final Creator<DndContactInfo> CREATOR = new Creator<DndContactInfo>() {
            @Override
            public DndContactInfo createFromParcel(Parcel in) {
                return new DndContactInfo(in);
            }

            @Override
            public DndContactInfo[] newArray(int size) {
                return new DndContactInfo[size];
            }
        };

        public static DndContactInfo createFromXml(Xml xml) {
            final ContactSource source = ContactSource.from(xml.getAttribute(SOURCE));
            // A contact id is created only when the source attribute maps to a known
            // ContactSource. Otherwise the contact keeps just its name and phone.
            ContactId contactId = source == null ? null :
                    new ContactId(source, xml.getAttribute(IDENTIFIER));
            return new DndContactInfo(xml.getAttribute(NAME), xml.getAttribute(PHONE), contactId);
        }

        public Xml toXml() {
            final Xml xml = new Xml(CONTACT_INFO);
            xml.setAttribute(NAME, name);
            xml.setAttribute(PHONE, phone);
            // Source and identifier are written only for a non-null id with a non-empty
            // identifier. createFromXml then reads such a contact back with a null id only if the
            // source attribute is absent or unknown.
            if (id != null && !TextUtils.isEmpty(id.id)) {
                xml.setAttribute(SOURCE, id.source.value);
                xml.setAttribute(IDENTIFIER, id.id);
            }
            return xml;
        }

        public DndContactInfo(Parcel in) {
            name = in.readString();
            phone = in.readString();
            // isSelected is not in the Parcel, so it is false after unparcelling.
            id = in.readParcelable(ContactId.class.getClassLoader());
        }

        public DndContactInfo(String name, String phone) {
            this(name, phone, null);
        }

        public DndContactInfo(String name, String phone, ContactId id) {
            this.name = name;
            this.phone = phone;
            this.id = id;
        }

        public DndContactInfo(String phone) {
            // The phone number also serves as the display name.
            this(phone, phone, null);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(phone);
            dest.writeParcelable(id, flags);
        }
    }

    public Xml toXml() {
        Xml xml = new Xml(DND_ENTRY);
        // A null start or end leaves out its element entirely.
        if (start != null) {
            xml.setChildValue(FROM, start.toString());
        }
        if (end != null) {
            xml.setChildValue(TO, end.toString());
        }
        xml.setChildValue(WEEKDAYS, String.valueOf(weekDays));
        // The contacts element is always written, even when the list is empty.
        Xml contacts = new Xml(CONTACTS);
        for (DndContactInfo info : mContacts) {
            contacts.setChild(info.toXml());
        }
        xml.setChild(contacts);
        xml.setChildValue(COMMENT, comment);
        xml.setChildValue(ENABLED, enabled ? "1" : "0");
        xml.setChildValue(UNKNOWN_CONTACT, unknownContact ? "1" : "0");
        return xml;
    }

    /**
     * Lint uses this with source retention only. The constants it names are list positions, not
     * bit values. Use setDaySelected to turn them into bits.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {MON, TUE, WED, THU, FRI, SAT, SUN})
    public @interface DaysOfWeek {}

    public static final int MON = 0;
    public static final int TUE = 1;
    public static final int WED = 2;
    public static final int THU = 3;
    public static final int FRI = 4;
    public static final int SAT = 5;
    public static final int SUN = 6;
}
