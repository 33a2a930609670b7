/*
 * Shows one contact's detail screen and builds it from the launch extras, either as a quick dial
 * record or as a stored or unsaved contact. It then adds toolbar items, header dial actions and a
 * ringtone picker on top of DetailActivity. The static startContactDetailActivity overloads pick
 * which extras describe a StreamParty, ContactId or quick dial id, and from() reads the same
 * extras back into a Contact. The ringtone widget is created while the header is set up, loaded in
 * onCreate from ContactRingtoneStorage and saved on back navigation, so both the toolbar home
 * button and system back save the choice. Editing an address-book contact opens an external
 * editor, and this screen closes when the editor returns.
 */
package cz.dorvezo.softphone.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.forms.storage.ContactRingtoneStorage;
import cz.dorvezo.forms.widget.RingtoneWidget;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.invite.InviteFriendsActivity;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailActivity extends DetailActivity<ContactDetailAdapter> {
	public static final Log LOG = new Log(ContactDetailActivity.class);
	/**
	 * Horizontal padding set on both sides of the ringtone row so it lines up with the detail
	 * labels.
	 */
	public static final int RINGTONE_WIDGET_PADDING =
			AndroidUtil.getDimension(R.dimen.contact_detail_label_start_padding);
	/**
	 * Used as the height (1dp) of the divider view added below the ringtone row.
	 */
	public static final int DIVIDER_PADDING = Units.dp(1.0f);

	/**
	 * Assigned only by initializeRingtoneWidget; loadRingtone and save both dereference it, so the
	 * header must be set up before either runs.
	 */
	private RingtoneWidget mRingtoneWidget;
    private ContactRingtoneStorage mStorage;

	/**
	 * Opens the contact editor for the current ContactId; its result is ignored and this screen
	 * finishes when the editor returns.
	 */
	private ActivityResultLauncher<ContactId> mEditContactLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// loadDetailInfo calls finish() when the extras resolve to neither a quick dial item nor a
		// contact; skipping here avoids building ringtone storage for that case.
		if (!isFinishing()) {
			mStorage = new ContactRingtoneStorage(getContact());
			loadRingtone();
		}
		// Registered on every path because androidx requires result launchers to be registered
		// before the activity is started.
		mEditContactLauncher = registerForActivityResult(
				new ContactContract.EditContact(),
				(ignored) -> finish()
		);
    }

	@Override
	protected @Nullable DetailInfo loadDetailInfo() {
		if (getIntent().getStringExtra("quickdial") != null) {
			String quickDialRecordId = getIntent().getStringExtra("quickdial");
			QuickDialItem item =
					QuickDialUtil.getStorage().getItem(quickDialRecordId);

			if (item == null) {
				LOG.error("Extras contain invalid QuickDial id?");
				finish();
				return null;
			}

			return new QuickdialDetailInfo(item);
		} else {
			Contact contact = resolveContact(getIntent());
			if (contact == null) {
				LOG.error("Extras contain invalid contact?");
				finish();
				return null;
			}

			return new ContactDetailInfo(contact);
		}
	}

	@NonNull
    @Override
    protected ContactDetailAdapter createAdapter() {
        return new ContactDetailAdapter(this, getContact());
    }

	 @Override
	    public boolean onMenuItemClick(MenuItem item) {
	        switch (item.getItemId()) {
	            case MENU_EDIT:
	                editContact();
	                return true;
	            case MENU_INVITE:
	                chooseContactAndSendInvite();
	                return true;
	            default:
	                return super.onMenuItemClick(item);
	        }
	    }

	@Override
	protected void initializeMenu() {
		super.initializeMenu();

		// non-smart contact displays invite item in the menu
		if (Instance.Contacts.Smart.isEnabled() &&
				Instance.Contacts.Smart.isInvitationCreatedServiceConfigured()) {
			// Starts true, so a contact with no phones counts as smart and gets no invite item;
			// each pass overwrites it and the loop stops at the first phone found in the smart
			// directory.
			boolean userIsSmart = true;

			// try to find if user is smart on any of registered numbers
			for (Contact.Entry entry : getContact().getPhones()) {
				Json.Dict dict = Instance.Contacts.Smart.find(entry.cUri);

				userIsSmart = dict != null;

				if (userIsSmart) {
					break;
				}
			}

			if (!userIsSmart) {
				MenuItem inviteItem = getToolbar().getMenu().add(Menu.NONE, MENU_INVITE, Menu.NONE, "");
				inviteItem.setIcon(Theme.getDrawable("@contact_invite"));
				String inviteTitle = getResources().getString(R.string.contact_invite);
				inviteItem.setTitle(inviteTitle);
				inviteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}

		// Editing is offered only when the contact has an id whose source is the address book.
		if (getContact().getContactId() != null &&
				getContact().getContactId().source.equals(ContactSource.ADDRESS_BOOK)) {
			MenuItem editItem = getToolbar().getMenu().add(Menu.NONE, MENU_EDIT, Menu.NONE, "");
			editItem.setIcon(Theme.getDrawable("@contact_edit"));
			String editTitle = getResources().getString(R.string.contact_edit);
			editItem.setTitle(editTitle);
			editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		// Runs after both optional items are added so the menu font also applies to them.
		ViewUtil.API.applyFontToMenu(getToolbar().getMenu(), false);
	}

    @Override
    protected void initializeHeader(ViewGroup header) {
        super.initializeHeader(header);

	    initializeDialActions(header);
	    initializeRingtoneWidget(header);
    }

    /**
     * Header quick actions appear only for a contact with exactly one phone; with several,
     * ContactDetailAdapter gives each phone row its own buttons, and with none the block is
     * hidden. Smart status is looked up by the entry's cUri, while the actions are built for its
     * uri.
     */
    private void initializeDialActions(View header) {
	    List<Contact.Entry> phones = getContact().getPhones();
	    if (phones.size() != 1) {
		    header.findViewById(R.id.quick_actions).setVisibility(View.GONE);
		    return;
	    }

	    LinearLayout actionsContainer = (LinearLayout) header.findViewById(R.id.actions_container);
	    String number = getContact().getFirstPhone().cUri;
	    boolean userIsSmart = Instance.Contacts.Smart.find(number) != null;
	    int fontColor = AndroidUtil.getColor(R.color.contact_text_color);

	    // Smart numbers get their own configured action set.
	    ArrayList<DialAction> dialActions = Utils.loadDialActions(userIsSmart ?
			    SoftphoneGuiContext.instance().contactDetailDialActionsSmart :
			    SoftphoneGuiContext.instance().contactDetailDialActions);

	    Utils.addActionViews(actionsContainer, getContact().getFirstPhone().uri, userIsSmart,
			    dialActions, getInflater(), R.layout.contact_detail_action, fontColor,
			    "contact_detail_header");
    }

	/**
	 * Sends only display name and uri; from() then tries to match the uri to a contact and
	 * otherwise builds an unsaved one. The app context must be an Activity, since a plain Context
	 * cannot start an activity without a new-task flag.
	 */
	private static void startContactDetailActivity(String displayName,
	                                               String uri) {
		Context context = AndroidUtil.getContext();
		if (context instanceof Activity) {
			context.startActivity(new Intent(context, ContactDetailActivity.class)
					.putExtra("displayName", displayName)
					.putExtra("uri", uri));
		} else {
			LOG.warning("Starting contact detail without an activity?");
		}
	}

	public static void startContactDetailActivity(StreamParty party) {
		// The resolved priority decides which extras describe the party: the contact id for
		// "smartContacts" and "contacts", the quick dial record id for "qd", and display name plus
		// original transport uri for anything else.
		String priority = party.resolveContactPriority(null);
		switch(priority) {
			case "smartContacts":
			case "contacts":
				startContactDetailActivity(party.contactId);
				break;
			case "qd":
				startContactDetailActivity(party.quickDialRecordId);
				break;
			default:
				startContactDetailActivity(party.displayName, party.getCurrentOriginalTransportUri());
		}
	}

	public static void startContactDetailActivity(ContactId contactId) {
		Context context = AndroidUtil.getContext();
		if (context instanceof Activity) {
			// If the id no longer resolves in the contact store, nothing is started and nothing is
			// logged.
			Json.Dict contactDict = Instance.Contacts.get(contactId);
			if (contactDict != null) {
				Contact contact = new Contact(contactDict);
				// A contact without phones sends a null uri.
				String uri = contact.getFirstPhone() != null ?
						contact.getFirstPhone().uri : null;
				context.startActivity(new Intent(context,
						ContactDetailActivity.class)
						.putExtra("contact", contact.getContactId())
						.putExtra("displayName", contact.getDisplayName())
						.putExtra("uri", uri));
			}
		} else {
			LOG.warning("Starting contact detail without an activity?");
		}
	}

	/**
	 * loadDetailInfo checks this "quickdial" extra before any contact extras.
	 */
	public static void startContactDetailActivity(String quickDialId) {
		Context context = AndroidUtil.getContext();
		if (context instanceof Activity) {
			context.startActivity(new Intent(context, ContactDetailActivity.class)
					.putExtra("quickdial", quickDialId));
		} else {
			LOG.warning("Starting contact detail without an activity?");
		}
	}

	private void editContact() {
		mEditContactLauncher.launch(getContact().getContactId());
	}

	private void chooseContactAndSendInvite() {
		// With several phones the user picks one in a dialog, with exactly one the invite goes out
		// directly, and with none nothing happens.
		final ArrayList<Contact.Entry> contacts = getContact().getPhones();

		if (contacts.size() > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View phonesListView = getLayoutInflater().inflate(R.layout.contact_select, null);
			builder.setView(phonesListView);

			ListView phoneList = (ListView) phonesListView.findViewById(R.id.phone_list);
			TextView selectTextView = (TextView) phonesListView.findViewById(R.id.contact_name);
			TextView descriptionTextView = (TextView) phonesListView.findViewById(R.id.contact_description);

			descriptionTextView.setVisibility(View.GONE);
			selectTextView.setText(getContact().getDisplayName());

			phoneList.setAdapter(new PhoneNumberAdapter(this, getContact(), false, false));

			final AlertDialog dialog = builder.create();
			// The clicked position is used as an index into getPhones(), so PhoneNumberAdapter
			// must list the phones in that same order.
			phoneList.setOnItemClickListener((parent, view, position, id) -> {
				sendInvite(dialog, getContact().getPhones().get(position).uri);
			});

			ViewUtil.setDialogShowListener(dialog);
			dialog.show();
		} else if (contacts.size() == 1) {
			sendInvite(null, contacts.get(0).uri);
		}
	}

	private void sendInvite(AlertDialog dialog, String uri) {
		// Null when called for a single-phone contact, where no dialog was shown.
		if (dialog != null) {
			dialog.dismiss();
		}
		InviteFriendsActivity.startInviteActivity(uri);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is routed through onBackPressed so the ringtone is saved exactly as with the back
		// button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Saving before super.onBackPressed stores the ringtone choice before the activity
		// finishes.
		save();
		super.onBackPressed();
	}

	private void initializeRingtoneWidget(ViewGroup header) {
        // Keeps a repeated header setup from adding a second ringtone row and divider, and keeps
        // the widget that onCreate loaded.
        if (mRingtoneWidget != null)
            return;

		Json.Dict uiDict = new Json.Dict();
		// The ringtone is saved as a custom field
		uiDict.put("key", "X-Android-Ringtone");
		uiDict.put("title", AndroidUtil.getResources().getString(R.string.ringtone));
		uiDict.put("global", true);
		mRingtoneWidget = new RingtoneWidget(uiDict);

		//Add divider
		View divider = new View(this);
		divider.setBackgroundColor(getResources().getColor(R.color.contact_item_divider_color));
		// The ringtone row is added first, so the divider sits below it.
		View ringtoneView = mRingtoneWidget.getView(this);
		ringtoneView.setPadding(RINGTONE_WIDGET_PADDING, 0, RINGTONE_WIDGET_PADDING, 0);
		header.addView(ringtoneView);
		header.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DIVIDER_PADDING));
	}

    private void loadRingtone() {
        mRingtoneWidget.load(mStorage);
    }

    private void save() {
        mRingtoneWidget.save(mStorage);
    }

    private Contact resolveContact(Intent intent) {
        return from(intent.getExtras());
    }

	/**
	 * Resolution order: an explicit "contact" id, otherwise the id matched from the "uri" extra.
	 * Without an id, an unsaved contact is built from display name and uri; with an id the contact
	 * store no longer holds, the uri is matched again and that party's name and current transport
	 * uri are used.
	 */
	private Contact from(Bundle bundle) {
		if (bundle == null) {
			LOG.error("Bundle is null");
			return null;
		}
		ContactId contactId;

		if (bundle.containsKey("contact")) {
			contactId = bundle.getParcelable("contact");
		} else {
			// Callers that sent only displayName and uri reach this branch.
			contactId = new StreamParty(bundle.getString("uri")).match(null).contactId;
		}

		if (contactId == null) {
			String displayName = bundle.getString("displayName");

			if (displayName == null) {
				LOG.error("Missing display name");
				return null;
			}

			// Unsaved contact built straight from the launch extras; the uri may be null.
			return new Contact(displayName, bundle.getString("uri"));
		} else {
			Json.Dict contactDict = Instance.Contacts.get(contactId);
			String displayName;
			if (contactDict != null) {
				return new Contact(contactDict);
			} else {
				StreamParty party = new StreamParty(bundle.getString("uri")).match(null);
				contactId = party.contactId;
				// Yields no contact when the matched party has no display name.
				displayName = party.displayName;
				if (displayName == null) {
					LOG.error("Missing display name");
					return null;
				}
				return Contact.create(contactId, displayName, party.getCurrentTransportUri());
			}
		}
	}

}
