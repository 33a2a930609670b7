/*
 * Shows the quick dial entries in a RecyclerView that switches between a grid and a list, with
 * dragging through an ItemTouchHelper, delete with undo, and import of starred address-book
 * contacts. onCreateView registers the fragment with the quick dial storage and the account
 * adapter, and onDestroyView unregisters it. Change callbacks refresh the adapter and the
 * empty-state view. A delete keeps a clone of the item, its old position and a copy of its photo
 * in file storage until the undo snackbar goes away, and a second delete makes the first one
 * final. Importing asks for confirmation, requests READ_CONTACTS if needed, and merges each
 * starred contact not yet imported, saving once if anything was added.
 */
package cz.dorvezo.softphone.quickdial;

import static android.Manifest.permission.READ_CONTACTS;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.blf.BlfHelpers;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.settings.AccountAdapter;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.EditModeBar;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for account changes, storage changes and per-item edit actions from the
 * grid adapter, so all three kinds of events come back to this fragment.
 */
public class QuickDialFragment extends EditModeFragment implements
        AccountAdapter.OnAccountsChanged,
        QuickDialStorage.ChangeCallback,
        QuickDialGridAdapter.EditListener {

    private static final Log LOG = new Log(QuickDialFragment.class);

    private RecyclerView mQuickDialRecycler;
    private QuickDialGridAdapter mAdapter;
    private DragCallback mDragCallback;
    private ItemTouchHelper mTouchHelper;
    private View mAddQdButton;
    private ViewGroup mEmptyView;

    /**
     * Clone of the most recently deleted item while its undo is still possible; null when no
     * delete is pending.
     */
    private QuickDialItem mDeletedItem;
    /**
     * Current layout mode, either EditModeBar.QD_GRID or EditModeBar.QD_LIST; it is also read when
     * the switch-mode menu item is chosen.
     */
    int mDefaultMode;
    /**
     * Index the pending deleted item had before removal; reset to 0 when the pending delete is
     * cleared.
     */
    private int mDeletedItemPosition;
    public static final int MENU_VIEW_SWITCH_MODE = 2;
    public static final int MENU_IMPORT = 3;
    /**
     * Title of the switch-mode menu item, naming the mode the user would switch to;
     * getLayoutManager updates it whenever a layout is built.
     */
    private String mOptionsMenuString;
    private ActivityResultLauncher<String> mPermissionRequestLauncher;

    /**
     * Single backup slot for a deleted item's photo; backup, restore and clear all pass this name
     * with the same 6 and 2 arguments, so they address the same file.
     */
    private final String mBackUpFileName = "QD_BACKUP.png";

    public QuickDialFragment() {
        // Starts with the title for grid mode, which is in effect until getLayoutManager runs for
        // the restored mode.
        mOptionsMenuString = AndroidUtil.getResources().getString(R.string.quick_dial_mode_list);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mDeletedItem is null on a new fragment, so this call matches and deletes any leftover
        // photo backup from an earlier delete.
        clearDeletedItem(null);
        setHasOptionsMenu(true);
        // The Activity Result API requires the launcher to be registered before the fragment is
        // started, so it cannot be created lazily at import time.
        mPermissionRequestLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onPermissionGrantedResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quickdial, container, false);

        mAddQdButton = v.findViewById(R.id.action_button);
        mAddQdButton.setOnClickListener(x -> openAddQuickDial());
        // The add button appears only when quick dial editing is allowed.
        mAddQdButton.setVisibility(QuickDialUtil.showQuickDialEdit() ? View.VISIBLE : View.GONE);

        mEmptyView = v.findViewById(R.id.no_qd_view);
        v.findViewById(R.id.no_qd_textview).setOnClickListener(x -> openAddQuickDial());

        mQuickDialRecycler = v.findViewById(R.id.qd_recycler);
        mQuickDialRecycler.setHasFixedSize(false);

        // Restores the mode saved by setViewMode; getLayoutManager also sets the menu title to
        // match it.
        mDefaultMode = QuickDialUtil.getLastUsedQDMode();
        mQuickDialRecycler.setLayoutManager(getLayoutManager(mDefaultMode));

        final ImageLoader imageLoader = ImageLoader.create(requireContext());
        mAdapter = new QuickDialGridAdapter(this, imageLoader);
        mAdapter.setMode(mDefaultMode);
        mQuickDialRecycler.setAdapter(mAdapter);

        mDragCallback = new DragCallback(mAdapter);
        mTouchHelper = new ItemTouchHelper(mDragCallback);
        mTouchHelper.attachToRecyclerView(mQuickDialRecycler);

        final SoftphoneGuiContext context = SoftphoneGuiContext.instance();
        final QuickDialStorage quickDialStorage = context.getQuickDialStorage();
        // Paired with unregisterCallback in onDestroyView, so storage changes only reach a
        // fragment that has a view.
        quickDialStorage.registerCallback(this);

        AccountAdapter.addOnAccountsChangedListener(this);
        // Needs mEmptyView, so it must run after the layout lookups above.
        updateEmptyViewState();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SoftphoneGuiContext.instance().getQuickDialStorage().unregisterCallback(this);
        AccountAdapter.removeOnAccountsChangedListener(this);
        // Runs after super.onDestroyView but still uses the recycler field, which is only
        // reassigned by the next onCreateView.
        unsubscribe();
    }

    /**
     * Any unknown mode falls into the grid branch. For example, QD_LIST gives a
     * LinearLayoutManager and sets the menu title to the grid string, so the menu offers the other
     * mode.
     */
    private RecyclerView.LayoutManager getLayoutManager(int mode) {
        final RecyclerView.LayoutManager layoutManager;
        switch(mode) {
            default:
            case EditModeBar.QD_GRID:
                mOptionsMenuString =
                        AndroidUtil.getResources().getString(R.string.quick_dial_mode_list);
                layoutManager = new GridLayoutManager(getContext(), getColumnCount(), RecyclerView.VERTICAL, false);
                break;
            case EditModeBar.QD_LIST:
                mOptionsMenuString =
                        AndroidUtil.getResources().getString(R.string.quick_dial_mode_grid);
                layoutManager = new LinearLayoutManager(getContext());
                break;
        }
        return layoutManager;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The switch item is rebuilt each time the menu is created, so invalidateOptionsMenu picks
        // up the title last set by getLayoutManager.
        menu.add(Menu.CATEGORY_SECONDARY, MENU_VIEW_SWITCH_MODE, 0, mOptionsMenuString);
        // Import is offered only when the address book is a configured contact source, the
        // importFavorites setting is on, and editing is allowed.
        if (ContactsUtil.isContactSourceConfigured(ContactSource.ADDRESS_BOOK)
            && SoftphoneGuiContext.instance().importFavorites.get()
            && QuickDialUtil.showQuickDialEdit())
        {
            menu.add(Menu.CATEGORY_SECONDARY, MENU_IMPORT, 0, R.string.import_fav);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void addEditModeOption(@NonNull Menu menu) {
        // Hides the edit mode option when quick dial editing is not allowed.
        if (QuickDialUtil.showQuickDialEdit()) {
            super.addEditModeOption(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case MENU_EDIT_MODE:
                toggleEditMode();
                return true; // EditModeFragment's onOptionsItemSelected would toggle it back
            case MENU_VIEW_SWITCH_MODE:
                setViewMode(mDefaultMode, item);
                break;
            case MENU_IMPORT:
                confirmImporting();
                break;
        }
        // The switch and import items still reach EditModeFragment after being handled; only the
        // edit mode item returns early.
        return super.onOptionsItemSelected(item);
    }

    public void setViewMode(int currentMode, @NonNull MenuItem menuItemMode) {
        // Flips between the grid and the list; any mode other than the grid gives the grid.
        mDefaultMode = currentMode == EditModeBar.QD_GRID ? EditModeBar.QD_LIST : EditModeBar.QD_GRID;
          // Each branch titles the menu item with the mode the user would switch to next and
          // rebuilds the layout through onQDModeChanged. For example, starting from QD_GRID gives
          // QD_LIST and the grid title.
          switch (mDefaultMode) {
            case EditModeBar.QD_LIST:
                mDefaultMode = EditModeBar.QD_LIST;
                menuItemMode.setTitle(
                        AndroidUtil.getResources().getString(R.string.quick_dial_mode_grid)
                );
                onQDModeChanged(mDefaultMode);
                break;
            case EditModeBar.QD_GRID:
                mDefaultMode = EditModeBar.QD_GRID;
                menuItemMode.setTitle(
                        AndroidUtil.getResources().getString(R.string.quick_dial_mode_list)
                );
                onQDModeChanged(mDefaultMode);
                break;
        }
        // Persisted so that the next onCreateView opens in this mode.
        QuickDialUtil.setLastUsedQDMode(mDefaultMode);
    }

    private void tryToImportFavouriteContacts() {
        final Context context = AndroidUtil.getApplicationContext();
        // Without READ_CONTACTS the launcher asks for it, and onPermissionGrantedResult continues
        // the import only if it is granted.
        if (ContextCompat.checkSelfPermission(context, READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            mPermissionRequestLauncher.launch(READ_CONTACTS);
        } else {
            importFavouriteContacts();
        }
    }

    private void onPermissionGrantedResult(boolean granted) {
        if (granted) {
            importFavouriteContacts();
        } else {
            ToastUtil.shortToast(R.string.fav_import_read_contact_denied);
        }
    }

    private void importFavouriteContacts() {
        if (!ContactsUtil.isContactSourceConfigured(ContactSource.ADDRESS_BOOK)) {
            LOG.warning("Address book is not configured");
            return;
        }
        // An empty list means there is nothing to import, which the user is told before any query
        // runs.
        final List<String> starredContacts = ContactsUtil.getStarredContacts();
        if (starredContacts.isEmpty()) {
            ToastUtil.shortToast(R.string.fav_import_no_contacts);
            return;
        }

        final ContactQuery query = new ContactQuery(starredContacts.toArray(new String[0]));

        final ContactIterator iterator = Instance.Contacts.iterateAlphabetically(ContactSource.ADDRESS_BOOK,
                query);
        // Only entries already flagged as imported are compared, so a manually added entry with
        // the same name and number does not block an import.
        final List<QuickDialItem> importedItems = new ArrayList<>();
        for (int i = 0; i < QuickDialUtil.getStorage().getItemCount(); ++i) {
            QuickDialItem item = QuickDialUtil.getStorage().getItem(i);
            if (item.isImported())
                importedItems.add(item);
        }

        boolean hasChanged = false;

        while (iterator.hasNext()) {
            final Contact contact = new Contact(iterator.next());
            final QuickDialItem qdItem = new QuickDialItem(MergeableNodeAttributes.gui());
            // A contact without a phone number is still imported, with an empty uri.
            final String uri = contact.getFirstPhone() == null ? "" : contact.getFirstPhone().uri;
            qdItem.mergeValue("displayName", contact.getDisplayName(), MergeableNodeAttributes.gui());
            qdItem.mergeValue("uri", uri, MergeableNodeAttributes.gui());
            // Flags the entry so that later imports recognize it as a duplicate.
            qdItem.mergeValue("imported", Types.toString(true), MergeableNodeAttributes.gui());
            boolean qdAlreadyExists = false;
            for (int i = 0; i < importedItems.size(); ++i) {
                // A duplicate needs both uri and display name to match; for example, a starred
                // contact whose number changed is added again as a new entry.
                if (importedItems.get(i).getUri().equals(qdItem.getUri())
                    && importedItems.get(i).getDisplayName().equals(qdItem.getDisplayName())
                ) {
                    qdAlreadyExists = true;
                    break;
                }
            }
            if (!qdAlreadyExists) {
                QuickDialUtil.getStorage().mergeItem(qdItem);
                hasChanged = true;
            }
        }
        // Saves and notifies once after the loop rather than per contact; the done toast is shown
        // even when nothing new was added.
        if (hasChanged) {
            QuickDialUtil.getStorage().save();
            QuickDialUtil.getStorage().onStorageChanged();
        }
        ToastUtil.shortToast(R.string.fav_import_done);
    }

    private void confirmImporting() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.import_fav)
                .setMessage(R.string.confirm_dialog_msg)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.ok, (arg0, arg1) -> tryToImportFavouriteContacts())
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();

    }

    private int getColumnCount() {
        // Each column gets about a third more than the icon size plus one pixel. For example, icon
        // size 96 gives (int) 128.68 = 128, and a 1080-pixel screen gives 1080 / 128 = 8 columns.
        int icon_size = QuickDialUtil.getIconSize();
        int paddedSize = (int) (1.33f * icon_size + 1);
        return AndroidUtil.getScreenWidth() / paddedSize;
    }

    @Override
    protected void onQDModeChanged(int mode) {
        super.onQDModeChanged(mode);
        // The adapter's mode is updated before the new layout manager is set, so rebound rows use
        // the new mode.
        if (mAdapter != null)
            mAdapter.setMode(mode);
        // getLayoutManager also updates mOptionsMenuString, which the rebuilt options menu reads.
        mQuickDialRecycler.setLayoutManager(getLayoutManager(mode));
        // Setting the adapter again makes the recycler rebind every row for the new layout.
        mQuickDialRecycler.setAdapter(mAdapter);
        // on switch mode refresh title in action bar
        getActivity().invalidateOptionsMenu();
        updateEmptyViewState();
    }

    private void showDeleteUndo(QuickDialItem item) {
        AndroidUtil.handler.post(() -> {
            Snackbar snackbar = Snackbar.make(
                    getView(),
                    R.string.quickdial_entry_deleted,
                    Snackbar.LENGTH_LONG
            ).setAction(R.string.undo, view -> {
                undoDelete();
            }).addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Dismissal through the undo action returns early because undoDelete has
                    // already restored the item and cleared the pending state.
                    if (event == Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        return;
                    }

                    // Applies only while this item is still the pending delete; if a newer delete
                    // replaced it, deleteQd has already removed this item's BLF entries and
                    // cleared its backup.
                    if ((item == mDeletedItem)) {
                        for (String account : Instance.Registration.getAccounts()) {
                            BlfHelpers.removeBlfUri(item.getUri(), "qd", item.getId(), account);
                        }
                    }

                    // Does nothing if a newer delete has taken over, because clearDeletedItem
                    // ignores items that are not pending.
                    clearDeletedItem(item);
                }
            });
            ViewUtil.applyFontToSnackbar(snackbar);
            snackbar.show();
        });
    }

    private void undoDelete() {
        if (mDeletedItem != null) {
            final QuickDialStorage storage = QuickDialUtil.getStorage();
            // The photo is restored before the merge so the item's portrait data points at a file
            // that exists, or is cleared if no backup is left.
            restoreQdPhoto(mDeletedItem);
            storage.mergeItem(mDeletedItem);
            QuickDialUtil.getStorage().save();
            // The merged item is treated as the last one. For example, an item deleted from index
            // 2 of 5 returns as index 4 of 5 and is moved to 2; if the old index is now out of
            // range, it stays at the end and the whole list is redrawn.
            if (mDeletedItemPosition < 0 || mDeletedItemPosition >= storage.getItemCount()) {
                mAdapter.notifyDataSetChanged();
            } else {
                storage.moveItem(storage.getItemCount() - 1, mDeletedItemPosition);
                mAdapter.notifyItemInserted(mDeletedItemPosition);
            }
            updateEmptyViewState();
            // Drops the pending state and deletes the photo backup, which has been copied back by
            // now.
            clearDeletedItem(mDeletedItem);
        }
    }

    private void clearDeletedItem(QuickDialItem item) {
        // Acts only on the pending item, so stale snackbar callbacks cannot clear a newer delete;
        // null matches when nothing is pending.
        if (item != mDeletedItem) {
            return;
        }
        mDeletedItem = null;
        mDeletedItemPosition = 0;

        FileStorage storage = FileStorageManager.getInstance();
        File file = storage.getFile(mBackUpFileName, 6, 2);
        if (file != null) {
            storage.delete(file);
        }
    }

    //region listeners
    @Override
    public void accountChanged() {
        // Redraws every row whenever accounts change.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStorageChanged() {
        mAdapter.notifyDataSetChanged();
        updateEmptyViewState();
    }

    private void updateEmptyViewState() {
        mEmptyView.setVisibility(QuickDialUtil.getStorage().getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void openEdit(int qdId) {
        Intent intent = new Intent(getActivity(), EditQuickDialActivity.class);
        // The "id" extra tells EditQuickDialActivity which entry to edit.
        intent.putExtra("id", qdId);
        startActivity(intent);
    }

    @Override
    public void deleteQd(final String qdId) {
        int qdRemovePosition = QuickDialUtil.getStorage().getItemIndex(qdId);
        // An id not found in storage gives -1, and nothing is deleted.
        if (qdRemovePosition != -1) {
            // The earlier pending delete, if any, becomes final: its BLF entries are removed and it
            // is dropped together with its photo backup before this one takes its place.
            if (mDeletedItem != null) {
                for (String account : Instance.Registration.getAccounts()) {
                    BlfHelpers.removeBlfUri(mDeletedItem.getUri(), "qd", mDeletedItem.getId(), account);
                }
            }
            // Clears the earlier delete's state and backup, so only one delete can be undone at a
            // time.
            clearDeletedItem(mDeletedItem);
            // The clone is taken before deletion so the snapshot outlives the stored item.
            mDeletedItem = QuickDialUtil.getStorage().getItem(qdRemovePosition).clone();
            mDeletedItemPosition = qdRemovePosition;
            // The photo is copied into the backup slot before the item is deleted.
            backupQdPhoto(mDeletedItem);
            QuickDialUtil.deleteQuickDial(mDeletedItem);
            QuickDialUtil.getStorage().save();
            mAdapter.notifyItemRemoved(mDeletedItemPosition);
            AndroidUtil.handler.post(() -> showDeleteUndo(mDeletedItem));
            updateEmptyViewState();
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        mTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void deleteSelectedItems() {
    }

    /**
     * Backs up deleted qd's photo so that on undo it can be restored
     *
     * @param item quickdial item to be backed up
     */
    public void backupQdPhoto(QuickDialItem item) {
        final Context context = AndroidUtil.getContext();
        FileInputStream fileStream = QuickDialUtil.getPhotoFileInputStream(context, item);
        FileStorage storage = FileStorageManager.getInstance();

        // Removes any earlier backup first, so an item without a photo does not leave a backup
        // from a previous delete behind.
        File file = storage.getFile(mBackUpFileName, 6, 2);
        if (file != null) {
            storage.delete(file);
        }

        if (fileStream != null) {
            storage.save(fileStream,  mBackUpFileName, 6, 2);
            // The stream is closed here after saving, and a failure to close is ignored.
            try {
                fileStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Restores qd's photo on undo
     */
    public void restoreQdPhoto(final QuickDialItem item) {
        FileStorage storage = FileStorageManager.getInstance();
        File file = storage.getFile(mBackUpFileName, 6, 2);

        // An item without a file id had no photo, so the backup is simply discarded.
        if (TextUtils.isEmpty(item.getFileId())) {
            if (file != null) {
                storage.delete(file);
            }
            return;
        }
        // With a file id but no backup, the portrait is cleared so the item does not refer to a
        // missing photo.
        if (file == null) {
            item.mergeValue("portrait", "");
            return;
        }
        try {
            final Uri uri = storage.getUri(file);
            if (uri == null) {
                throw new IOException();
            }

            // Copies the backup back under the item's own name. For example, file id "abc" and
            // extension "png" give "abc.png". The backup itself is removed later by
            // clearDeletedItem.
            storage.save(
                    uri,
                    String.format("%s.%s", item.getFileId(), item.getFileExt()),
                    6,
                    2);
        } catch (IOException e) {
            // A failed restore is only logged; undoDelete still merges the item.
            LOG.debug("Exception while making qd photo backup: " + e);
        }
    }

    public void openAddQuickDial() {
        Intent intent = new Intent(getActivity(), EditQuickDialActivity.class);
        // The "new_item" extra makes EditQuickDialActivity create an entry instead of editing one.
        intent.putExtra("new_item", true);
        startActivity(intent);
    }

    @Override
    protected EditModeAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected RemoteUser getEventForId(int id) {
        // No remote user event is tied to any id on this screen.
        return null;
    }

    @Override
    protected int getEditModeType() {
        return 2;
    }

    @Override
    protected int getSoftInputMode() {
        // The window is panned, not resized, when the soft keyboard opens.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    //endregion


    public int getDefaultMode() {
        return mDefaultMode;
    }

    public void setDefaultMode(int mode) {
        // Changes only the field; it neither rebuilds the layout nor saves the mode.
        mDefaultMode = mode;
    }

    private void unsubscribe() {
        // Covers only the rows attached to the recycler at this moment, and casts each holder as a
        // QuickDialViewHolder before releasing the subscription of its item view.
        for (int i = 0; i < mQuickDialRecycler.getChildCount(); ++i) {
            final View view = mQuickDialRecycler.getChildAt(i);
            final QuickDialGridAdapter.QuickDialViewHolder holder =
                    (QuickDialGridAdapter.QuickDialViewHolder) mQuickDialRecycler
                            .getChildViewHolder(view);
            final QuickDialItemView itemView = holder.getItemView();
            itemView.unsubscribe();
        }
    }
}
