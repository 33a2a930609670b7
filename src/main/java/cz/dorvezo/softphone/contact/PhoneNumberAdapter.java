/*
 * Lists one contact's phone entries in a ListView, optionally dropping those that the Smart
 * contacts lookup finds. Each row is marked either as the first row or as a match for a given
 * current number. The entry list is built once in the constructor and not rebuilt afterwards.
 * getView reuses convert views, keeps a view holder in each view's tag, and binds text, colours,
 * icons and the bottom divider for every row.
 */
package cz.dorvezo.softphone.contact;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;

public class PhoneNumberAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final Contact mContactData;
    private String mCurrentNumber;
    private ArrayList<ContactEntry> mPhoneEntries;

    /**
     * Wraps a contact entry with row flags. type is always set to 0 by this adapter, and first
     * marks the row that shows the call icon when no current number is given.
     */
    public static class ContactEntry extends Contact.Entry {
        public int type;
        public boolean first;

        public ContactEntry(Contact.Entry entry, int type, boolean first) {
            super(entry);
            this.type = type;
            this.first = first;
        }
    }

    public static class PhoneNumberViewHolder {
        public ImageView callPhone;
        public TextView phoneNumber;
        public TextView phoneLabel;
        public ImageView messagePhone;
        public LinearLayout callLayout;
        public View mBottomDivder;

        public PhoneNumberViewHolder(View view) {
            this.callPhone = (ImageView) view.findViewById(R.id.call_phone);
            this.phoneNumber = (TextView) view.findViewById(R.id.txt_phone);
            this.phoneLabel = (TextView) view.findViewById(R.id.txt_label);
            this.messagePhone = (ImageView) view.findViewById(R.id.message_phone);
            this.callLayout = (LinearLayout) view.findViewById(R.id.call_layout);
            this.mBottomDivder = view.findViewById(R.id.bottom_divider);
        }
    }

    public PhoneNumberAdapter(Activity activity, Contact contactData) {
        this(activity, contactData, true, true);
    }

    public PhoneNumberAdapter(Activity activity, Contact contactData, String currentNumber) {
        // The current number is set after the list is built, so it changes only how rows are
        // bound, not which rows exist.
        this(activity, contactData);
        this.mCurrentNumber = currentNumber;
    }

    public PhoneNumberAdapter(final Activity activity, final Contact contactData, boolean includeSmartNumbers,
                       boolean showFirstPhoneIcon) {
        mInflater = LayoutInflater.from(activity);
        mContactData = contactData;
        setContactData(includeSmartNumbers, showFirstPhoneIcon);
    }

    /**
     * Only the first kept entry gets first set. For example, with numbers A (found by the Smart
     * lookup), B and C and smart numbers excluded, A is skipped, B is first and C is not.
     */
    private void setContactData(boolean includeSmartNumbers, boolean showFirstPhoneIcon) {

        mPhoneEntries = new ArrayList<ContactEntry>();
        for (Contact.Entry phoneEntry : mContactData.getPhones()) {
            boolean isSipEntry = Instance.Contacts.Smart.find(phoneEntry.cUri) != null;
            if (!isSipEntry || includeSmartNumbers) {
                mPhoneEntries.add(new ContactEntry(phoneEntry, 0, showFirstPhoneIcon));
                showFirstPhoneIcon = false;
            }
        }
    }

    @Override
    public int getCount() {
        return mPhoneEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhoneEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell entries apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ContactEntry entry = (ContactEntry)getItem(position);
        View root;
        if (convertView != null) {
            root = convertView;
        } else {
            root = newView(parent, entry);
        }
        bindView(root, entry);
        // The divider is hidden only on the last row; with three entries that is position 2.
        getViewHolder(root).mBottomDivder.setVisibility(getCount() - 1 == position ? View.GONE : View.VISIBLE);
        return root;
    }

    private View newView(ViewGroup parent, ContactEntry entry) {
        return mInflater.inflate(R.layout.phone_number_adapter_row, parent, false);
    }

    private void bindView(View view, ContactEntry entry) {

        PhoneNumberViewHolder viewHolder = getViewHolder(view);

        // Smart status is looked up again on every bind instead of being taken from the list built
        // in the constructor.
        boolean isSipEntry = Instance.Contacts.Smart.find(entry.cUri) != null;
        if (isSipEntry) {
            viewHolder.messagePhone.setImageDrawable(Theme.getDrawable("@contact_smart_icon"));
            viewHolder.messagePhone.setVisibility(View.VISIBLE);
            viewHolder.phoneNumber.setTextColor(Theme.getColorInt("@contact_smart"));
        } else {
            viewHolder.messagePhone.setVisibility(View.GONE);
            viewHolder.phoneNumber.setTextColor(Theme.getColorInt("@contact_text_color"));
        }
        viewHolder.phoneNumber.setText(entry.uri);
        viewHolder.phoneLabel.setText(entry.label);

        // With a current number, only rows that PhoneNumberUtils.compare matches to it show a
        // check mark, so formatting differences in the same number still match. INVISIBLE rather
        // than GONE keeps the icon's space, so the rows stay aligned.
        if (!TextUtils.isEmpty(mCurrentNumber)) {
            if (PhoneNumberUtils.compare(entry.uri, mCurrentNumber)) {
                viewHolder.callPhone.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_done_black_18px));
                viewHolder.callPhone.setVisibility(View.VISIBLE);
            } else {
                viewHolder.callPhone.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.callPhone.setVisibility(entry.first ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static PhoneNumberViewHolder getViewHolder(View view) {
        // The holder is created on the first bind of a view and kept in its tag, so recycled views
        // skip the findViewById lookups.
        PhoneNumberViewHolder holder = (PhoneNumberViewHolder) view.getTag();
        if (holder == null) {
            holder = new PhoneNumberViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }
}
