/*
 * Feeds a RecyclerView of quick dial tiles straight from the shared storage returned by
 * QuickDialUtil.getStorage(), so the item count and every lookup read that storage rather than a
 * local copy. Binding a tile sets its name, draws a default avatar and then swaps in the stored
 * photo once it loads, applies the edit-mode look, and subscribes the tile to busy lamp updates
 * when BLF is enabled. Outside edit mode, taps, double taps and long presses dial with different
 * action sets. In edit mode they open the editor or start a drag through the EditListener.
 * Switching edit mode and storage changes both rebind every tile with notifyDataSetChanged.
 */
package cz.dorvezo.softphone.quickdial;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayList;
import java.util.Collection;

public class QuickDialGridAdapter extends RecyclerView.Adapter<QuickDialGridAdapter.QuickDialViewHolder> implements EditModeFragment.EditModeAdapter, QuickDialStorage.ChangeCallback, LifecycleObserver {
    public static final int NUMBER_LINES_OF_NAME = 2;
    /**
     * Layout mode handed to each QuickDialItemView when it is created; it is read only in
     * onCreateViewHolder, so setMode affects only holders created afterwards.
     */
    private int mMode;

    /**
     * Host callbacks for edit actions; openEdit and deleteQd go through null-checked wrappers
     * here, while startDrag is called directly from the long-press handler.
     */
    public interface EditListener {
        void openEdit(int position);
        void deleteQd(String qdItemId);
        void startDrag(RecyclerView.ViewHolder viewHolder);
    }

    ImageLoader mImageLoader;
    private boolean mEditMode = false;
    private final EditListener mEditListener;

    public QuickDialGridAdapter(QuickDialGridAdapter.EditListener listener, ImageLoader imageLoader) {
        this.mEditListener = listener;
        this.mImageLoader = imageLoader;
    }

    @Override
    public QuickDialGridAdapter.QuickDialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view picks its grid or horizontal layout from mMode at construction, and a recycled
        // holder keeps that layout.
        QuickDialItemView itemView = new QuickDialItemView(AndroidUtil.getContext(), mMode);
        return new QuickDialGridAdapter.QuickDialViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(QuickDialViewHolder holder) {
        // Drops the BLF listener registration and clears the account/uri, so a recycled tile stops
        // reacting to dialog events for the item it used to show.
        holder.getItemView().unsubscribe();
    }

    @Override
    public void onBindViewHolder(QuickDialGridAdapter.QuickDialViewHolder holder, int position) {
        QuickDialItem item = getItem(position);
        // Kept on the holder so the delete button sends the id of the item bound at click time.
        holder.mQdItemId = item.getId();
        holder.mName.setText(item.getDisplayName());

        // A tile counts as editable only when the item's priority is not above the GUI attributes'
        // priority; other tiles are dimmed and locked while edit mode is on.
        holder.toggleEditMode(isEditMode(), item.getItemPriority() <= MergeableNodeAttributes.gui().priority);

        setPhoto(item, holder);

        // account stays null when BLF is disabled, so the unsubscribe branch below runs for that
        // case as well as for an item with no account.
        String account = null;
        if (SoftphoneGuiContext.instance().enableBlf.get()) {
            account = item.getBusyLampFieldAccount();
            if(!TextUtils.isEmpty(account))
                holder.getItemView().subscribe(account, item.getUri());
        }
        if (TextUtils.isEmpty(account)) {
            holder.getItemView().unsubscribe();
        }
    }

    /**
     * Draws the default avatar synchronously at the icon size so the tile never shows a stale
     * image. It then tags the photo view with the item, which lets the asynchronous load notice a
     * rebind.
     */
    public void setPhoto(QuickDialItem item, QuickDialGridAdapter.QuickDialViewHolder holder) {
        AvatarDrawable avatar = DrawableUtil.getDefaultAvatarForQuickDial(item);
        int size = QuickDialUtil.getIconSize();
        Bitmap bitmap = AvatarDrawable.drawableToBitmap(avatar, size, size);
        holder.mPhoto.setBitmap(bitmap);
        holder.mPhoto.setTag(item);
        // Loading starts only when the item has a file id; otherwise the default avatar stays.
        if (QuickDialUtil.getPhotoFile(item) != null) {
            loadQDPhoto(item, holder);
        }
    }

    private void loadQDPhoto(QuickDialItem qd, QuickDialGridAdapter.QuickDialViewHolder holder) {
        mImageLoader.loadQuickDialAvatar(qd, false, bitmap -> {
            // The tag is compared by identity with the item this load was started for; if the
            // holder has since been bound to another item, the bitmap is discarded.
            if (holder.mPhoto.getTag() == qd)
                holder.setPhoto(bitmap);
        });
    }

