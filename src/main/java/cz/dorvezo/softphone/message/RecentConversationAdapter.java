/*
 * Backs a list of recent conversations that mixes section headers, message-event rows and contact
 * rows. Header and message items come from the RCItem list given to setItems, which filters them
 * into mNonContactItems. Contacts come from the ContactLoader and follow them, so getCount and
 * getItem combine both sources by position. getView reuses RCItemViewHolder instances kept as view
 * tags, fills them by item type and shows a check mark for positions in mItemsToSend, which
 * handleCheckStateChanged toggles. Contact photos load through Glide into the holder itself, which
 * serves as the bitmap target.
 */
package cz.dorvezo.softphone.message;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.MessageItem;
import cz.dorvezo.softphone.message.data.RCItem;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.softphone.widget.MultiImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;

public class RecentConversationAdapter extends BaseAdapter {
    /**
     * Full item list; only setNonContactItems reads it, so replacing it changes nothing shown
     * until the next filtering.
     */
    private ArrayList<RCItem> mRCItemList;
    /**
     * Selected rows, keyed by adapter position rather than by item.
     */
    private final HashSet<Integer> mItemsToSend = new HashSet<>();
    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final ContactLoader mContactLoader;
    private String mSearchString;
    private ArrayList<RCItem> mNonContactItems;
    private static final int PREFETCH_SIZE = 10;

    private final Listener mListener;

    public interface Listener {
        void onRCItemClicked(RCItem item, View convertView, int position);
    }

    public RecentConversationAdapter(ArrayList<RCItem> rcItemList, LayoutInflater inflater,
        ImageLoader imageLoader, ContactLoader contactLoader, Listener listener) {
        mRCItemList = rcItemList;
        mInflater = inflater;
        mImageLoader = imageLoader;
        mContactLoader = contactLoader;
        mListener = listener;
    }

    /**
     * Stores the list, rebuilds the non-contact items and reloads contacts; no
     * notifyDataSetChanged is issued here.
     */
    public void setItems(@NonNull ArrayList<RCItem> rcItemList) {
        mRCItemList = rcItemList;
        setNonContactItems(rcItemList);
        mContactLoader.reloadContacts();
    }

