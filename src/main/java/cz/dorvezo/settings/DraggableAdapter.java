/*
 * Backs an editable list in which item rows are split into an enabled and a disabled section by
 * two header entries kept in one flat list: index 0 is the enabled header, mDisabledSectionStart
 * indexes the disabled header, and item rows sit between and after them. Items are loaded with
 * addEnabledItems and addDisabledItems, bound in onBindViewHolder, and reordered through
 * onItemMoved, which keeps mDisabledSectionStart in step as rows pass the disabled header. Drag
 * state passes from the view holder's gesture callbacks through the shared mDragging flag, and a
 * drag that ends in the other section calls enableItem or disableItem.
 */
package cz.dorvezo.settings;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.gui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView Adapter used for editing ordering of available
 * {@link ItemData} as well as enabling and disabling individual {@link ItemData}
 * <p>
 * Distinguishes between 3 types of entries:
 * <p>&nbsp;&nbsp;&nbsp;&nbsp;{@link #SECTION_ENABLED} representing a section that aggregates all enabled items</p>
 * <p>&nbsp;&nbsp;&nbsp;&nbsp;{@link #SECTION_DISABLED} representing a section that aggregates all disabled items</p>
 * <p>&nbsp;&nbsp;&nbsp;&nbsp;{@link #SECTION_ITEM} representing a particular {@link ItemData}</p>
 * <p>
 * Entries in this Adapter can be:
 * <p>&nbsp;&nbsp;&nbsp;&nbsp;Dragged between 2 views either to change an existing position within the same section,
 * or (through the {@link ItemGestureAdapterListener}/{@link ViewHolderGestureListener} to switch sections and effectively change
 * an entry's enabled state</p>
 * <p>&nbsp;&nbsp;&nbsp;&nbsp;Tapped to toggle an {@link ItemData} selection state</p>
 */
public abstract class DraggableAdapter extends RecyclerView.Adapter<DraggableAdapter.BaseViewHolder>
        implements ItemGestureAdapterListener {

    /**
     * These are also the view type values getItemViewType returns, read straight from each Item's
     * type.
     */
    public static final int SECTION_ENABLED = 0;
    public static final int SECTION_DISABLED = 1;
    public static final int SECTION_ITEM = 2;

    /**
     * Kept in the order enabled header, enabled items, disabled header, disabled items.
     */
    protected ArrayList<Item> mItems;
    /**
     * An enabled row can start a drag only while the enabled count exceeds this value; it is 0
     * until setMinEnabledCount is called.
     */
    private int mMinEnabledCount;
    /**
     * Index of the disabled header in mItems; the enabled item count is this value minus 1.
     */
    protected int mDisabledSectionStart;
    protected OnDragStartListener mDragStartListener;
    /**
     * When true, header rows skip the empty-label sizing in onBindViewHolder.
     */
    private boolean mHideEmpty = false;
    /**
     * Shared with DraggableViewHolder: set when a drag starts and cleared when it stops; while
     * set, header empty labels are bound invisible.
     */
    private boolean mDragging = false;
    private Context mContext;
    private String mTitleEnable;
    private String mTitleDisable;

    private View.OnClickListener mPrimaryActionClickListener;
    private View.OnClickListener mSecondaryActionClickListener;

    /**
     * Constructs new {@link DraggableAdapter} instance
     */
    public DraggableAdapter(Context context, final OnDragStartListener dragStartListener, String titleEnable, String titleDisable) {
        this(context, dragStartListener, titleEnable, titleDisable, null);
    }

    /**
     * Constructs new {@link DraggableAdapter} with the specified click listener to be notified of {@link ItemData}'s primary action
     * clicks
     */
    public DraggableAdapter(Context context, final OnDragStartListener dragStartListener, String titleEnable, String titleDisable,
            ItemClickedListener itemClickedListener) {
        mContext = context;
        mDragStartListener = dragStartListener;
        mTitleEnable = titleEnable;
        mTitleDisable = titleDisable;
        // The titles must be assigned before this call, since clearItems builds the two header
        // entries from them.
        clearItems();

        mPrimaryActionClickListener = view -> {
            // The action view's grandparent is the row's root view, whose tag onBindViewHolder
            // sets to the bound Item; the item's value is reported, and a null itemClickedListener
            // makes the click do nothing.
            final Item item = (Item) ((View) view.getParent().getParent()).getTag();
            if (itemClickedListener != null) itemClickedListener.onItemPrimaryActionClicked(item.data.getValue());
        };

        mSecondaryActionClickListener = view -> {
            // Same lookup as the primary listener, reporting to the secondary callback.
            final Item item = (Item) ((View) view.getParent().getParent()).getTag();
            if (itemClickedListener != null) itemClickedListener.onItemSecondaryActionClicked(item.data.getValue());
        };
    }

    /**
     * Reset the content of the Adapter
     */
    public void clearItems() {
        mItems = new ArrayList<>();
        mItems.add(new Item(SECTION_ENABLED, mTitleEnable));
        mItems.add(new Item(SECTION_DISABLED, mTitleDisable));
        // Only the enabled header comes before the disabled header, so there are no enabled items
        // yet.
        mDisabledSectionStart = 1;
    }

    /**
     * Enlarges the EnabledSection with the specified list of {@link ItemData}s
     */
    public void addEnabledItems(List<ItemData<String>> items) {
        // Rebuilds the list so the new rows go directly before the disabled header, in their given
        // order. Example: with [enabled header, a, disabled header, x] and start 2, adding [b, c]
        // gives [enabled header, a, b, c, disabled header, x] and start 4. No change notification
        // is sent, so the caller must notify the RecyclerView.
        ArrayList<Item> newItems = new ArrayList<>(mItems.size() + items.size());
        for (int i = 0; i < mDisabledSectionStart; i++)
            newItems.add(mItems.get(i));

        for (ItemData<String> item : items)
            newItems.add(new Item(SECTION_ITEM, item));

        for (int i = mDisabledSectionStart; i < mItems.size(); i++)
            newItems.add(mItems.get(i));

        mDisabledSectionStart += items.size();
        mItems = newItems;
    }

    /**
     * Extends the DisabledSection with the specified list of {@link ItemData}s
     */
    public void addDisabledItems(List<ItemData<String>> items) {
        // The disabled section runs to the end of the list, so appending places the rows there and
        // mDisabledSectionStart stays valid; no notification is sent.
        for (ItemData<String> item : items)
            mItems.add(new Item(SECTION_ITEM, item));
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        holder.textView.setText(mItems.get(position).title);
        // The tag lets the click and touch listeners recover the Item from the row view.
        holder.itemView.setTag(mItems.get(position));

        int viewType = getItemViewType(position);
        if (viewType == SECTION_ITEM) {
            // Locked items are disabled and shown with a lock icon, no drag handle and the
            // disabled text colour.
            holder.itemView.setEnabled(!mItems.get(position).data.isLocked());

            final DraggableViewHolder draggableViewHolder = (DraggableViewHolder) holder;
            fixItemDescription(holder, position);
            if (mItems.get(position).data.isLocked()) {
                draggableViewHolder.mLeftImgView.setImageDrawable(AndroidUtil.getDrawable(R.drawable.locked));
                draggableViewHolder.mLeftImgView.setVisibility(View.VISIBLE);
                draggableViewHolder.handleView.setVisibility(View.GONE);
                holder.textView.setTextColor(AndroidUtil.getColor(R.color.disabled_text_color));
            } else {
                draggableViewHolder.mLeftImgView.setVisibility(View.INVISIBLE);
                draggableViewHolder.handleView.setVisibility(View.VISIBLE);
                holder.textView.setTextColor(AndroidUtil.getColor(R.color.menu_txt_color));
            }

            // The position is looked up when the touch happens rather than at bind time, because
            // rows move during drags without being rebound.
            draggableViewHolder.handleView.setOnTouchListener((view1, motionEvent) -> {
                boolean draggable;
                Item item = (Item) ((View) view1.getParent().getParent()).getTag();
                final int pos = getItemPosition(item);
                // An enabled row may start a drag only while the enabled count,
                // mDisabledSectionStart - 1, exceeds the minimum: with a minimum of 2, three
                // enabled rows allow dragging and two do not. Disabled rows can be dragged unless
                // locked.
                if (pos < mDisabledSectionStart) {
                    draggable = mDisabledSectionStart - 1 > mMinEnabledCount;
                } else {
                    draggable = !mItems.get(pos).data.isLocked();
                }

                // A drag starts on finger down on the handle; returning false leaves the touch
                // event unconsumed.
                if ((MotionEventCompat.getActionMasked(motionEvent)) == MotionEvent.ACTION_DOWN && draggable) {
                    mDragStartListener.onDragStarted(holder);
                }

                return false;
            });
        } else if (!mHideEmpty) {
            // A header's empty label collapses to zero height when its section has rows: the
            // enabled header when mDisabledSectionStart > 1, the disabled header when at least one
            // row follows it. Example: in [enabled header, disabled header, x], the enabled label
            // is shown and the disabled one collapsed.
            final boolean hidden = (position == 0 && mDisabledSectionStart > 1) || (position == mDisabledSectionStart
                    && mDisabledSectionStart < mItems.size() - 1);
            ViewGroup.LayoutParams layoutParams = holder.itemView.findViewById(R.id.empty_label).getLayoutParams();
            if (hidden) {
                layoutParams.height = 0;
            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // INVISIBLE rather than GONE keeps the label's space, so the header keeps its height
            // while a drag runs.
            if (mDragging) {
                holder.itemView.findViewById(R.id.empty_label).setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.findViewById(R.id.empty_label).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the description only when the item allows it and the text is non-empty.
     */
    private void fixItemDescription(BaseViewHolder holder, int position) {
        String itemDescription = mItems.get(position).data.getDescription();
        if (!mItems.get(position).data.isShowDescription() || TextUtils.isEmpty(itemDescription)) {
            holder.descriptionView.setVisibility(View.GONE);
            // Without a description the bottom padding is set equal to the top padding; with one,
            // the title's bottom padding drops to 0 so the description sits right below it.
            holder.textView.setPadding(holder.textView.getPaddingLeft(), holder.textView.getPaddingTop(), holder.textView.getPaddingRight(), holder.textView.getPaddingTop());
        } else {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(itemDescription);
            holder.textView.setPadding(holder.textView.getPaddingLeft(), holder.textView.getCompoundPaddingTop(), holder.textView.getPaddingRight(), 0);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // Moves the row one step at a time by adjacent swaps, so each entry between the two
        // positions shifts by one. After each swap, index i holds the entry just passed; if that
        // is the disabled header, it now sits at i and mDisabledSectionStart follows it. Example:
        // in [enabled header, a, b, disabled header, c] with start 3, moving a from 1 to 3 gives
        // [enabled header, b, disabled header, a, c] with start 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mItems, i, i + 1);
                if (mItems.get(i).type == DraggableAdapter.SECTION_DISABLED)
                    mDisabledSectionStart = i;
            }
        } else {
            // Backward moves push passed entries up by one: moving c from 4 to 2 in the same list
            // gives [enabled header, a, c, b, disabled header] with start 4.
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mItems, i, i - 1);
                if (mItems.get(i).type == DraggableAdapter.SECTION_DISABLED)
                    mDisabledSectionStart = i;
            }
        }
        notifyMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Subclasses can override this to change how a move is reported to the RecyclerView.
     */
    protected void notifyMoved(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemViewType(int position) {
        // Headers report their section constant and item rows SECTION_ITEM, so holders can be
        // created per type.
        return mItems.get(position).type;
    }

    @Override
    public boolean isItemSwipeEnabled(RecyclerView.ViewHolder holder) {
        // Swiping is off in this class, so onItemSwiped has nothing to do.
        return false;
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder holder) {
    }

    /**
     * Header view holder used for labeling the start positions of root views for different {@link ItemData} sections
     */
    public class SectionHolder extends BaseViewHolder {

        public SectionHolder(View v) {
            super(v);
        }
    }

    protected void showPopupMenu(RecyclerView.ViewHolder holder) {
    }

    /**
     * Called when an item has been dragged into the {@link #SECTION_ENABLED} section
     *
     * @param index index of the item being enabled
     */
    protected void enableItem(int index) {
        // Only the two headers and this row are rebound; mDisabledSectionStart already reflects
        // the move by the time this runs.
        refreshSectionLabels();
        notifyItemChanged(index);
    }

    /**
     * Counter-part to {@link #enableItem(int)}
     * Disabling an item is then understood as a change of its section to {@link #SECTION_DISABLED}
     *
     * @param index index of the item being disabled
     */
    protected void disableItem(int index) {
        refreshSectionLabels();
        notifyItemChanged(index);
    }

    /**
     * Revalidates labels in {@link SectionHolder}s for {@link #SECTION_ENABLED} and {@link #SECTION_DISABLED}
     */
    protected void refreshSectionLabels() {
        // Rebinding both headers recomputes their empty-label height and visibility from
        // mDisabledSectionStart and mDragging.
        notifyItemChanged(0);
        notifyItemChanged(mDisabledSectionStart);
    }

    public View.OnClickListener getPrimaryActionClickListener() {
        return mPrimaryActionClickListener;
    }

    public View.OnClickListener getSecondaryActionClickListener() {
        return mSecondaryActionClickListener;
    }

    public Context getContext() {
        return mContext;
    }

    public void setMinEnabledCount(int minEnabledCount) {
        mMinEnabledCount = minEnabledCount;
    }

    public void setHideEmpty(boolean hideEmpty) {
        mHideEmpty = hideEmpty;
    }

    /**
     * Compares by identity, not equals, and returns 0 when the item is not in the list.
     */
    private int getItemPosition(Item item) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) == item) return i;
        }
        return 0;
    }

    /*
        Helper classes
        _________________________________________________________________________________________
     */

    /**
     * Instances of this listener are used to notify of  user's taps on {@link ItemData}s primary/secondary
     * action
     */
    public interface ItemClickedListener {
        /**
         * Receives the value of the ItemData whose action was tapped.
         */
        void onItemPrimaryActionClicked(String itemID);

        void onItemSecondaryActionClicked(String itemID);
    }

    /**
     * Wraps around a {@link ItemData} or a Section header
     */
    public static class Item {
        /**
         * Null for header entries and set for item rows.
         */
        public ItemData<String> data;
        String title;
        int type;

        public Item(int section, String title) {
            type = section;
            this.title = title;
            data = null;
        }

        public Item(int type, ItemData<String> itemData) {
            this.type = type;
            this.title = itemData.getTitle();
            this.data = itemData;
        }
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {

        public final TextView textView;
        public TextView descriptionView;

        public BaseViewHolder(View v) {
            super(v);
            // findViewById returns null on layouts that lack these ids.
            textView = (TextView) v.findViewById(R.id.title);
            descriptionView = (TextView) v.findViewById(R.id.description);
        }
    }

    public class DraggableViewHolder extends BaseViewHolder implements ViewHolderGestureListener {

        final FrameLayout handleView;
        ImageView mLeftImgView;

        private boolean mSection;

        public DraggableViewHolder(View v) {
            super(v);

            handleView = (FrameLayout) v.findViewById(R.id.handle);
            mLeftImgView = (ImageView) v.findViewById(R.id.left_image);

            // Each tap toggles the selected state of the tapped view.
            View.OnClickListener clickListener = v1 -> v1.setSelected(!v1.isSelected());

            v.findViewById(R.id.account_type_cont).setOnClickListener(clickListener);
            v.findViewById(R.id.edit_account_view).setOnClickListener(clickListener);
        }

        public void adjustViewForGesture() {
            // Gives the row an opaque background and shows its backdrop while it is dragged or
            // swiped.
            itemView.findViewById(R.id.control_container).setBackgroundColor(
                    AndroidUtil.getColor(R.color.settings_background_color));
            itemView.findViewById(R.id.swipe_bg).setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemDragStarted() {
            adjustViewForGesture();
            // Records whether the drag began in the enabled section, to compare with where it
            // ends.
            mSection = getAdapterPosition() < mDisabledSectionStart;
            mDragging = true;
            // Headers are rebound so their empty labels turn invisible during the drag.
            refreshSectionLabels();
        }

        @Override
        public void onItemSwipeStarted() {
            adjustViewForGesture();
        }

        @Override
        public void onItemGestureStopped() {
            itemView.findViewById(R.id.control_container).setBackgroundColor(Color.TRANSPARENT);
            itemView.findViewById(R.id.swipe_bg).setVisibility(View.INVISIBLE);
            // Swipes end here, since only onItemDragStarted sets mDragging.
            if (!mDragging) {
                return;
            }
            mDragging = false;

            final int position = getAdapterPosition();
            // NO_POSITION is -1, returned when the holder has no adapter position; the section
            // change is then dropped.
            if (position <= RecyclerView.NO_POSITION) return;
            final boolean finalSection = position < mDisabledSectionStart;

            // Apply the section change after a short delay, once the drop has been handled
            AndroidUtil.handler.postDelayed(() -> {
                // Runs 100 ms later with the position and final section captured at drop time; a
                // section change calls enableItem or disableItem, otherwise only the headers are
                // rebound so their empty labels show again.
                if (mSection != finalSection) {
                    if (finalSection) {
                        enableItem(position);
                    } else {
                        disableItem(position);
                    }
                } else {
                    refreshSectionLabels();
                }
            }, 100);
        }
    }
}