    @Override
    public int getItemCount() {
        // Read from storage on every call, so it changes as soon as the storage does, even before
        // a notify reaches the RecyclerView.
        return QuickDialUtil.getStorage().getItemCount();
    }

    public QuickDialItem getItem(int i) {
        return QuickDialUtil.getStorage().getItem(i);
    }

    /**
     * @return always empty list
     */
    @Override
    public Collection<Integer> getSelectedEvents() {
        // Quick dial tiles have no selection, so a new empty list is returned each time.
        return new ArrayList<>();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    private void performAction(QuickDialGridAdapter.QuickDialViewHolder viewHolder, DialActionSet actionSet) {
        // The item is looked up by the holder's current adapter position when the gesture fires,
        // not by the id stored at bind time.
        QuickDialItem item = QuickDialUtil.getStorage().getItem(viewHolder.getAdapterPosition());
        // A missing or closed item makes the gesture do nothing instead of placing a call.
        if (item == null || item.isClosed())
            return;
        Utils.performCallAction(item.getUri(), actionSet,  "contact_detail", null);
    }

    private void openEdit(int position) {
        if (mEditListener != null) {
            mEditListener.openEdit(position);
        }
    }

    private void deleteQd(String qdItemId) {
        if (mEditListener != null) {
            mEditListener.deleteQd(qdItemId);
        }
    }

    /**
     * called when the qd grid item has moved
     */
    public void onMove(int fromPosition, int toPosition) {
        // Only tells the RecyclerView that a tile moved; storage order is not changed here, and
        // getItem keeps reading whatever the storage holds.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void setEditMode(boolean val) {
        mEditMode = val;
        // Rebinds every tile so toggleEditMode reapplies alpha, clickability and delete-button
        // visibility.
        notifyDataSetChanged();
    }

    @Override
    public void onStorageChanged() {
        // Storage change callback; the whole grid is rebound because the change is not described
        // in more detail.
        notifyDataSetChanged();
    }


    /**
     * viewholder of the qd tile per edit mode
     */
    public class QuickDialViewHolder extends RecyclerView.ViewHolder {
        public ContactCircleView mPhoto;
        public TextView mName;
        public TextView mBlfStatus;
        public View mDeleteQd;
        public String mQdItemId;


        public QuickDialViewHolder(View itemView) {
            super(itemView);

            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mBlfStatus = itemView.findViewById(R.id.blf_status);
            mDeleteQd = itemView.findViewById(R.id.delete_qd);

            // Reads mQdItemId when clicked, so the id matches the holder's current binding.
            mDeleteQd.setOnClickListener((view) -> {
                deleteQd(mQdItemId);
            });

            // One detector on the whole tile splits touches into single tap, double tap and long
            // press; each handler checks mEditMode at gesture time.
            new GestureDetector("QuickDial grid", new GestureDetector.GestureListener() {
                @Override
                public void onClick(View view) {
                    if (mEditMode) { // edit mode (edit dialog)
                        openEdit(getAdapterPosition());
                    } else { // grid mode (dial on tap)
                        performAction(QuickDialViewHolder.this, DialActionSet.dialActionSetForSingleTap());
                    }
                }

                @Override
                public void onDoubleClick(View view) {
                    // Double taps are ignored in edit mode.
                    if (!mEditMode) { //  (dial on double-tap)
                        performAction(QuickDialViewHolder.this, DialActionSet.dialActionSetForDoubleTap());
                    }
                }

                @Override
                public boolean onLongClick(View view) {
                    if (mEditMode)  // edit mode, long press to move
                        mEditListener.startDrag(QuickDialViewHolder.this);
                    else
                        performAction(QuickDialViewHolder.this, DialActionSet.dialActionSetForLongPress());

                    // The long press is consumed in both modes.
                    return true;
                }
            }).setToView(itemView);
        }

        /**
         * In edit mode a non-editable tile is drawn at half alpha, made non-clickable and loses
         * its delete button. Outside edit mode every property is reset, because recycled views may
         * still carry the locked state from an earlier binding.
         */
        private void toggleEditMode(boolean isInEditMode, boolean isEditable) {
            if(isInEditMode) {
                if (!isEditable) {
                    itemView.setAlpha(0.5f);
                } else {
                    itemView.setAlpha(1.0f);
                }
                itemView.setClickable(isEditable);
                itemView.setLongClickable(isEditable);
                mDeleteQd.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            } else {
                itemView.setAlpha(1.0f);
                itemView.setClickable(true);
                itemView.setLongClickable(true);
                mDeleteQd.setVisibility(View.GONE);
            }
        }

        public QuickDialItemView getItemView(){
            // The cast holds because onCreateViewHolder only ever creates QuickDialItemView
            // instances.
            return (QuickDialItemView) itemView;
        }

        public void setPhoto(Bitmap bitmap) { mPhoto.setBitmap(bitmap); }
    }
}
