/*
 * Binds MessageItem rows into recycled row views, each with a ViewHolder stored as its tag. A
 * row's second line is chosen in order: typing notice first, then the draft with its prefix, then
 * the last message. Edit-mode selection is a set of row positions that the edit-mode fragment
 * reads through getSelectedEvents and handleCheckStateChanged toggles. Changing the item list does
 * not clear it, so positions then point at whatever rows sit there. Taps on a photo are forwarded
 * as list item clicks, and long presses go to an optional listener.
 */
package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.message.data.MessageItem;

/**
 * The conversation list: one row per stream with its name, last message, time and unread count.
 * In edit mode rows have check boxes; selections are kept by position.
 */
public class MessageAdapter extends BaseAdapter implements EditModeFragment.EditModeAdapter<Integer> {

    private final Activity mActivity;
    private final List<MessageItem> mItems;
    private final LayoutInflater mInflater;
    private final EditModeFragment.OnCheckedChangedListener mCheckedListener;
    private final ImageLoader mImageLoader;
    /**
     * Holds row positions, not item ids. getSelectedEvents returns this live set itself, so the
     * caller sees every later change.
     */
    private final Set<Integer> mSelected = new HashSet<>();
    /**
     * Never null: a null update is replaced by the empty set, so getView can call contains without
     * a check.
     */
    private Set<String> mTyping = Collections.emptySet();
    private boolean mEditMode;
    @Nullable private EditModeFragment.OnPhotoLongClickListener mOnPhotoLongClickListener;

    public MessageAdapter(Activity activity, List<MessageItem> items, LayoutInflater inflater,
                          EditModeFragment.OnCheckedChangedListener checkedListener) {
        mActivity = activity;
        mItems = items;
        mInflater = inflater;
        mCheckedListener = checkedListener;
        // Each adapter creates its own image loader from the activity.
        mImageLoader = ImageLoader.create(activity);
    }

    /** Stream keys where the other side is typing; their rows say so instead of the last message. */
    public void updateTypingStatus(@Nullable Set<String> typingStreamKeys) {
        mTyping = typingStreamKeys == null ? Collections.emptySet() : typingStreamKeys;
        notifyDataSetChanged();
    }

    public void setOnPhotoLongClickListener(@Nullable EditModeFragment.OnPhotoLongClickListener listener) {
        mOnPhotoLongClickListener = listener;
    }

    @Override
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public Set<Integer> getSelectedEvents() {
        return mSelected;
    }

    /** Toggles the selection of the row and tells the fragment. */
    public void handleCheckStateChanged(View row) {
        Object tag = row.getTag();
        // Only rows bound by getView carry a ViewHolder tag; any other view is ignored.
        if (!(tag instanceof ViewHolder))
            return;
        ViewHolder holder = (ViewHolder) tag;
        // The new state is the opposite of the current one, so toggling position 3 twice adds it
        // and then removes it. The check box is set directly, the listener gets the new state, and
        // the list then rebinds.
        boolean checked = !mSelected.contains(holder.position);
        if (checked)
            mSelected.add(holder.position);
        else
            mSelected.remove(holder.position);
        holder.checkBox.setChecked(checked);
        mCheckedListener.onGroupCheckedChanged(checked);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows, so the list never asks for items from it.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public MessageItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays with an item only while the list order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.message_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row keeps its holder. Every view below is reset on each bind, so nothing
            // of the previous item shows through.
            holder = (ViewHolder) convertView.getTag();
        }
        // The position is stored on every bind, because the photo click handler reads it at tap
        // time.
        holder.position = position;
        MessageItem item = getItem(position);
        EventStream stream = item.getEventStream();

        holder.name.setText(MessageUtil.getChatName(stream));
        if (mTyping.contains(item.getStreamKey())) {
            holder.text.setText(R.string.typing);
        } else if (item.isDraft()) {
            holder.text.setText(mActivity.getString(R.string.draft_prefix, MessageUtil.getMessageText(item.getMessageEvent())));
        } else {
            holder.text.setText(MessageUtil.getMessageText(item.getMessageEvent()));
        }
        // A missing timestamp becomes 0, and 0 or less leaves the time empty instead of showing a
        // relative time.
        long time = item.getTimestamp() == null ? 0 : item.getTimestamp().toMilliseconds();
        holder.time.setText(time > 0 ? DateUtils.getRelativeTimeSpanString(time) : "");

        int unread = stream.getUnreadCount();
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // For example, 3 unread shows a visible "3", while 0 hides the badge.
        holder.unread.setText(String.valueOf(unread));

        // The placeholder is set first, so a recycled row never shows the previous stream's photo
        // while the loader works.
        holder.photo.setImageResource(R.drawable.image_placeholder);
        mImageLoader.loadEventStreamDrawables(stream, holder.photo);

        holder.checkBox.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        // The check state comes from the selection set by position, so it stays correct when
        // scrolling recycles rows.
        holder.checkBox.setChecked(mSelected.contains(position));

        final View row = convertView;
        final ViewGroup listView = parent;
        // Both listeners are replaced on every bind. A tap reads holder.position at that moment
        // and reports it as both position and id to the parent list's item-click handling.
        holder.photoContainer.setOnClickListener(v -> {
            if (listView instanceof AdapterView)
                ((AdapterView<?>) listView).performItemClick(v, holder.position, holder.position);
        });
        holder.photoContainer.setOnLongClickListener(v -> {
            // Without a listener the long press is not consumed, so the platform's default
            // handling continues.
            if (mOnPhotoLongClickListener == null)
                return false;
            mOnPhotoLongClickListener.onPhotoLongClick(row);
            return true;
        });
        return convertView;
    }

    static class ViewHolder {
        final View photoContainer;
        final ImageView photo;
        final TextView name;
        final TextView text;
        final TextView time;
        final TextView unread;
        final CheckBox checkBox;
        int position;

        ViewHolder(View row) {
            photoContainer = row.findViewById(R.id.user_photo_cont);
            photo = row.findViewById(R.id.user_photo);
            name = row.findViewById(R.id.contact_name);
            text = row.findViewById(R.id.message_text);
            time = row.findViewById(R.id.message_time);
            unread = row.findViewById(R.id.unread_count);
            checkBox = row.findViewById(R.id.selection_checkbox);
        }
    }
}
