package cz.dorvezo.softphone.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.Collection;

/**
 * A home tab with an edit mode: rows can be selected and then deleted (or marked read).
 * The options menu holds the edit toggle (item id {@link #MENU_EDIT_MODE}) and, in edit mode,
 * the actions on the selection.
 */
public abstract class EditModeFragment extends HomeFragment {
	private static final Log LOG = new Log(EditModeFragment.class);

	/** Menu item id of the edit-mode toggle; subclasses test for it in onOptionsItemSelected. */
	public static final int MENU_EDIT_MODE = 1;
	protected static final int MENU_DELETE_SELECTED = 101;
	protected static final int MENU_MARK_READ_SELECTED = 102;
	protected static final int MENU_ADD_CONTACT = 103;

	private boolean mEditMode;

	/** The list adapter of a tab with edit mode. */
	public interface EditModeAdapter<T> {
		void setEditMode(boolean editMode);

		Collection<T> getSelectedEvents();
	}

	/** The screen hosting the tabs; told when edit mode starts or ends. */
	public interface EditModeActivity {
		void onEditModeChange(boolean isInEditMode);
	}

	/** Told when a row's check box changes; any checked row enters edit mode. */
	public interface OnCheckedChangedListener {
		void onGroupCheckedChanged(boolean checked);
	}

	/** Long press on a row's photo. */
	public interface OnPhotoLongClickListener {
		void onPhotoLongClick(View view);
	}

	private final OnCheckedChangedListener mOnCheckedChangedListener = checked -> {
		if (checked && !mEditMode) {
			setEditMode(true);
		}
		else if (!checked && mEditMode && getAdapter() != null && getAdapter().getSelectedEvents().isEmpty()) {
			setEditMode(false);
		}
		else {
			invalidateMenu();
		}
	};

	protected abstract EditModeAdapter getAdapter();

	/** The remote user of the row with this id, or null. */
	protected abstract RemoteUser getEventForId(int id);

	/** Which list this is: 2 quick dial, 3 history, 4 messages. */
	protected abstract int getEditModeType();

	protected abstract void deleteSelectedItems();

	/** Marks the selected rows read; only lists that have unread rows override this. */
	protected void markReadSelectedItems() {
	}

	/** Whether the selection offers "mark read"; lists with unread rows override this. */
	protected boolean shouldShowMarkReadIcon() {
		return false;
	}

	/** Whether the selected row at this position offers "add contact". */
	protected boolean shouldShowAddContactIconForEvent(Integer pos) {
		return false;
	}

	/** Updates the menu to the current selection. */
	protected void showHideIcons() {
		invalidateMenu();
	}

	/** Called when the quick dial view mode (grid or list) changes. */
	protected void onQDModeChanged(int mode) {
		invalidateMenu();
	}

	public OnCheckedChangedListener getOnCheckedChangedListener() {
		return mOnCheckedChangedListener;
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	public void toggleEditMode() {
		setEditMode(!mEditMode);
	}

	public void exitEditMode() {
		setEditMode(false);
	}

	private void setEditMode(boolean editMode) {
		mEditMode = editMode;
		final EditModeAdapter adapter = getAdapter();
		if (adapter != null) {
			if (!editMode) {
				adapter.getSelectedEvents().clear();
			}
			adapter.setEditMode(editMode);
		}
		final FragmentActivity activity = getActivity();
		if (activity instanceof EditModeActivity) {
			((EditModeActivity) activity).onEditModeChange(editMode);
		}
		invalidateMenu();
	}

	/** Opens the system "new contact" screen with the number of the selected row. */
	private void addContactForSelection() {
		final EditModeAdapter adapter = getAdapter();
		if (adapter == null || adapter.getSelectedEvents().size() != 1) {
			return;
		}
		final Object pos = adapter.getSelectedEvents().iterator().next();
		final RemoteUser user = pos instanceof Integer ? getEventForId((Integer) pos) : null;
		if (user == null) {
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
				.putExtra(ContactsContract.Intents.Insert.PHONE, numberOf(user.getTransportUri()))
				.putExtra(ContactsContract.Intents.Insert.NAME, user.getDisplayName());
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LOG.warning("No contacts app: %s", e);
		}
	}

	/** The user part of a SIP or tel URI ("sip:123@host" gives "123"). */
	private static String numberOf(String uri) {
		if (uri == null) {
			return "";
		}
		final int colon = uri.indexOf(':');
		final int at = uri.indexOf('@');
		return uri.substring(colon + 1, at > colon ? at : uri.length());
	}

	private void invalidateMenu() {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
	}

	/** Adds the edit toggle; subclasses may skip it when editing is not allowed. */
	protected void addEditModeOption(@NonNull Menu menu) {
		menu.add(Menu.CATEGORY_SECONDARY, MENU_EDIT_MODE, 0, mEditMode ? R.string.done : R.string.edit);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		addEditModeOption(menu);
		if (mEditMode) {
			menu.add(Menu.CATEGORY_SECONDARY, MENU_DELETE_SELECTED, 0, R.string.delete);
			if (shouldShowMarkReadIcon()) {
				menu.add(Menu.CATEGORY_SECONDARY, MENU_MARK_READ_SELECTED, 0, R.string.mark_read);
			}
			final EditModeAdapter adapter = getAdapter();
			if (adapter != null && adapter.getSelectedEvents().size() == 1) {
				final Object pos = adapter.getSelectedEvents().iterator().next();
				if (pos instanceof Integer && shouldShowAddContactIconForEvent((Integer) pos)) {
					menu.add(Menu.CATEGORY_SECONDARY, MENU_ADD_CONTACT, 0, R.string.contact_add);
				}
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case MENU_EDIT_MODE:
				toggleEditMode();
				return true;
			case MENU_DELETE_SELECTED:
				LOG.debug("Deleting selected items of edit mode type %d", getEditModeType());
				deleteSelectedItems();
				exitEditMode();
				return true;
			case MENU_MARK_READ_SELECTED:
				markReadSelectedItems();
				return true;
			case MENU_ADD_CONTACT:
				addContactForSelection();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDeselected() {
		// Leaving the tab ends edit mode, so the pager can swipe again.
		if (mEditMode) {
			setEditMode(false);
		}
		super.onDeselected();
	}

	@Override
	public boolean onBackPressed() {
		if (mEditMode) {
			setEditMode(false);
			return true;
		}
		return super.onBackPressed();
	}
}
