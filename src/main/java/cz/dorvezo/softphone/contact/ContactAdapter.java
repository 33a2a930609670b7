/*
 * Feeds a ListView with section headers and contacts taken from ContactLoader, which also supplies
 * the count, items, search string and section indexing. A single row layout serves both kinds of
 * item, and getView shows or hides its parts to match. Touches on a row run through that row's
 * GestureDetector to the adapter's shared listener, which turns the row's last bound position into
 * a Contact and passes it on with a ClickType. Avatars load asynchronously and are applied only
 * while the row is still bound to the same contact id. Each row holder also refreshes its
 * busy-lamp status on dialog events until the lifecycle is destroyed.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {

    private static final Log LOG = new Log(ContactAdapter.class);

    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final ContactLoader mContactLoader;
    private final Lifecycle mLifecycle;
    /**
     * All three gesture callbacks call this without a null check, so it must be set before any
     * contact row can be tapped.
     */
    private OnContactClicked mOnContactClicked = null;
    private boolean mShowContactsPhotoList;
    private boolean mBlfEnabled;
    private boolean mShowActions = true;

    /**
     * Not a GestureDetector but one listener shared by every holder, turning the three gestures
     * into ClickType values.
     */
    private final ContactHolder.Listener mGestureDetector;

    /**
     * Action lists for ordinary contacts and for smart contacts, read from preferences in the
     * constructor and re-read by onKeyChanged.
     */
    private ArrayList<DialAction> mItemDialActions;
    private ArrayList<DialAction> mSmartItemDialActions;

    public ContactAdapter(Context context, Lifecycle lifecycle, ImageLoader imageLoader, ContactLoader loader) {
        mInflater = LayoutInflater.from(context);
        mImageLoader = imageLoader;
        mContactLoader = loader;
        mLifecycle = lifecycle;
        mShowContactsPhotoList = SoftphoneGuiContext.instance().showContactsPhotoList.get();
        mBlfEnabled = SoftphoneGuiContext.instance().enableBlf.get();
        mGestureDetector = new ContactHolder.Listener() {
            @Override
            public void onSingleTap(ContactHolder holder) {
                // holder.position is rewritten on every bind, so a tap resolves to the item the
                // row shows now, not the item it was created for. The null check skips items that
                // carry no contact.
                Contact contact = getContact(holder.position);
                if (contact != null) {
                    mOnContactClicked.onContactClicked(contact, ClickType.SingleTapConfirmed);
                }
            }

            @Override
            public void onLongPress(ContactHolder holder) {
                Contact contact = getContact(holder.position);
                if (contact != null) {
                    mOnContactClicked.onContactClicked(contact, ClickType.LongPress);
                }
            }

            @Override
            public void onDoubleTao(ContactHolder holder) {
                Contact contact = getContact(holder.position);
                if (contact != null) {
                    mOnContactClicked.onContactClicked(contact, ClickType.DoubleTap);
                }
            }
        };

        mItemDialActions = Utils.loadDialActions(
                SoftphoneGuiContext.instance().contactListDialActions);
        mSmartItemDialActions = Utils.loadDialActions(
                SoftphoneGuiContext.instance().contactListDialActionsSmart);
    }

    @Override
    public Object[] getSections() {
        return mContactLoader.getSections();
    }

    @Override
    public int getPositionForSection(int index) {
        return mContactLoader.getPositionForSection(index);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mContactLoader.getSectionForPosition(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Two view types keep the ListView from handing a header row to a contact position or the
     * reverse. That is why the contact branch never makes itemView visible again after the header
     * branch hid it.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for headers and 0 for contacts, matching ContactHolder.HEADER and
        // ContactHolder.CONTACT.
        if (mContactLoader.isItemHeader(position)) {
            // Header type
            return 1;
        } else {
            return 0; // Contact type
        }
    }

    /**
     * Re-reads only the list whose key changed. Any other key is ignored.
     */
    public void onKeyChanged(Preferences.Key<?> key) {
        if (key.equals(SoftphoneGuiContext.instance().contactListDialActions)) {
            mItemDialActions = Utils.loadDialActions(
                    SoftphoneGuiContext.instance().contactListDialActions);
        } else if (key.equals(SoftphoneGuiContext.instance().contactListDialActionsSmart)) {
            mSmartItemDialActions = Utils.loadDialActions(
                    SoftphoneGuiContext.instance().contactListDialActionsSmart);
        }
    }

    @Override
    public int getCount() {
        return mContactLoader.getCount();
    }

    @Override
    public ContactLoader.Item getItem(int position) {
        return mContactLoader.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactHolder holder;
        final View view;
        // A new holder inflates the row and stores itself as the root view's tag. A recycled view
        // gives its holder back through that tag.
        if (convertView == null) {
            holder = new ContactHolder(mInflater, mGestureDetector, mLifecycle);
            view = holder.rootView;
        } else {
            holder = (ContactHolder) convertView.getTag();
            view = convertView;
        }

        holder.position = position;

        // Get the item
        final ContactLoader.Item item = getItem(position);
        if (!item.isHeader) {
            // contactId must be set before checkContactIcon, because the avatar callback compares
            // the requested id with this field.
            holder.contactId = item.contact.getContactId();

            checkContactIcon(item.contact, holder);

            final ArrayList<Contact.Entry> entryList = item.contact.getPhones();

            holder.titleView.setText(item.contact.getDisplayName());

            holder.headerTitleView.setVisibility(View.GONE);

            boolean isAnySmart = isAnySmart(entryList);

            addPhoneEntries(holder, isAnySmart);

            // Actions appear only for a contact with exactly one phone. For example, a contact
            // with two phones takes the else branch and hides its actions.
            if (item.contact.getPhones().size() == 1 && mShowActions) {
                holder.actionsView.setVisibility(View.VISIBLE);
                String phone = item.contact.getFirstPhone().uri;
                // Smart contacts get the smart action list, and the rest get the ordinary list.
                // Each row shows actions for the first phone's uri.
                Utils.addActionViews(holder.actionsView, phone,
                        isAnySmart,
                        isAnySmart ? mSmartItemDialActions : mItemDialActions, mInflater,
                        R.layout.contact_detail_list_action,
                        AndroidUtil.getColor(R.color.contact_detail_number_color), "contact_list",
                        parent);
            } else {
                // A recycled row may still show children from an earlier bind, so each child is
                // hidden too. INVISIBLE keeps the space of the actions area, unlike the GONE used
                // for headers.
                for (int i = 0; i < holder.actionsView.getChildCount(); i++) {
                    holder.actionsView.getChildAt(i).setVisibility(View.GONE);
                }

                holder.actionsView.setVisibility(View.INVISIBLE);
            }

            holder.iconView.setSmartContact(isAnySmart);

            if (mBlfEnabled) {
                // Fake contacts get Unknown without any lookup. Real contacts take the state from
                // ContactsUtil by contact id.
                BusyLampField.State state = item.contact.isFake() ? BusyLampField.State.Unknown
                        : ContactsUtil.getBlf(item.contact.getContactId()).state;
                holder.iconView.setStatus(state);
            }

            final CharSequence text;

            if (isAnySmart) {
                int iSmartContactColor = Theme.getColorInt("@contact_smart");
                holder.titleView.setTextColor(iSmartContactColor);
            } else {
                holder.titleView.setTextColor(
                        AndroidUtil.getColor(R.color.contact_text_color));
            }

            // This overwrites the plain name set earlier. The search string is lowercased in the
            // default locale before it goes to the highlighter, so "Ann" is passed as "ann".
            if (!TextUtils.isEmpty(getCurrentSearchString())) {
                text = Utils.highlightSearchString(getCurrentSearchString().toLowerCase(java.util.Locale.getDefault()),
                        item.contact.getDisplayName());
                holder.titleView.setText(text);
            } else {
                holder.titleView.setText(item.contact.getDisplayName());
            }
        } else {
            // Clearing contactId stops a late avatar callback or a dialog event from writing
            // contact data into a header row.
            holder.contactId = null;
            holder.actionsView.setVisibility(View.GONE);
            holder.headerTitleView.setText(item.text);
            holder.headerTitleView.setVisibility(View.VISIBLE);
            holder.itemView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Sets the smart flag and title colour. getView sets the title colour again after this call,
     * so the later branch decides the final colour.
     */
    private void addPhoneEntries(ContactHolder holder, boolean anySmart) {
        if (anySmart) {
            holder.iconView.setSmartContact(true);
            int iSmartContactColor = Theme.getColorInt("@contact_smart");
            holder.titleView.setTextColor(iSmartContactColor);
        } else {
            holder.titleView.setTextColor(
                    AndroidUtil.getColor(R.color.contact_text_color));
        }
    }

    public void setOnContactClicked(OnContactClicked onContactClicked) {
        mOnContactClicked = onContactClicked;
    }

    public void setShowContactsPhotoList(boolean showContactsPhotoList) {
        mShowContactsPhotoList = showContactsPhotoList;
    }

    public void setBlfEnabled(boolean enabled) {
        mBlfEnabled = enabled;
    }

    public void setShowActions(boolean showActions) {
        mShowActions = showActions;
    }

    private boolean isAnySmart(ArrayList<Contact.Entry> list) {
        // Returns false for a null list or when smart contacts are disabled. Otherwise it stops at
        // the first entry whose cUri is found, so one matching number is enough.
        if (list == null) {
            return false;
        }
        if (!Instance.Contacts.Smart.isEnabled()) {
            return false;
        }
        for (Contact.Entry entry : list) {
            if (Instance.Contacts.Smart.find(entry.cUri) != null) {
                return true;
            }
        }
        return false;
    }

    private void setDefaultDrawable(Contact contact, ContactHolder holder) {
        holder.setIconDrawable(DrawableUtil.getDefaultAvatarForContact(contact));
    }

    protected void checkContactIcon(Contact entry, ContactHolder holder) {
        // The default avatar is always set first, so a recycled row never keeps the previous
        // contact's photo while a load runs. A photo is loaded only for contacts with an id when
        // photos are enabled.
        if (entry.getContactId() != null && mShowContactsPhotoList) {
            setDefaultDrawable(entry, holder);
            loadContactImage(entry, holder);
        } else {
            setDefaultDrawable(entry, holder);
        }
    }

    private void loadContactImage(Contact entry, ContactHolder holder) {
        // The id is captured now because the holder may be rebound to another contact before the
        // loader calls back.
        final ContactId requestedId = entry.getContactId();
        mImageLoader.loadContactAvatar(entry, false, (bitmap) -> {
            // A null bitmap leaves the default avatar in place, and a row now bound to another
            // contact keeps its own avatar.
            if (bitmap != null && requestedId.equals(holder.contactId)) {
                holder.setIconBitmap(bitmap);
            }
        });
    }

    private Contact getContact(int position) {
        // Resolves the item through the loader at the given position and returns its contact
        // field.
        return mContactLoader.getItem(position).contact;
    }

    private String getCurrentSearchString() {
        return mContactLoader.getSearchString();
    }

    public enum ClickType {
        DoubleTap,
        LongPress,
        SingleTapConfirmed
    }

    public interface OnContactClicked {
        void onContactClicked(Contact contact, ClickType type);
    }

    /**
     * Each holder registers with Application.listeners and with the lifecycle when it is created.
     * Both registrations last until ON_DESTROY, so every holder created for the list keeps getting
     * dialog events until then.
     */
    public static class ContactHolder implements Listeners.OnDialogEvent, LifecycleObserver {
        public static final int CONTACT = 0;
        public static final int HEADER = 1;
        public View rootView;
        public ContactCircleView iconView;
        public TextView titleView;
        public TextView headerTitleView;
        public View itemView;
        public LinearLayout actionsView;
        private final Listener gestureListener;
        private ContactId contactId;
        private final Lifecycle lifecycle;
        private int position;

        public ContactHolder(LayoutInflater inflater,
                             Listener gestureListener, Lifecycle lifecycle) {
            Application.listeners.register(this);

            // Inflated with no parent so that the ListView attaches the row itself.
            rootView = inflater.inflate(R.layout.contact_li, null, false);
            rootView.setTag(this);

            this.lifecycle = lifecycle;
            lifecycle.addObserver(this);

            iconView = rootView.findViewById(R.id.contact_icon);
            titleView = rootView.findViewById(R.id.contact_name);
            headerTitleView = rootView.findViewById(R.id.contact_section_name);
            itemView = rootView.findViewById(R.id.item);
            actionsView = rootView.findViewById(R.id.contact_actions);

            this.gestureListener = gestureListener;
            GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    if (ContactHolder.this.gestureListener != null) {
                        ContactHolder.this.gestureListener.onLongPress(ContactHolder.this);
                    }
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (ContactHolder.this.gestureListener != null) {
                        ContactHolder.this.gestureListener.onDoubleTao(ContactHolder.this);
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (ContactHolder.this.gestureListener != null) {
                        ContactHolder.this.gestureListener.onSingleTap(ContactHolder.this);
                    }
                    return true;
                }
            };
            GestureDetector gestureDetector = new GestureDetector(inflater.getContext(), listener);
            // The touch listener returns whatever the detector returns, so only the gestures it
            // handles consume the event.
            itemView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        }

        public void setIconDrawable(Drawable drawable) {
            iconView.setIconDrawable(drawable);
        }

        public void setIconBitmap(Bitmap bitmap) {
            iconView.setBitmap(bitmap);
        }

        @Override
        public void onDialogEvent(String event) {
            // Busy-lamp status is refreshed only while the icon is visible and the row is bound to
            // a contact. Header rows have a null contactId and are skipped.
            if (iconView.getVisibility() == View.VISIBLE) {
                ContactId contactId = this.contactId;
                if (contactId != null) {
                    iconView.setStatus(ContactsUtil.getBlf(contactId).state);
                }
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        private void onDestroy() {
            // Removes both registrations made in the constructor, so the holder receives no
            // further events.
            lifecycle.removeObserver(this);
            Application.listeners.unregister(this);
        }

        /**
         * Implemented once by the adapter. Each callback receives the holder, so the adapter can
         * read the position it last bound.
         */
        interface Listener {
            void onSingleTap(ContactHolder holder);
            void onLongPress(ContactHolder holder);
            void onDoubleTao(ContactHolder holder);
        }
    }
}
