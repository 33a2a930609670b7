/*
 * Puts three row kinds behind a single type so a list adapter can switch on getRCItemType. Each
 * public constructor fixes the type and fills only its matching field; the other two stay null, so
 * a caller checks the type before reading a getter.
 */
package cz.dorvezo.softphone.message.data;

import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;

/**
 * One row of the recent-conversation picker: a conversation, a contact or a section header.
 */
public class RCItem {

    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_HEADER = 3;

    private final int mType;
    @Nullable private final MessageItem mMessageItem;
    @Nullable private final Contact mContact;
    @Nullable private final String mHeaderText;

    public RCItem(MessageItem messageItem) {
        this(TYPE_MESSAGE, messageItem, null, null);
    }

    public RCItem(Contact contact) {
        this(TYPE_CONTACT, null, contact, null);
    }

    public RCItem(String headerText) {
        this(TYPE_HEADER, null, null, headerText);
    }

    /**
     * Only the three public constructors call this, so the type and the one filled field always
     * agree.
     */
    private RCItem(int type, @Nullable MessageItem messageItem, @Nullable Contact contact, @Nullable String headerText) {
        mType = type;
        mMessageItem = messageItem;
        mContact = contact;
        mHeaderText = headerText;
    }

    /** 1 conversation, 2 contact, 3 header. */
    public int getRCItemType() { return mType; }

    @Nullable public MessageItem getMessageItem() { return mMessageItem; }

    @Nullable public Contact getContact() { return mContact; }

    @Nullable public String getHeaderText() { return mHeaderText; }
}
