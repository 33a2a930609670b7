/*
 * Lets the caller pick participants from contacts: onCreate reads the config from the intent,
 * builds the filters and a ContactLoader, and hands both to the MVX view, whose callbacks come
 * back to this activity. In single-select mode the first contact picked (or the phone chosen in
 * the dialog) is returned at once. In multiselect mode clicks toggle entries in mParticipantsList
 * up to the configured maximum, and Done returns the list. The address book source needs the
 * contacts permission; a snackbar asks for it and then runs Instance.Contacts.ensureValidState.
 */
package cz.dorvezo.softphone.contact;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.contact.mvxview.ContactPickerViewMvx;
import cz.dorvezo.softphone.contact.mvxview.ContactPickerViewMvxImpl;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Lets the user pick one or more participants from contacts.
 * The configuration is read from the {@link #EXTRA_CONFIG} entry of the {@link #EXTRA_PICKER_DATA} bundle;
 * the picked participants are returned in the {@link #EXTRA_PARTICIPANTS_LIST} entry of the
 * {@link #EXTRA_PICKER_DATA} bundle. In multiselect mode the selection is not kept when the activity is recreated.
 */
public class ContactPickerActivity extends SoftphoneActivity
	implements Listeners.OnContactsChanged, ContactPickerViewMvx.Listener
{
	public static final String EXTRA_CONFIG = "extra_config";
	public static final String EXTRA_PICKER_DATA = "picker_data";
	public static final String EXTRA_PARTICIPANTS_LIST = "extra_participant_list";
	private ContactPickerViewMvx mContactPickerViewMvx;
	/**
	 * Only written on the single-select path just before the result is reported, so it stays -1 in
	 * multiselect mode.
	 */
	private int mSelectedPhonePosition = -1;	// index of phone number selected by user

	/**
	 * Defaults stay in use when the intent carries no picker bundle or the bundle has no config.
	 */
	private ContactPicker.ContactPickerConfig mConfig = new ContactPicker.ContactPickerConfig();
	/**
	 * Newest picks sit first because they are inserted at index 0.
	 */
	private final ArrayList<Participant> mParticipantsList = new ArrayList<>();

	/**
	 * Built once and reused while visible; hidePermissionSnack sets it back to null, so the next
	 * showPermissionSnack builds a fresh one.
	 */
	private @Nullable Snackbar mDeniedSnack;
	private final Permission contactsPermission = Permission.fromStrings(
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.WRITE_CONTACTS
	);

	private ContactLoader mContactLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Intent callingIntent = getIntent();
		final Bundle pickerData = callingIntent.getBundleExtra(EXTRA_PICKER_DATA);
		final ContactPicker.ContactPickerConfig contactPickerConfig = (pickerData != null) ? pickerData.getParcelable(EXTRA_CONFIG) : null;
		if (contactPickerConfig != null)
			mConfig = contactPickerConfig;

		final ContactPickerFilters contactPickerFilters = new ContactPickerFilters(mConfig.getContactSources());
		final ContactFilter currentFilter = contactPickerFilters.getCurrent();
		// With no usable filter for the configured sources the activity closes without calling
		// setResult, so the caller sees a cancelled result.
		if (currentFilter == null) {
			finish();
			return;
		}

		// The view and this activity share this loader: the view reads its contacts and this
		// activity changes its filter, search and reloads.
		mContactLoader = new ContactLoader(true, currentFilter, mConfig.getContentFilters().toArray(new ContactLoader.ContentFilter[0]));

		final ImageLoader imageLoader = ImageLoader.create(this);
		mContactPickerViewMvx = new ContactPickerViewMvxImpl(getLayoutInflater(), getLifecycle(), imageLoader, mContactLoader, contactPickerFilters);
		setContentView(mContactPickerViewMvx.getRootView());
		mContactPickerViewMvx.registerListener(this);
		mContactPickerViewMvx.setTitle(getString(mConfig.getTitleRes()));
		setSupportActionBar(mContactPickerViewMvx.getSupportActionBar());

		if (mConfig.getMultiSelect())
		{
			if (savedInstanceState == null)
			{
				final List<Participant> defaultSelection = mConfig.getDefaultSelection();
				mParticipantsList.addAll(defaultSelection);
			}
			// Runs even when nothing was added, so the view always gets the list object before the
			// first contacts appear.
			refreshParticipantView();
		}

		// Applies the initial filter and triggers the permission check or sign-in for its source.
		displayContacts(mContactLoader.getGuiFilter());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Fails fast if the current GUI filter has no underlying contact source; this repeats the
		// sign-in check each time the activity comes back.
		final ContactSource contactSource = Objects.requireNonNull(mContactLoader.getGuiFilter().getUnderlyingContactSource());
		signInContactSource(contactSource);
	}

	@Override
	public void onContactsChanged(ContactSource contactSource)
	{
		// Reloads only when the change concerns the source currently on screen; changes to other
		// sources are ignored.
		if (mContactLoader.getGuiFilter().getUnderlyingContactSource() == contactSource)
			mContactLoader.reloadContacts();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (mContactPickerViewMvx.onCreateOptionsMenu(getMenuInflater(), menu))
		{
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (mContactPickerViewMvx.onOptionsItemSelected(item))
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onContactFilterSelected(ContactFilter filter)
	{
		displayContacts(filter);
	}

	@Override
	public void onSearchQueryChanged(String query)
	{
		// Search results are capped at 50 contacts per query.
		final int maxCount = 50;
		mContactLoader.searchContacts(query, maxCount);
	}

	@Override
	public void onDoneClicked()
	{
		reportParticipantsPicked(mParticipantsList);
	}

	@Override
	public void onBackPressed()
	{
		// Closes without setResult, so even in multiselect mode the current selection is not
		// returned.
		finish();
	}

	@Override
	public void onContactClicked(Contact contact)
	{
		// If the contact have more than one phone we ask the user which number
		// she wants to use, else we just use the only phone available
		if (contact.getPhones().size() > 1)
			displayContactListDialog(contact);
		else
			onParticipantPicked(contact, 0);
	}

	@Override
	public void onDeleteParticipantClicked(Participant participant)
	{
		// Removal relies on Participant equality and removes at most one entry.
		mParticipantsList.remove(participant);
		refreshParticipantView();
	}

	private void displayContacts(ContactFilter filter)
	{
		// Drops any snack left from the previous filter; signInContactSource shows a new one if
		// the new source still lacks permission.
		hidePermissionSnack();

		mContactLoader.setGuiFilter(filter);
		ContactSource contactSource = Objects.requireNonNull(filter.getUnderlyingContactSource());
		signInContactSource(contactSource);
	}

	/**
	 * Display an alert dialog containing a list of all available phone numbers
	 * the user can select
	 */
	private void displayContactListDialog(Contact contact)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.contact_select, null);
		builder.setView(view);
		ListView phoneListView = view.findViewById(R.id.phone_list);
		TextView contactNameTextView = view.findViewById(R.id.contact_name);

		contactNameTextView.setText(contact.getDisplayName());
		phoneListView.setAdapter(new PhoneNumberAdapter(this, contact));

		final AlertDialog dialog = builder.create();

		// The clicked row position is used directly as the index into the contact's phones.
		phoneListView.setOnItemClickListener((parent, contactListView, position, id) -> {
			onParticipantPicked(contact, position);
			dialog.dismiss();
		});

		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	private void onParticipantPicked(Contact contact, int phonePosition)
	{
		if (mConfig.getMultiSelect())
		{
			// Contacts without any phone cannot be selected in multiselect mode.
			if (contact.getPhones().isEmpty())
				return;
			// A click on an already selected contact deselects it, whatever phone number was
			// chosen.
			if (!deleteIfAlreadyAdded(contact))
			{
				// Once the limit is reached new contacts are ignored silently: with a maximum of 3
				// and 3 selected, a fourth contact is not added, but deselecting one still works.
				if (mParticipantsList.size() < mConfig.getMaxNumberSelect())
					mParticipantsList.add(0, new Participant(contact, phonePosition));
			}
			refreshParticipantView();
		}
		else
		{
			mSelectedPhonePosition = phonePosition;
			reportParticipantsPicked(Collections.singletonList(new Participant(contact, mSelectedPhonePosition)));
		}
	}

	private void reportParticipantsPicked(final List<Participant> result)
	{
		final Intent intent = new Intent();
		final Bundle pickedData = new Bundle();

		// Copied into an ArrayList because the bundle needs one and the single-select path passes
		// a singleton list.
		pickedData.putParcelableArrayList(EXTRA_PARTICIPANTS_LIST, new ArrayList<>(result));
		intent.putExtra(EXTRA_PICKER_DATA, pickedData);
		setResult(RESULT_OK, intent);
		finish();
	}

	private boolean deleteIfAlreadyAdded(Contact contact)
	{
		for (int i = 0; i < mParticipantsList.size(); i++)
		{
			final Participant participant = mParticipantsList.get(i);
			final ContactId participantContactId = participant.getContact().getContactId();
			// Matching is by ContactId, so a participant whose contact has no id never matches and
			// is never toggled off here.
			if (participantContactId != null && participantContactId.equals(contact.getContactId()))
			{
				// Removes only the first match and refreshes the view through
				// onDeleteParticipantClicked.
				onDeleteParticipantClicked(participant);
				return true;
			}
		}
		return false;
	}

	private void refreshParticipantView()
	{
		// The wrapper reads mParticipantsList on every call instead of holding a copy, so the view
		// always sees the current list.
		mContactPickerViewMvx.onParticipantsChanged(new ContactPickerViewMvx.ParticipantList()
		{
			@Override
			public int getCount()
			{
				return mParticipantsList.size();
			}

			@Override
			public Participant getParticipant(int position)
			{
				return mParticipantsList.get(position);
			}
		});
	}

	private void signInContactSource(ContactSource contactSource)
	{
		// Only the address book needs sign-in handling; other sources fall through and nothing
		// happens.
		switch (contactSource)
		{
			case ADDRESS_BOOK:
			{
				final Runnable signIn = () -> Instance.Contacts.ensureValidState(contactSource);
				// Without permission, sign-in waits until the snack's request is granted; with
				// permission it runs only while the loader holds no contacts, so an already loaded
				// list is not signed in again.
				if (!contactsPermission.isGranted())
					showPermissionSnack(signIn);
				else if (mContactLoader.getCount() == 0)
					signIn.run();
				break;
			}
		}
	}

	private void showPermissionSnack(Runnable onFinished)
	{
		// Permission may have been granted since the caller checked; then the snack is removed and
		// sign-in runs at once.
		if (contactsPermission.isGranted())
		{
			hidePermissionSnack();
			onFinished.run();
			return;
		}
		// The action callback keeps the onFinished passed when the snack was built; later calls
		// just show the same snack again with that earlier runnable.
		if (mDeniedSnack == null)
		{
			mDeniedSnack = new Permissions.PermissionDeniedSnackBarBuilder(this, getContentView())
				.withMessage(R.string.permission_contact_denied)
				.withActionForPermission(contactsPermission, result -> {
					if (result.allGranted())
					{
						hidePermissionSnack();
						onFinished.run();
					}
					else
					{
						// On another refusal the same snack is shown again so the user can retry.
						mDeniedSnack.show();
					}
				})
				.buildAndShow();
		}
		else
		{
			mDeniedSnack.show();
		}
	}

	private void hidePermissionSnack()
	{
		if (mDeniedSnack != null)
		{
			mDeniedSnack.dismiss();
			// Clearing the field makes the next showPermissionSnack build a new snack with its own
			// callback.
			mDeniedSnack = null;
		}
	}
}
