/*
 * Maps each Tab to a newly built native fragment. Most cases construct the fragment directly,
 * while history, conferencing and linkup messaging delegate to their own helpers.
 * TabFragmentHandler calls this for tabs that have no configured URL.
 */
package cz.dorvezo.softphone.app;

import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.browser.WebTabFragment;
import cz.dorvezo.softphone.browser.jitsi.ConferencingUtil;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.HistoryUtil;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;

public class TabFragmentFactory {

	public HomeFragment getTabFragment(Tab tab) {
		switch (tab) {
			case QUICK_DIAL:
				return new QuickDialFragment();
			case HISTORY:
				return HistoryUtil.getHistoryFragment();
			case CONTACTS:
				return new ContactsFragment();
			case MESSAGES:
				return new MessagesFragment();
			case CONFERENCING:
				return ConferencingUtil.getFragment();
			case LINKUP_MESSAGING:
				return WebTabFragment.create(WebTabFragment.WebTabUseCase.LinkupMessaging);
			case BROWSER:
				BrowserFragment browserFragment = new BrowserFragment();
				browserFragment.setManagedTab(Tab.BROWSER);
				return browserFragment;
			// KEYPAD shares the default branch, so any tab without its own case also gets a
			// keypad.
			case KEYPAD:
			default:
				return new KeypadFragment();
		}
	}
}
