/*
 * Shows the accounts as a two-section list, enabled then disabled, and mirrors each change in that
 * list into Instance.Registration. mItems holds the enabled header at index 0, then the enabled
 * accounts, then the disabled header at mDisabledSectionStart, then the disabled accounts. An
 * adapter position therefore maps to a registry index by subtracting one header above the disabled
 * header and two below it. Drags, swipes and most popup actions reach the registry through
 * onItemMoved, deleteItem and enableItem/disableItem, which also repair the default account and
 * notify the static OnAccountsChanged listeners. Deletes and section changes show a Snackbar whose
 * Undo reverses them.
 */
package cz.dorvezo.settings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.forms.activity.AccountActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Custom adapter for the List of accounts
 */
public class AccountAdapter extends DraggableAdapter {
	private static final int mEnabledSectionStart = 0;
	/**
	 * Shared by every adapter instance, so a listener stays referenced until
	 * removeOnAccountsChangedListener is called with it.
	 */
	private static List<OnAccountsChanged> mOnAccountsChangedList = new ArrayList<>();
	/**
	 *  Menu item ids
	 */
	private static final int MENU_ID_EDIT = 0;
	private static final int MENU_ID_DISABLE = 1;
	private static final int MENU_ID_ENABLE = 2;
	private static final int MENU_ID_DELETE = 3;
	private static final int MENU_ID_CLONE = 4;
	private static final int MENU_ID_DEFAULT = 5;

	private static final int ACTION_DISABLE = 1;
	private static final int ACTION_ENABLE = 2;
	private DraggableAdapter.ItemClickedListener mItemEditClickedListener;
	private View mActivityView;
	private Activity mActivity;
	/**
	 * State of the most recent delete, read by undoDeleteItem; a second delete before Undo
	 * overwrites it, so only the last delete can be restored.
	 */
	private int mDeletedItemPosition = -1;
	DraggableAdapter.Item mDeletedItem;
	private boolean mDeletedWasDefault;
	private AccountXml mAccountXml;

	public AccountAdapter(Context context, OnDragStartListener dragListener,
			String enabledHeader, String disabledHeader, DraggableAdapter.ItemClickedListener onItemEditClicked, View activityView, Activity activity) {
		super(context, dragListener, enabledHeader, disabledHeader, onItemEditClicked);
		mItemEditClickedListener = onItemEditClicked;
		mActivityView = activityView;
		mActivity = activity;
	}
	
