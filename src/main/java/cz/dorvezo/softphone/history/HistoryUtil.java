package cz.dorvezo.softphone.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.util.Utils;

/**
 * Helpers of the call history tab.
 */
public final class HistoryUtil {
	private HistoryUtil() {
	}

	/** The fragment of the history tab. */
	@NonNull
	public static HomeFragment getHistoryFragment() {
		return new HistoryFragment();
	}

	/**
	 * Calls the party of a history row through the account last used with it, or the default
	 * account when the row has none.
	 */
	public static boolean performCallAction(@NonNull StreamParty party, @Nullable String accountId, @NonNull DialActionSet actionSet) {
		final String account = accountId != null ? accountId : Instance.Registration.getDefaultAccountId();
		return Utils.performCallAction(party, actionSet, "history", null, account);
	}
}
