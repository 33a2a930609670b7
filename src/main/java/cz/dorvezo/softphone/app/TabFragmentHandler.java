/*
 * Keeps the ordered fragments behind the main tab pages and the index of the selected page, and
 * turns page changes and host lifecycle events into onSelected and onDeselected calls. createTabs
 * builds the list from a TabOrder and reuses any held fragment whose tag matches a tab, so a
 * reorder keeps existing instances. Tabs with a configured URL get a browser fragment; the rest
 * come from TabFragmentFactory. Registered as a lifecycle observer, it reselects the current page
 * on resume and deselects it on pause, while onPageSelected switches callbacks directly only while
 * resumed.
 */
package cz.dorvezo.softphone.app;

import android.text.TextUtils;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.browser.WebTabFragment;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TabFragmentHandler implements DefaultLifecycleObserver {
	private final static Log LOG = new Log(TabFragmentHandler.class);

	private final List<HomeFragment> mFragments = new ArrayList<>();
	private final TabFragmentFactory mTabFragmentFactory = new TabFragmentFactory();
	/**
	 * Used for keep the current position of tab when it gets changed default -1 so onPageSelectedInternal will be called on first navigation
	 */
	private int mCurrentPosition = -1;

	private final Lifecycle mLifecycle;

	TabFragmentHandler(LifecycleOwner lifecycleOwner) {
		mLifecycle = lifecycleOwner.getLifecycle();
		mLifecycle.addObserver(this);
	}

	@Override
	public void onResume(LifecycleOwner owner) {
		// While mCurrentPosition is still -1 nothing is called, because the internal helpers skip
		// negative positions.
		onPageSelectedInternal(mCurrentPosition);
	}

	@Override
	public void onPause(LifecycleOwner owner) {
		onPageDeselectedInternal(mCurrentPosition);
	}

	/**
	 * Get the appropriate fragment for the tab, either a system tab or one
	 * configured to a URL.
	 *
	 * @return cached fragment -> newly created fragment (system tab or external URL)
	 */
	private HomeFragment getFragment(Tab tab, String url) {
		// search by tab first

		for (HomeFragment f : mFragments) {
			// Reuse is by tag alone, so a held fragment is returned whatever URL is currently
			// configured for the tab.
			if (f.getFragmentTag().equals(tab.tag)) {
				return f;
			}
		}

		HomeFragment fragment;

		if (TextUtils.isEmpty(url)) {
			fragment = mTabFragmentFactory.getTabFragment(tab);
		} else {
			fragment = Utils.createBrowserFragment(tab, url);
		}

		// tag the new fragment with the tab name so it can be found later
		fragment.setFragmentTag(tab.tag);
		return fragment;
	}

	public HomeFragment getFragment(Tab tab) {
		String url = getTabUrl(tab);
		return getFragment(tab, url);

	}

	public static String getTabUrl(Tab tab) {
		switch (tab) {
			case QUICK_DIAL:
				return SoftphoneGuiContext.instance().quickdialTabUrl.get();
			case HISTORY:
				return SoftphoneGuiContext.instance().historyTabUrl.get();
			case CONTACTS:
				return SoftphoneGuiContext.instance().contactsTabUrl.get();
			case BROWSER:
			case KEYPAD:
			default:
				// An empty string makes getFragment fall through to TabFragmentFactory.
				return "";
		}
	}


	public void createTabs(TabOrder tabOrder) {
		// The new list is built before mFragments is cleared, because getFragment searches
		// mFragments for fragments to reuse. Clearing first would create fresh instances for every
		// tab.
		final List<HomeFragment> fragments = tabOrder.stream()
				.map(tab -> getFragment(tab, getTabUrl(tab)))
				.collect(Collectors.toList());

		mFragments.clear();
		mFragments.addAll(fragments);
	}

	private List<HomeFragment> getTabFragments() {
		return mFragments;
	}

	public int getTabFragmentsCount() {
		return mFragments.size();
	}

	public void removeTabFragment(HomeFragment fragment) {
		mFragments.remove(fragment);
	}

	public void addTabFragment(HomeFragment fragment) {
		addTabFragment(mFragments.size(), fragment);
	}

	public void addTabFragment(int position, HomeFragment fragment) {
		// A fragment already in the list, or of any other type, is not added and only a warning is
		// logged. The position must lie between 0 and the list size, or ArrayList.add throws
		// IndexOutOfBoundsException.
		if (!mFragments.contains(fragment) && (fragment instanceof QuickDialFragment
				|| fragment instanceof BaseHistoryFragment
				|| fragment instanceof KeypadFragment
				|| fragment instanceof ContactsFragment
				|| fragment instanceof MessagesFragment
				|| fragment instanceof BrowserFragment
				|| fragment instanceof WebTabFragment)) {
			mFragments.add(position, fragment);
		} else {
			LOG.warning("Unexpected fragment: %s", Types.getClass(fragment));
		}
	}

	public HomeFragment getTabFragment(int position) {
		if (position < 0 || position >= mFragments.size()) {
			return null;
		}
		return mFragments.get(position);
	}

	public void updateFragmentsOrder(TabOrder tabOrder, String tabOrderStr) {
		tabOrder.updateTabOrder(tabOrderStr);
		createTabs(tabOrder);
	}

	public void updateCurrentPosition(int currentPos) {
		// Takes currentPos unless the stored position already lies past the end of the list, in
		// which case the last index is used. For example, with 4 fragments and a stored position
		// of 5 the result is 3 whatever currentPos is.
		mCurrentPosition = mCurrentPosition >= getTabFragments().size() ? getTabFragments().size() - 1 : currentPos;
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	public void resetCurrentPosition() {
		mCurrentPosition = -1;
	}

	public boolean isPositionSameAsCurrent(int position) {
		return mCurrentPosition == position;
	}

	public void onPageSelected(int position) {
		// Reselecting the page that is already current triggers no callbacks.
		if (isPositionSameAsCurrent(position)) {
			return;
		}

		// only switch selection callbacks while resumed; otherwise
		// onResume and onPause take care of them
		if (mLifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			onPageDeselectedInternal(mCurrentPosition);
			onPageSelectedInternal(position);
		}

		// The position is stored even when not resumed, so the next onResume selects this page.
		mCurrentPosition = position;
	}

	public boolean onBackPressed() {
		// A true result means a page is current and its fragment did not consume the press, so the
		// caller should do its own back handling. With no page selected (-1) the result is false.
		return mCurrentPosition >= 0 && !getTabFragment(mCurrentPosition).onBackPressed();
	}

	private void onPageDeselectedInternal(int currentPosition) {
		if (currentPosition >= 0) {
			getTabFragment(currentPosition).onDeselected();
		}
	}

	private void onPageSelectedInternal(int position) {
		if (position >= 0) {
			getTabFragment(position).onSelected();
		}
	}

	public int getFragmentPos(HomeFragment fragment) {
		return mFragments.indexOf(fragment);
	}

	public <T extends HomeFragment> T findTabFragment(Class<T> clazz) {
		// Returns the first fragment in tab order that is an instance of clazz, or null if there
		// is none.
		return mFragments.stream()
				.filter(clazz::isInstance)
				.map(clazz::cast)
				.findFirst()
				.orElse(null);
	}

}
