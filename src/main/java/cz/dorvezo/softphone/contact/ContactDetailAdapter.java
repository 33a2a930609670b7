/*
 * Turns one Contact into a flat, typed list of detail rows and binds them into the detail screen's
 * RecyclerView. The constructor fixes the row order: phones, emails, urls, nickname, combined
 * company, birthday, addresses, notes. onBindEntryViewHolder relies on rows of one type being
 * adjacent when it draws dividers between groups. Phone, email and url rows get tappable action
 * buttons, and other rows are plain text; gestures on a row go through performAction, which dials,
 * mails, opens a browser or opens a map by row type. Holders are recycled, so each bind resets
 * colours, flag and action visibility before applying the row's own state.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailAdapter extends DetailActivityAdapter<ContactDetailAdapter.EntryHolder> {
    /**
     * Row type codes; the order in which the constructor adds rows, not these values, sets the
     * display order.
     */
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_URL = 3;
    public static final int TYPE_COMPANY = 4;
    public static final int TYPE_ADDRESS = 5;
    public static final int TYPE_BIRTHDAY = 6;
    public static final int TYPE_NOTES = 7;
    public static final int TYPE_NICK_NAME = 8;

    /**
     * Filled only in the constructor, so getEntriesCount stays the same for the adapter's
     * lifetime.
     */
    private final ArrayList<ContactEntry> mEntries;
    private final Contact mContactData;

    /**
     * Tint for single action icons and for the action labels of non-smart phone rows.
     */
    private final int mColorCode;
    /**
     * Per-phone action sets are loaded once here rather than on every bind; smart numbers use the
     * second set.
     */
    private final ArrayList<DialAction> mItemDialActions;
    private final ArrayList<DialAction> mSmartItemDialActions;

    public ContactDetailAdapter(@NonNull Context context, Contact contact) {
        super(context);

        mContactData = contact;
        mEntries = new ArrayList<>();
        mColorCode = Theme.getColor("@contact_detail_number_color");

        // Phone rows keep cUri as data, which is used for smart lookup and dialing, and a
        // human-readable form of entry.uri as the shown text.
        for (Contact.Entry entry : contact.getPhones()) {
            mEntries.add(new ContactEntry(TYPE_PHONE,
                    entry.cUri,
                    entry.label,
                    new ResolvedPeerAddress(entry.uri).getHumanReadable()));
        }

        for (Contact.Entry entry : contact.getEmails()) {
            mEntries.add(new ContactEntry(TYPE_EMAIL, entry.cUri, entry.label));
        }

        for (Contact.Entry entry : contact.getUrls()) {
            mEntries.add(new ContactEntry(TYPE_URL, entry.cUri, entry.label));
        }

        // Company, job title and department share one row, one per line. The company is dropped
        // when it equals the display name: company "North", job title "Engineer", display name
        // "North" gives just "Engineer".
        List<String> tempCompany = new ArrayList<>();
        // Holds at most one nickname, so the join below yields the nickname itself.
        List<String> nickName = new ArrayList<>(2);
        String company = mContactData.getCompany();
        String jobTitle = mContactData.getJobTitle();
        String nick = mContactData.getNickName();
        String department = mContactData.getDepartment();

        if (!TextUtils.isEmpty(company)) {
            if (!TextUtils.equals(company, mContactData.getDisplayName())) {
                tempCompany.add(company);
            }
        }

        if (!TextUtils.isEmpty(jobTitle)) {
            tempCompany.add(jobTitle);
        }

        if (!TextUtils.isEmpty(department)) {
            tempCompany.add(department);
        }

        if (!TextUtils.isEmpty(nick)) {
            nickName.add(nick);
        }

        if (!nickName.isEmpty()) {
            String text = TextUtils.join("\n", nickName);
            mEntries.add(new ContactEntry(TYPE_NICK_NAME, text, null));
        }

        if (!tempCompany.isEmpty()) {
            String text = TextUtils.join("\n", tempCompany);
            mEntries.add(new ContactEntry(TYPE_COMPANY, text, null));
        }
        
        if(!TextUtils.isEmpty(mContactData.getBirthday())){
        	mEntries.add(new ContactEntry(TYPE_BIRTHDAY, mContactData.getBirthday(), null));
        }
        
        // Each address gets its own row, labelled at bind time through the contact_address format
        // with the entry label.
        for(Contact.AddressEntry entry : mContactData.getAddress()){
        	mEntries.add(new ContactEntry(TYPE_ADDRESS, entry.address, entry.label));
        }
        
        if(!TextUtils.isEmpty(mContactData.getNotes())){
        	mEntries.add(new ContactEntry(TYPE_NOTES, mContactData.getNotes(), null));
        }

        mItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActions);
	    mSmartItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActionsSmart);
    }


    /**
     * These three types get clickable rows with action buttons; every other type is bound as plain
     * text.
     */
    private boolean isUriType(ContactEntry entry) {
        int type = entry.type;
        return type == TYPE_EMAIL || type == TYPE_PHONE || type == TYPE_URL;
    }
    /**
     * Clears the clickability, action buttons and flag that a recycled holder may still carry from
     * a uri row.
     */
    private void bindMiscHolder(ContactEntry contactItem, EntryHolder holder) {
        holder.phoneNumber.setText(contactItem.data);
        holder.actionsView.setVisibility(View.GONE);
        holder.flagView.setVisibility(View.INVISIBLE);
        holder.itemView.setClickable(false);
        switch (contactItem.type) {
            case TYPE_COMPANY: {
                String companyText = AndroidUtil.getResources().getString(R.string.contact_company);
                holder.phoneLabel.setText(companyText);
                break;
            }
            case TYPE_ADDRESS: {
            	String addressText = AndroidUtil.getResources().getString(R.string.contact_address, contactItem.label);
            	holder.phoneLabel.setText(addressText);
                break;
            }
            case TYPE_NOTES: {
            	String notesText = AndroidUtil.getResources().getString(R.string.contact_notes);
            	holder.phoneLabel.setText(notesText);
                break;
            }
            case TYPE_BIRTHDAY: {
            	String birthdayText = AndroidUtil.getResources().getString(R.string.contact_birthday);
            	holder.phoneLabel.setText(birthdayText);
                break;
            }
            case TYPE_NICK_NAME: {
                String nickNameText = AndroidUtil.getResources().getString(R.string.nickname);
                holder.phoneLabel.setText(nickNameText);
                break;
            }
        }
    }

    private void bindUriHolder(final ContactEntry contactItem, EntryHolder holder) {
        holder.itemView.setClickable(true);

        final String uri = contactItem.data;
        switch (contactItem.type) {
            case TYPE_EMAIL: {
                holder.phoneNumber.setText(uri);
                String emailText = AndroidUtil.getResources().getString(R.string.email);
                holder.phoneLabel.setText(emailText);
                holder.flagView.setVisibility(View.INVISIBLE);
                View.OnClickListener listener = view -> sendEmail(uri);
                addSingleActionView(holder.actionsView, R.drawable.ic_email_white_24px, listener);
                break;
            }
            case TYPE_PHONE: {
                holder.phoneNumber.setText(contactItem.uri);
                holder.phoneLabel.setText(contactItem.label);

                // Smart lookup uses data, the cUri, not the human-readable text shown above.
                boolean isUserSmart = Instance.Contacts.Smart.find(uri) != null;

	            if (isUserSmart) {
		            holder.phoneNumber.setTextColor(Theme.getColorInt("@contact_smart"));
	            }

                // With fewer than two phones the per-row buttons are hidden, because
                // ContactDetailActivity shows header actions for a single phone.
                if (mContactData.getPhones().size() < 2) {
                	holder.actionsView.setVisibility(View.GONE);
                } else {
					int fontColor;
	                ArrayList<DialAction> dialActions;
					if (isUserSmart) {
						dialActions = mSmartItemDialActions;
						fontColor = Theme.getColorInt("@contact_smart");
					} else {
						dialActions = mItemDialActions;
						fontColor = mColorCode;
					}

	                holder.actionsView.setVisibility(View.VISIBLE);
	                Utils.addActionViews(holder.actionsView, uri, isUserSmart, dialActions,
			                mInflater, R.layout.contact_detail_list_action, fontColor,
			                "contact_detail_list");
                }

	            ResolvedPeerAddress peerAddress = new ResolvedPeerAddress(uri);
	            // The flag is shown only when a country resolves and a drawable exists for its
	            // code. Otherwise it stays hidden.
	            holder.flagView.setVisibility(View.INVISIBLE);
	            if (peerAddress.isCountryResolved()) {
		            Drawable flag = Utils.getSmartContactDrawable(peerAddress.getCountryOlympicCode());
		            if (flag != null) {
			            holder.flagView.setImageDrawable(flag);
			            holder.flagView.setVisibility(View.VISIBLE);
		            }
	            }

                break;
            }
            case TYPE_URL:
                holder.phoneNumber.setText(uri);
                String websiteText = AndroidUtil.getResources().getString(R.string.cd_website);
                holder.phoneLabel.setText(websiteText);
                holder.flagView.setVisibility(View.INVISIBLE);
                View.OnClickListener listener = view -> openUrl(uri);
                addSingleActionView(holder.actionsView, R.drawable.web, listener);
                break;
        }
    }

    /**
     * Reuses the first child of the actions layout as the only button and inflates it only when
     * the layout is empty. Any further children, left by a recycled phone row with several dial
     * actions, are hidden.
     */
    private void addSingleActionView(LinearLayout actionsView, int drawableId, View.OnClickListener listener) {
        actionsView.setVisibility(View.VISIBLE);
        if (actionsView.getChildCount() == 0) {
            mInflater.inflate(R.layout.contact_detail_list_action, actionsView);
        }

        ImageView imageView = (ImageView) actionsView.getChildAt(0);
        imageView.setVisibility(View.VISIBLE);
        Drawable drawable = AndroidUtil.getDrawable(drawableId);
        imageView.setImageDrawable(drawable);
        DrawableUtil.setDrawableColor(drawable, mColorCode);
        imageView.setOnClickListener(listener);

        // Hide other views
        for (int index = 1; index < actionsView.getChildCount(); index++) {
            View view = actionsView.getChildAt(index);
            view.setVisibility(View.GONE);
        }
    }
    
    /**
     * A null entry means a gesture arrived before the holder was bound. Only email, phone, url and
     * address rows react; the DialActionSet matters only for phones, where it picks the call
     * behaviour for the kind of tap.
     */
    private void performAction(ContactEntry contactItem, DialActionSet action) {
    	if (contactItem == null) {
            return;
        }

        switch (contactItem.type) {
            case TYPE_EMAIL: {
                sendEmail(contactItem.data);
                break;
            }
            case TYPE_PHONE: {
                Utils.performCallAction(contactItem.data, action, "contact_detail", null);
                break;
            }
            case TYPE_URL:
                openUrl(contactItem.data);
                break;
            case TYPE_ADDRESS:
            	openAddress(contactItem.data);
        }
    }

    /**
     * Wraps a single DialAction into a set and runs it only for email, phone and url rows.
     */
    private void performCallActionForNumber(DialAction call, ContactEntry contactItem) {
        if (contactItem != null && isUriType(contactItem)) {
            DialActionSet action = DialActionSet.dialActionSetForDialAction(call);
            performAction(contactItem, action);
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: plus EXTRA_EMAIL limits the handlers to mail apps. The
     * resolveActivity check skips the start when no handler exists, which avoids
     * ActivityNotFoundException.
     */
    private void sendEmail(String addressString) {
    	if (addressString == null) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        String[] to = { addressString };
        i.putExtra(Intent.EXTRA_EMAIL, to);
        final Context ctx = AndroidUtil.getContext();
        if (i.resolveActivity(ctx.getPackageManager()) != null) {
	        ctx.startActivity(i);
        }
    }

    public void openUrl(String urlString) {
        if (urlString == null) {
            return;
        }

        // Any colon counts as a scheme separator; a value without one, such as a bare host name,
        // is opened with http prefixed.
        if (urlString.indexOf(':') < 0) {
            urlString = "http://" + urlString;
        }

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        final Context ctx = AndroidUtil.getContext();
        if (web.resolveActivity(ctx.getPackageManager()) != null) {
	        ctx.startActivity(web);
        }
    }

    public void openAddress(String address) {
    	if (address == null) {
            return;
        }
    	
    	// A geo URI with 0,0 coordinates and an encoded q parameter asks a map app to search for
    	// the address text.
    	String addressString = "geo:0,0?q=" + Uri.encode(address);
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addressString));
        final Context ctx = AndroidUtil.getContext();
        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
	        ctx.startActivity(intent);
        }
    }

    @Override
    public EntryHolder onCreateEntryViewHolder(ViewGroup parent) {
        View itemView = mInflater.inflate(R.layout.contact_detail_row, parent, false);
        return new EntryHolder(itemView);
    }

    @Override
    protected void onBindEntryViewHolder(EntryHolder holder, int position) {
        ContactEntry contactItem = mEntries.get(position);
        // Stored so the holder's gesture listener acts on whichever row is currently bound.
        holder.entry = contactItem;
        // Restores the layout's default colours, because a smart phone row recolours this text and
        // the holder may be reused.
        holder.phoneNumber.setTextColor(holder.numberTextColors);

        if (isUriType(contactItem)) {
            bindUriHolder(contactItem, holder);
        } else {
            bindMiscHolder(contactItem, holder);
        }

        // Bottom dividers appear only for positions 1 to size-3, when the next row's type differs.
        // Types P,P,E,E,N (size 5): position 1 is true (next is E), position 2 is false (next is
        // E), and positions 0, 3 and 4 are false by range.
        boolean showBottom = false;
        if (position > 0 && position < mEntries.size() - 2) {
            showBottom = mEntries.get(position + 1).type != contactItem.type;
        }

        // A top divider opens every group: the first row and each row whose type differs from the
        // one before it.
        boolean showTop = true;
        if (position != 0) {
            showTop = mEntries.get(position - 1).type != contactItem.type;
        }

        holder.topDivider.setVisibility(showTop ? View.VISIBLE : View.GONE);
        holder.bottomDivider.setVisibility(showBottom ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getEntriesCount() {
        return mEntries.size();
    }

    /**
     * Only phone rows use the four-argument constructor; other rows keep uri as an empty string
     * and show data instead.
     */
    public static class ContactEntry {
        public int type;
        public String data;
        private final String label;
        private final String uri;

        public ContactEntry(int type, String data, String label) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.uri = "";
        }

        public ContactEntry(int type, String data, String label, String uri) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.uri = uri;
        }
    }

    public class EntryHolder extends RecyclerView.ViewHolder {
        TextView phoneNumber;
        TextView phoneLabel;
	    ImageView flagView;
	    View topDivider;
        View bottomDivider;
        LinearLayout actionsView;
        /**
         * Captured at creation as the layout's default colours so later binds can undo smart
         * recolouring.
         */
        ColorStateList numberTextColors;

		ContactEntry entry;

        public EntryHolder(View itemView) {
            super(itemView);
            phoneNumber = (TextView) itemView.findViewById(R.id.txt_phone);
            numberTextColors = phoneNumber.getTextColors();
            phoneLabel = (TextView) itemView.findViewById(R.id.txt_label);
            flagView = (ImageView) itemView.findViewById(R.id.flag);
            topDivider = itemView.findViewById(R.id.top_divider);
            bottomDivider = itemView.findViewById(R.id.bottom_divider);
            actionsView = itemView.findViewById(R.id.contact_actions);

		    // Single tap, double tap and long press map to different DialActionSets. entry is read
		    // when the gesture fires, so it follows rebinding, and the long press returns true to
		    // consume the event.
		    new GestureDetector("Contact detail", new GestureDetector.GestureListener() {
                @Override
		        public void onClick(View view) {
			        performAction(entry, DialActionSet.dialActionSetForSingleTap());
		        }

                @Override
		        public void onDoubleClick(View view) {
			        performAction(entry, DialActionSet.dialActionSetForDoubleTap());
		        }

                @Override
		        public boolean onLongClick(View view) {
			        performAction(entry, DialActionSet.dialActionSetForLongPress());
			        return true;
		        }
            }).setToView(itemView);
        }
    }
}
