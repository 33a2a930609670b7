/*
 * Shows one history row in detail. start parcels the HistoryGroup into the intent. loadDetailInfo
 * reads the group back, keeps it in mGroup and builds the header contact. createAdapter passes
 * that same mGroup to the list adapter, and it is still null if loadDetailInfo has not run.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.call.util.CallUtil;

/**
 * Call detail of one history row: the party in the header, then its calls of the row, newest
 * first, with their time, result and length. The row comes as a parcelled {@link HistoryGroup}.
 */
public class HistoryDetailActivity extends DetailActivity<HistoryDetailAdapter> {
	private static final Log LOG = new Log(HistoryDetailActivity.class);

	public static final String EXTRA_GROUP = "group";

	private HistoryGroup mGroup;

	/** Opens the detail of a history row. */
	public static void start(@NonNull Context context, @NonNull HistoryGroup group) {
		// The cast selects the Parcelable overload of putExtra, matching getParcelableExtra in
		// loadDetailInfo.
		context.startActivity(new Intent(context, HistoryDetailActivity.class)
				.putExtra(EXTRA_GROUP, (Parcelable) group));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getToolbar().setTitle(R.string.history_details);
	}

	@Nullable
	@Override
	protected DetailInfo loadDetailInfo() {
		mGroup = getIntent().getParcelableExtra(EXTRA_GROUP);
		// A missing extra or an empty group gives null and no header. The guard also keeps the
		// following get(0) from failing.
		if (mGroup == null || mGroup.isEmpty()) {
			LOG.error("No calls to show");
			return null;
		}
		final RemoteUser user = mGroup.get(0).getRemoteUser();
		final StreamParty party = mGroup.getStreamParty();
		final String uri = user != null ? user.getTransportUri() : null;
		Contact contact = null;
		// A party linked to a contact id shows the contact the engine returns for it, if any.
		if (party != null && party.contactId != null) {
			final Json.Dict dict = Instance.Contacts.get(party.contactId);
			if (dict != null) {
				contact = new Contact(dict);
			}
		}
		// Otherwise a contact is made from the caller's name and transport URI. The URI is null
		// when the call has no remote user.
		if (contact == null) {
			contact = new Contact(CallUtil.getUserName(user), uri);
		}
		return new ContactDetailInfo(contact);
	}

	@NonNull
	@Override
	protected HistoryDetailAdapter createAdapter() {
		return new HistoryDetailAdapter(this, mGroup);
	}
}