    private void setNonContactItems(ArrayList<RCItem> rcItemsList) {
        // A null list leaves the previous non-contact items in place.
        if (rcItemsList == null)
            return;
        
        // Rebuilt from mRCItemList in order, keeping headers and message events; contact entries
        // are dropped because contacts are served by the loader.
        mNonContactItems = new ArrayList<>();
        
        // keep headers and message events
        for (int i = 0; i < mRCItemList.size(); i ++) {
            if (mRCItemList.get(i).getRCItemType() == RCItem.TYPE_HEADER
                    || mRCItemList.get(i).getRCItemType() == RCItem.TYPE_MESSAGE) {
                mNonContactItems.add(mRCItemList.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        // Non-contact items come first and the loader's contacts follow them.
        return mContactLoader.getCount() + getNonContactItemsSize();
    }

    private int getNonContactItemsSize() {
        return mNonContactItems == null
                ? 0 : mNonContactItems.size();
    }

    /**
     * The loader does the filtering; highlighting of matches depends on the separate
     * setSearchString.
     */
    public void searchContacts(String searchString, Integer searchType) {
        mContactLoader.searchContacts(searchString, searchType);
        notifyDataSetChanged();
    }

    @Override
    public RCItem getItem(int position) {
        int size = getNonContactItemsSize();
        
        // Positions past the end of the non-contact items map into the contact loader, e.g. with
        // 5 items position 7 reads contact index 2.
        if (position >= size) {
            Contact contact = mContactLoader.getItem(position - size).contact;
            // Each call wraps the loader's contact in a new RCItem.
            return new RCItem(contact);
        }
        else {
            return mNonContactItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is created only when there is no convertView; otherwise it is read back
        // from the view tag.
        final RCItemViewHolder holder;
        final View v;
        if (convertView == null) {
            holder = new RCItemViewHolder(mInflater);
            v = holder.rootView;
        }
        else {
            v = convertView;
            holder = (RCItemViewHolder) v.getTag();
        }
        
        final RCItem item = getItem(position);
        // Updated on every bind so selection toggling uses the row's current position.
        holder.position = position;
        
        // A null item leaves the recycled view showing whatever it was last bound to.
        if (item == null)
            return v;

        switch (item.getRCItemType()) {
            case RCItem.TYPE_HEADER: { // header
                holder.itemView.setVisibility(View.GONE);
                holder.headerView.setText(item.getHeaderText());
                holder.headerView.setVisibility(View.VISIBLE);
                break;
            }
            case RCItem.TYPE_CONTACT: { // contact
                setContact(holder, item);
                // Listeners are replaced on each bind so they capture the current item and
                // position.
                holder.itemView.setOnClickListener((vv) -> {
                    if (mListener != null) {
                        mListener.onRCItemClicked(item, v, position);
                    }
                });
                break;
            }
            case RCItem.TYPE_MESSAGE: { // message event
                setMessageEvent(holder, item);
                holder.itemView.setOnClickListener((vv) -> {
                    if (mListener != null) {
                        mListener.onRCItemClicked(item, v, position);
                    }
                });
            }
        }
        
        //If this item has been checked, set the checked icon.
        if (mItemsToSend.contains(position)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.contactImageView.setVisibility(View.INVISIBLE);
        }
        else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.contactImageView.setVisibility(View.VISIBLE);
        }

        // The photo area reports the same click callback for every item type.
        holder.userPhotoContainer.setOnClickListener((vv) -> {
            if (mListener != null) {
                mListener.onRCItemClicked(item, v, position);
            }
        });

        return v;
    }
    
    /**
     * Switches the row to the contact icon. A contact with no Contact object returns before the
     * row and header visibilities are set. A non-empty search string highlights matches in the
     * name.
     */
    private void setContact(RCItemViewHolder holder, final RCItem item) {
        holder.iconView.setVisibility(View.VISIBLE);
        holder.contactImageView.setVisibility(View.GONE);

        final Contact contact = item.getContact();
        if (contact == null) {
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        holder.headerView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(mSearchString)) {
            CharSequence spannedDisplayName = Utils.highlightSearchString(mSearchString, contact.getDisplayName());

            holder.contactName.setText(spannedDisplayName);
        }
        else {
            holder.contactName.setText(contact.getDisplayName());
        }
        holder.messageText.setVisibility(View.GONE);

        // Cancels any earlier load into this recycled holder so a late photo cannot land on this
        // row; the default avatar is then shown until a photo arrives.
        Glide.with(holder.rootView.getContext()).clear(holder);
        setDefaultDrawable(contact, holder);
        // Photos are requested only for contacts with an id and a photo path; the bitmap reaches
        // iconView through onResourceReady.
        if (contact.getContactId() == null) {
            return;
        }

        final File photoPath = contact.getPhotoPath();
        if (photoPath != null) {
            mImageLoader.asBitmap().load(photoPath).into(holder);
        }
    }
    
    private void setDefaultDrawable(final Contact contact,
                                    final RCItemViewHolder holder) {

        final Drawable avatarDrawable = DrawableUtil.getDefaultAvatarForContact(contact);

        setIconDrawable(holder, avatarDrawable);
    }
    
    private static void setIconDrawable(RCItemViewHolder holder, final Drawable drawable) {
        holder.iconView.setImageDrawable(drawable);
        holder.iconView.setVisibility(View.VISIBLE);
    }
    
    /**
     * requireNonNull throws when the item has no message item; a missing event shows empty text.
     */
    private void setMessageEvent(RCItemViewHolder holder, RCItem rcItem) {
        MessageItem messageItem = Objects.requireNonNull(rcItem.getMessageItem());
        final String text = Optional.ofNullable(messageItem.getMessageEvent())
                .map(MessageUtil::getMessageText)
                .orElse("");

        holder.iconView.setVisibility(View.GONE);
        holder.contactImageView.setVisibility(View.VISIBLE);
        holder.itemView.setVisibility(View.VISIBLE);
        holder.headerView.setVisibility(View.GONE);
        holder.messageText.setText(text);

        EventStream eventStream = messageItem.getEventStream();
        String eventStreamName = MessageUtil.getChatName(eventStream);
        holder.contactName.setText(eventStreamName);

        // Group chats load their avatar path without disk caching, centre- and circle-cropped,
        // with a generated group image as placeholder; other chats use the loader's event-stream
        // drawables.
        if (MessageUtil.isGroup(eventStream)) {
            mImageLoader.load(eventStream.getAvatarPath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .placeholder(AvatarDrawable.getDefaultGroupImage(eventStreamName, eventStreamName))
                    .circleCrop()
                    .into(holder.contactImageView);
        } else {
            mImageLoader.loadEventStreamDrawables(eventStream, holder.contactImageView);
        }
    }
    
    public void handleCheckStateChanged(View v) {
        RCItemViewHolder holder = (RCItemViewHolder) v.getTag();
        handleCheckStateChanged(holder);
    }

    /**
     * Toggles the position in mItemsToSend and swaps the check icon with the photo; unchecking
     * uses GONE here where getView uses INVISIBLE.
     */
    public void handleCheckStateChanged(RCItemViewHolder holder) {
        if(mItemsToSend.contains(holder.position)) {
            holder.checkIcon.setVisibility(View.GONE);
            holder.contactImageView.setVisibility(View.VISIBLE);
            mItemsToSend.remove(holder.position);
        } else {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.contactImageView.setVisibility(View.INVISIBLE);
            mItemsToSend.add(holder.position);
        }
    }

    /**
     * Replaces the list without refiltering or notifying, so getCount and getItem keep using the
     * old non-contact items until setItems runs.
     */
    public void setRCItemList(ArrayList<RCItem> mFilteredResult) {
        this.mRCItemList = mFilteredResult;
    }

    /**
     * Read only by setContact, so it takes effect on the next bind.
     */
    public void setSearchString(String searchString) {
        mSearchString = searchString;
    }

    /**
     * View holder that is also the Glide target for contact photos; onLoadCleared does nothing, so
     * the icon keeps its last drawable.
     */
    private static class RCItemViewHolder extends CustomTarget<Bitmap> {
        public View rootView;
        public TextView headerView;
        public MultiImageView contactImageView;
        public TextView contactName;
        public TextView messageText;
        public RelativeLayout itemView;
        public ContactCircleView iconView;
        public View userPhotoContainer;
        public ImageView checkIcon;
        public int position;

        public RCItemViewHolder(LayoutInflater inflater) {
            // Inflated without a parent; the holder is stored as the root's tag for reuse by
            // getView and handleCheckStateChanged.
            rootView = inflater.inflate(R.layout.recent_conversation_item, null, false);
            rootView.setTag(this);
            headerView = rootView.findViewById(R.id.rc_item_section_name);
            contactImageView = rootView.findViewById(R.id.user_photo_icon);
            contactName = rootView.findViewById(R.id.contact_name);
            messageText = rootView.findViewById(R.id.message_text);
            itemView = rootView.findViewById(R.id.item);
            iconView = rootView.findViewById(R.id.contact_icon);
            userPhotoContainer = rootView.findViewById(R.id.contact_icon_layout);
            checkIcon = rootView.findViewById(R.id.user_photo_check_icon);
        }

        public void setIconBitmap(Bitmap bitmap) {
            iconView.setBitmap(bitmap);
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            setIconBitmap(resource);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }
    }
}