	/**
	 * Matches by reference identity, not equals, and returns -1 for null or for an item no longer
	 * in mItems, which lets the Item-based methods ignore rows that an earlier change removed.
	 */
	private int findItemId(Item item){
		if (item == null) return -1;
		for (int i = 0; i < mItems.size(); i++){
			if (mItems.get(i) == item){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Position-based calls from the superclass go through the Item overloads so that the registry
	 * is updated as well.
	 */
	@Override
	protected void disableItem(int id) {
		disableItem(mItems.get(id));
	}

	@Override
	protected void enableItem(int id) {
		enableItem(mItems.get(id));
	}

	/**
	 * Disables an item. Handles setting default account
	 */
	public void disableItem(Item item){
		int id = findItemId(item);
		if (id == -1) return;
		super.disableItem(id);
		// Edits a clone of the stored account and writes it back through saveAccount.
		AccountXml account = Instance.Registration.getAccount(item.data.getValue()).clone();
		account.setEnabled(false);
		Instance.Registration.saveAccount(account);
		// Checked after super.disableItem, so getEnabledItem reads index 1 of the updated list.
		if (isDefaultAccount(item.data.getValue())) {
			fixDefaultAccounts();
		}
		notifyDataSetChanged();
		onAccountsChanged();
	}

	/**
	 * Handles setting default account
	 */
	private void fixDefaultAccounts() {
		// With no enabled account left, the default is cleared by passing null.
		Item found = getEnabledItem();
		if (found != null) {
			Instance.Registration.setDefaultAccount(found.data.getValue());
		} else {
			Instance.Registration.setDefaultAccount(null);
		}
	}

	/**
	 * Gets the first enabled account, if any
	 */
	private Item getEnabledItem() {
		Item found = null;
		// Index 0 is the enabled header, so index 1 is an account only when the disabled header
		// sits at 2 or later; mDisabledSectionStart 1 means the enabled section is empty and null
		// is returned.
		if ( mDisabledSectionStart > 1) {
			found = mItems.get(1);
		}
		return found;
	}
	/**
	 * Enable an item
	 */
	public void enableItem(Item item){
		int id = findItemId(item);
		if (id == -1) return;
		super.enableItem(id);
		AccountXml account = Instance.Registration.getAccount(item.data.getValue()).clone();
		account.setEnabled(true);
		Instance.Registration.saveAccount(account);
		notifyDataSetChanged();
		onAccountsChanged();
	}

	/**
	 * Deletes an account
	 * @param pos - position of the account in the view
	 */
	public void deleteItem(int pos){

		// Section headers have null data and are not deleted, but the list is still refreshed and
		// listeners notified.
		if (mItems.get(pos).data != null) {
			mDeletedItem = mItems.get(pos);
			// Removing a row above the disabled header moves that header up by one.
			if (pos < mDisabledSectionStart) {
				mDisabledSectionStart--;
			}
			// The account is copied and its default flag read before deleteAccount, so
			// undoDeleteItem can save it back and make it default again.
			mAccountXml = Instance.Registration.getAccount(mItems.get(pos).data.getValue()).clone();
			mDeletedItemPosition = pos;

			mDeletedWasDefault = isDefaultAccount(mDeletedItem.data.getValue());
			Instance.Registration.deleteAccount(mItems.get(pos).data.getValue());
			mItems.remove(pos);
			if (mDeletedWasDefault) {
				fixDefaultAccounts();
			}
		}
		notifyDataSetChanged();
		onAccountsChanged();
	}

	/**
	 * Undoes an account delete action
	 * @param pos - position
	 */
	public void undoDeleteItem(int pos){
		String account = Instance.Registration.saveAccount(mAccountXml);
		if (mDeletedWasDefault) {
			Instance.Registration.setDefaultAccount(account);
		}
		// An out-of-range pos appends the item and leaves the registry order as saveAccount made
		// it; deleting the last row of a 6-row list gives pos 5, which equals the new size.
		if (pos >=0 && pos < mItems.size()) {
			mItems.add(pos, mDeletedItem);
			int index = Instance.Registration.getAccountIndex(account);
			// Converts pos to a registry index, pos-1 above the disabled header and pos-2 below
			// it. With the header at 3, restoring at pos 5 gives 3, and restoring at pos 3 gives 2
			// and shifts the header to 4.
			int newPos = pos - 1;
			if(pos <= mDisabledSectionStart) {
				mDisabledSectionStart++;
			} else {
				newPos--;
			}
			Instance.Registration.moveAccount(index, newPos);
		} else {
			mItems.add(mDeletedItem);
		}
		notifyDataSetChanged();
		onAccountsChanged();
	}

	public void moveToDisabled(Item item, int newDisabledPos) {
		if (item == null) return;
		int pos = findItemId(item);
		if (pos == -1) return;
		moveToDisabled(pos, newDisabledPos);
	}

	/**
	 * Called after each delete, undo, enable and disable; being static, it reaches listeners
	 * registered from any adapter.
	 */
	public static void onAccountsChanged() {
		for (OnAccountsChanged listener : mOnAccountsChangedList) {
			listener.accountChanged();
		}
	}

	public static void addOnAccountsChangedListener(OnAccountsChanged onAccountsChanged) {
		mOnAccountsChangedList.add(onAccountsChanged);
	}
	public static void removeOnAccountsChangedListener(OnAccountsChanged onAccountsChanged) {
		mOnAccountsChangedList.remove(onAccountsChanged);
	}

	/**
	 * newDisabledPos counts from 1 at the disabled header: with the header at 3 and 6 rows, 1
	 * targets index 3 and 2 targets 4. Anything before the header or past the end, including the
	 * -1 the menu passes, targets the last index, 5.
	 */
	public void moveToDisabled(int pos, int newDisabledPos) {
		int newPos = mDisabledSectionStart + newDisabledPos - 1 ;
		if (newPos >= mItems.size() || newPos < mDisabledSectionStart) {
			newPos = mItems.size() - 1;
		}
		onItemMoved(pos, newPos);
		refreshSectionLabels();
	}

	public void moveToEnabled(Item item, int newEnabledPos) {
		if (item == null) return;
		int pos = findItemId(item);
		if (pos == -1) return;
		moveToEnabled(pos, newEnabledPos);
	}

	/**
	 * newEnabledPos is counted from the enabled header: with the disabled header at 3, 2 targets
	 * index 2, while -1, 0 or 5 all target index 3, the disabled header's position.
	 */
	public void moveToEnabled(int pos, int newEnabledPos) {
		int newPos = mEnabledSectionStart + newEnabledPos ;
		if (newPos > mDisabledSectionStart || newPos <= mEnabledSectionStart) {
			newPos = mDisabledSectionStart;
		}
		onItemMoved(pos, newPos);
		refreshSectionLabels();
	}

	@Override
	protected void showPopupMenu(final RecyclerView.ViewHolder holder) {
		final View view = holder.itemView;
		Context context = AndroidUtil.getContext();
		final PopupMenu popupMenu = new PopupMenu(context, view);
		Menu menu = popupMenu.getMenu();

		menu.add(0, MENU_ID_EDIT, 0, AndroidUtil.getResources().getString(R.string.forms_activity_accounts_edit));
		if (AccountUtil.isAddNewAccountAllowed()) {
			menu.add(0, MENU_ID_CLONE, 0, AndroidUtil.getResources().getString(R.string.forms_activity_accounts_clone));
		}
		// Disable is offered above the disabled header and Enable below it; Set default appears
		// only for enabled rows that are not already the default.
		if (holder.getAdapterPosition() < mDisabledSectionStart) {
			menu.add(0, MENU_ID_DISABLE, 0, AndroidUtil.getResources().getString(R.string.forms_activity_accounts_disable));
		} else {
			menu.add(0, MENU_ID_ENABLE, 0, AndroidUtil.getResources().getString(R.string.forms_activity_accounts_enable));
		}
		menu.add(0, MENU_ID_DELETE, 0, AndroidUtil.getResources().getString(R.string.forms_activity_accounts_delete));
		if (holder.getAdapterPosition() < mDisabledSectionStart
				&& !isDefaultAccount(mItems.get(holder.getAdapterPosition()).data.getValue())) {
			menu.add(0, MENU_ID_DEFAULT, 0, AndroidUtil.getResources().getString(R.string.forms_activity_accounts_default));
		}
		// Captured when the menu opens; edit, clone and the section undo use this Item, while
		// delete and default use the holder's position at click time.
		final Item item = (Item)view.getTag();
		popupMenu.setOnMenuItemClickListener(menuItem -> {
			// -1 means the row was unbound while the menu was open, so the click is ignored.
			if (holder.getAdapterPosition() == -1) { return false; }
			if (menuItem.getItemId() == MENU_ID_DELETE) {
				deleteItem(holder.getAdapterPosition());
				popupMenu.dismiss();
				showDeleteUndo(holder);
			}  if (menuItem.getItemId() == MENU_ID_CLONE) {
				cloneAccount(item.data.getValue());
				popupMenu.dismiss();
			} else if (menuItem.getItemId() == MENU_ID_DISABLE) {
				// The position before the move is kept for undo. For Enable it is the offset below
				// the disabled header: header at 3, row 5 gives 2; after enabling, the header sits
				// at 4, so undo's moveToDisabled targets 4+2-1 = 5, the original row.
				int newDisabledPos = holder.getAdapterPosition() - mEnabledSectionStart;
				moveToDisabled(holder.getAdapterPosition(), -1);
				showSectionChangedUndo(item, ACTION_DISABLE, newDisabledPos);
			} else if (menuItem.getItemId() == MENU_ID_ENABLE) {
				int newDisabledPos = holder.getAdapterPosition() - mDisabledSectionStart;
				moveToEnabled(holder.getAdapterPosition(), -1);
				showSectionChangedUndo(item, ACTION_ENABLE, newDisabledPos);
			} else if (menuItem.getItemId() == MENU_ID_EDIT) {
				editAccount(item.data.getValue());
			} else if (menuItem.getItemId() == MENU_ID_DEFAULT) {
				Instance.Registration.setDefaultAccount(mItems.get(holder.getAdapterPosition()).data.getValue());
				notifyDataSetChanged();
			}
			return false;
		});

		ViewUtil.API.applyFontToMenu(menu, true);
		popupMenu.show();
	}

	private void editAccount(String accountId) {
		mActivity.startActivity(AccountActivity.getAccountActivityIntent(mActivity,
				accountId, 1));
	}

	private void cloneAccount(String accountId) {
		mActivity.startActivity(AccountActivity.getAccountActivityIntent(mActivity,
				accountId, 2));
	}

	/**
	 * The caller has already moved the row; the Snackbar settles the change when it closes. Undo
	 * moves the item back, and any other dismissal commits it with enableItem or disableItem.
	 * oldSection carries the action that was done, so ACTION_ENABLE shows the enabled text and its
	 * undo moves the item back to disabled.
	 */
	public void showSectionChangedUndo(final Item item, final int oldSection, final int oldPos) {
		String content = (oldSection == ACTION_ENABLE ?
				AndroidUtil.getResources().getString(R.string.forms_activity_accounts_enabled) :
				AndroidUtil.getResources().getString(R.string.forms_activity_accounts_disabled));
		// The empty click handler only makes the Undo button appear; the work happens in
		// onDismissed on DISMISS_EVENT_ACTION.
		Snackbar snackbar = Snackbar.make(mActivityView, content, Snackbar.LENGTH_LONG)
				.setAction(AndroidUtil.getResources().getString(R.string.undo), view -> {})
				.setCallback(new Snackbar.Callback() {
			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				super.onDismissed(snackbar, event);
				if(event == DISMISS_EVENT_ACTION) {
					if (oldSection == ACTION_ENABLE) {
						moveToDisabled(item, oldPos);
					} else {
						moveToEnabled(item, oldPos);
					}
				} else {
					if (oldSection == ACTION_ENABLE) {
						enableItem(item);
					} else {
						disableItem(item);
					}
				}
			}
		});
		ViewUtil.applyFontToSnackbar(snackbar);
		snackbar.show();
	}

	private void showDeleteUndo(RecyclerView.ViewHolder holder) {
		// Stays until dismissed; only Undo acts, restoring at mDeletedItemPosition from the last
		// delete rather than at this holder's position.
		Snackbar snackbar = Snackbar.make(mActivityView, AndroidUtil.getResources().getString(R.string.forms_activity_accounts_deleted), Snackbar.LENGTH_INDEFINITE)
				.setAction(AndroidUtil.getResources().getString(R.string.undo), view -> {})
				.setCallback(new Snackbar.Callback() {
			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				super.onDismissed(snackbar, event);
				if (event == DISMISS_EVENT_ACTION) {
					undoDeleteItem(mDeletedItemPosition);
				}
			}
		});
		ViewUtil.applyFontToSnackbar(snackbar);
		snackbar.show();
	}

	public static boolean isDefaultAccount(String value) {
		// Objects.equals makes a null id match when no default account is set.
		return Objects.equals(value, Instance.Registration.getDefaultAccountId());
	}

	@Override
	public boolean isItemSwipeEnabled(RecyclerView.ViewHolder viewHolder) {
		return viewHolder instanceof AccountItemViewHolder;
	}

	@Override
	public void onItemSwiped(RecyclerView.ViewHolder viewHolder) {
		// -1 means the holder is no longer bound to a row; a full refresh redraws the swiped view
		// instead of deleting anything.
		if (viewHolder.getAdapterPosition() == -1) {
			notifyDataSetChanged();
			return;
		}
		deleteItem(viewHolder.getAdapterPosition());
		showDeleteUndo(viewHolder);
	}

	@Override
	public boolean onItemMoved(int pos, int newPos) {
		// The disabled header's index is saved before the superclass reorders mItems, because that
		// call may shift it.
		int oldSectionId = mDisabledSectionStart;
		boolean result = super.onItemMoved(pos, newPos);
		if (result) {
			boolean oldAccPosWasDisabled = pos > oldSectionId;
			boolean newAccPosWasDisabled = newPos > oldSectionId;
			// When the item and the disabled header have only traded places, the header now at pos
			// and the target its old index, the account changed section but not order, so the
			// registry is left alone.
			if (pos == mDisabledSectionStart && newPos == oldSectionId) {
				return true;
			}
			// With the header at 3, moving pos 5 to pos 1 moves registry index 3 to 0, and moving
			// pos 1 to pos 5 moves index 0 to 3.
			int accountIndexpos = pos - 1;
			int newAccountPos = newPos - 1;

			if (oldAccPosWasDisabled) {
				accountIndexpos--;
			}

			if (newAccPosWasDisabled) {
				newAccountPos--;
			}


			// A target one past the last account is clamped to the last registry index.
			if (newAccountPos == Instance.Registration.getAccountCount()) {
				newAccountPos = newAccountPos - 1;
			}
			Instance.Registration.moveAccount(
					accountIndexpos,
					newAccountPos);
		}
		return result;
	}

	public class AccountItemViewHolder extends DraggableViewHolder {
		ImageView mAccountIcm;
		public AccountItemViewHolder(View view) {
			super(view);
			view.findViewById(R.id.account_type_cont).setOnClickListener(getPrimaryActionClickListener());
			view.findViewById(R.id.edit_account_view).setOnClickListener(getSecondaryActionClickListener());
			// Both tappable areas share this listener, which opens the popup menu; returning true
			// consumes the long press.
			View.OnLongClickListener longClickListener = view1 -> {
				showPopupMenu(AccountItemViewHolder.this);
				return true;
			};
			view.findViewById(R.id.account_type_cont).setOnLongClickListener(longClickListener);
			view.findViewById(R.id.edit_account_view).setOnLongClickListener(longClickListener);
			mAccountIcm = view.findViewById(R.id.account_icm);
		}
	}

	@Override
	public @NonNull BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// view type 2 is an account row, anything else a section label
		if (viewType == SECTION_ITEM) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.accounts_row, parent, false);
			return new AccountItemViewHolder(view);
		} else {
			View sectionView = LayoutInflater.from(getContext()).inflate(R.layout.accounts_section, parent, false);
			return new SectionHolder(sectionView);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		if (getItemViewType(position) == SECTION_ITEM) {
			// Locked rows skip the default marker and incoming-calls icon.
			if (!mItems.get(position).data.isLocked()) {
				AccountItemViewHolder itemHolder = (AccountItemViewHolder)holder;
				String accountId = mItems.get(position).data.getValue();
				itemHolder.mLeftImgView.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the marker's space, so rows without it line up with the default
				// row.
				if(isDefaultAccount(accountId)) {
					itemHolder.mLeftImgView.setVisibility(View.VISIBLE);
				} else {
					itemHolder.mLeftImgView.setVisibility(View.INVISIBLE);
				}

				// A mode string other than these three leaves the icon as it was.
				switch (AccountUtil.getEffectiveIncomingCallsMode(accountId)) {
					case "push":
						itemHolder.mAccountIcm.setVisibility(View.VISIBLE);
						itemHolder.mAccountIcm.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ico_incoming_push));
						break;
					case "keepAwake":
						itemHolder.mAccountIcm.setVisibility(View.VISIBLE);
						itemHolder.mAccountIcm.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_incoming_calls));
						break;
					case "off":
						itemHolder.mAccountIcm.setVisibility(View.GONE);
				}
			}
		}
	}

	public interface OnAccountsChanged {
		public void accountChanged();
	}
}
