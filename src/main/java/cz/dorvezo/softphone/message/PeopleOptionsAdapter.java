/*
 * Shows a RecyclerView list of conversation participants. Each row has a name, a readable address,
 * an avatar, an admin badge and a name colour that marks contacts found in the smart-contact
 * lookup. setStreamParties replaces the backing list and rebinds every row. onBindViewHolder reads
 * the party at the row's position, starts an asynchronous avatar load and wires a click that opens
 * that party's contact detail screen. The holder finds the row's child views once at creation, so
 * binding only sets values.
 */
package cz.dorvezo.softphone.message;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.contact.ContactDetailActivity;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.List;

public class PeopleOptionsAdapter extends RecyclerView.Adapter<PeopleOptionsAdapter.ContactViewHolder> {

    private final List<StreamParty> mStreamParties = new ArrayList<>();
    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;

    public PeopleOptionsAdapter(LayoutInflater inflater, ImageLoader imageLoader) {
        mInflater = inflater;
        mImageLoader = imageLoader;
    }

    /**
     * Set the stream participants to display
     */
    public void setStreamParties(List<StreamParty> streamParties) {
        // The parties are copied into the adapter's own list, so later changes to the caller's
        // list do not show until the next call.
        mStreamParties.clear();
        mStreamParties.addAll(streamParties);
        notifyDataSetChanged();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(mInflater.inflate(R.layout.people_options_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        final StreamParty streamParty = mStreamParties.get(position);

        final String streamAddress = new ResolvedPeerAddress(streamParty.getCurrentTransportUri()).getHumanReadable();

        holder.mAdminView.setVisibility(MessageUtil.isAdminOfGroup(streamParty)
            ? View.VISIBLE
            : View.GONE);

        holder.contactPhoneNumber.setText(streamAddress);
        holder.contactName.setText(streamParty.displayName);

        // The tag records which party the icon is meant to show. Holders are recycled, so a late
        // avatar callback for an earlier party is dropped when the tag no longer matches.
        holder.contactIcon.setTag(streamParty);
        mImageLoader.loadStreamPartyAvatar(streamParty, false, avatar -> {
            if (holder.contactIcon.getTag() != streamParty)
                return;
            final Drawable avatarWithFunctions = DrawableUtil.applyAvatarFunctions(streamParty, avatar);
            holder.contactIcon.setImageDrawable(avatarWithFunctions);
        });

        // Smart contacts get the theme colour "@contact_smart". Otherwise the default colour is
        // set explicitly, because a recycled row may still carry the smart colour from its
        // previous binding.
        if (isSmart(streamParty)) {
            holder.contactName.setTextColor(Theme.getColorInt("@contact_smart"));
        } else {
            holder.contactName
                    .setTextColor(AndroidUtil.getColor(R.color.contact_text_color));
        }

        // The position is read when the row is clicked, not when it is bound, so the click follows
        // the item if rows have moved.
        holder.contactRow.setOnClickListener(v -> {
            viewContactDetail(holder.getAdapterPosition());
        });
    }

    private void viewContactDetail(int position) {
        // Rejects stale positions, such as the -1 that getAdapterPosition returns for a row with
        // no position, or an index past the end after the list was replaced.
        if (position < 0 || position >= mStreamParties.size()) {
            return;
        }
        final StreamParty streamParty = mStreamParties.get(position);
        if (streamParty == null) {
            return;
        }
        ContactDetailActivity.startContactDetailActivity(streamParty);
    }

    @Override
    public int getItemCount() {
        return mStreamParties.size();
    }

    /**
     * A party with no contact id is judged by its current transport URI alone. Otherwise a Contact
     * is built from the id, name and URI, and the party counts as smart if any of its phone
     * entries has a URI that the smart lookup finds. A contact with null or empty phones is not
     * smart.
     */
    private boolean isSmart(StreamParty party) {
        if (party.contactId == null) {
            return isSmart(party.getCurrentTransportUri());
        }

        Contact contact = Contact.create(party.contactId, party.displayName, party.getCurrentTransportUri());
        ArrayList<Contact.Entry> phones = contact.getPhones();
        if (phones == null || phones.isEmpty()) {
            return false;
        }

        for (Contact.Entry entry : phones) {
            if (isSmart(entry.cUri)) {
                return true;
            }
        }

        return false;
    }

    private boolean isSmart(String cUri) {
        // Any non-null result from the smart-contact lookup counts as a match.
        return Instance.Contacts.Smart.find(cUri) != null;
    }

    protected static class ContactViewHolder extends RecyclerView.ViewHolder {

        public TextView contactName;
        public TextView contactPhoneNumber;
        public ImageView contactIcon;
        public RelativeLayout contactRow;
        private final TextView mAdminView;

        public ContactViewHolder(View view) {
            super(view);
            contactName = view.findViewById(R.id.contact_name);
            contactPhoneNumber = view.findViewById(R.id.contact_number);
            contactIcon = view.findViewById(R.id.contact_icon);
            contactRow = view.findViewById(R.id.contact_row);
            mAdminView = view.findViewById(R.id.admin_view);
        }
    }
}
