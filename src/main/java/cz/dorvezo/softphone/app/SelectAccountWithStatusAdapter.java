/*
 * Builds on SelectAccountAdapter, passing the engine's default account id as the checked account.
 * After the base view is built, it appends the account's registration state label to the name
 * text.
 */
package cz.dorvezo.softphone.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.util.Utils;

/**
 * The account list of the account picker: checks the default account and shows each account's
 * registration state after its name.
 */
public class SelectAccountWithStatusAdapter extends SelectAccountAdapter {
	private final String[] mAccountIds;

	public SelectAccountWithStatusAdapter(LayoutInflater layoutInflater, String[] accountIds) {
		super(layoutInflater, accountIds, Instance.Registration.getDefaultAccountId());
		mAccountIds = accountIds;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		// mAccountIds is the same array given to the base adapter, so a position selects the same
		// account here as in the base view.
		final String accountId = mAccountIds[position];
		final AccountXml account = Instance.Registration.getAccount(accountId);
		final RegistrationState state = Instance.Registration.getRegistrationState(accountId);
		// When the account cannot be read or has no registration state, the name is left as the
		// base adapter set it.
		if (account != null && state != null) {
			final TextView name = view.findViewById(R.id.txt_account_name);
			final String label = Utils.getRegistrationStateLabel(account, state);
			// With a null or empty label nothing is appended, so there is no trailing dash.
			if (label != null && !label.isEmpty()) {
				name.setText(name.getText() + " \u2013 " + label);
			}
		}
		return view;
	}
}
