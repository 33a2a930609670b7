/*
 * Pairs a picked contact with the index of its chosen phone so the pair can travel in a Parcel,
 * for example in an Intent extra or saved state. writeToParcel and CREATOR must keep the same
 * field order: the contact first, then the position int.
 */
package cz.dorvezo.softphone.message.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.contact.Contact;

/**
 * A picked contact with the position of the chosen phone among its phones (-1: none chosen).
 */
public class Participant implements Parcelable {

    private final Contact mContact;
    private final int mNumberPosition;

    public Participant(Contact contact, int numberPosition) {
        mContact = contact;
        mNumberPosition = numberPosition;
    }

    public Contact getContact() { return mContact; }

    public int getNumberPosition() { return mNumberPosition; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mContact, flags);
        dest.writeInt(mNumberPosition);
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            // Reads back in the order writeToParcel wrote, loading the contact with the Contact
            // class loader before the position is read.
            Contact contact = in.readParcelable(Contact.class.getClassLoader());
            return new Participant(contact, in.readInt());
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}
