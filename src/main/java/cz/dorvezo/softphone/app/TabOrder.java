/*
 * Holds the ordered list of tabs to show and the tab to open first, built from configuration and
 * passable through a Parcel. getTabs reads the user's tab string, or the configured default when
 * that is empty, splits it on commas and keeps known tabs that shouldShowTab allows.
 * getInitialTabFromKeys then checks that the configured initial tab is among them.
 * TabFragmentHandler streams the list to build fragments and looks tabs up by position.
 */
package cz.dorvezo.softphone.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.browser.jitsi.ConferencingUtil;
import cz.dorvezo.softphone.browser.linkupmessaging.LinkupMessagingUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

public class TabOrder implements Parcelable {
	private final static Log LOG = new Log(TabOrder.class);

	private List<Tab> mTabs;
	private final Tab mInitialTab;

	public TabOrder(List<Tab> tabs, Tab initialTab) {
		mTabs = tabs;
		mInitialTab = initialTab;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel must read in this same order: the tab list first, then the initial tab.
		dest.writeList(mTabs);
		dest.writeParcelable(mInitialTab, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static TabOrder build() {
		final List<Tab> tabs = getTabs();
		final Tab initialTab = getInitialTabFromKeys(tabs);
		return new TabOrder(tabs, initialTab);
	}

	public static List<Tab> getTabs() {
		final String userTabs = SoftphoneGuiContext.instance().userTabOrder.get();
		// An empty user order means none is stored, so the default configured order applies.
		final String tabs = TextUtils.isEmpty(userTabs) ?
				SoftphoneGuiContext.instance().tabOrder.get() : userTabs;
		return getTabs(tabs);
	}

	public static List<Tab> getTabs(String tabsStr) {
		List<Tab> list = new LinkedList<>();
		final String[] array = tabsStr.split(",");
		for (String str : array) {
			final Tab tab = Tab.from(str);
			// Names that Tab.from does not recognise (null) and tabs hidden by shouldShowTab are
			// dropped.
			if (tab != null && shouldShowTab(tab)) {
				list.add(tab);
			}
		}

		// for limited space we are not able to put more than X tabs
		if (list.size() > getMaxTabs()) {
			// sort list by the default order policy of each tab
			Collections.sort(list, Comparator.comparing(tab -> tab.defaultOrderPolicy.order));
		}

		// When more tabs pass than getMaxTabs allows, the list is reordered by each tab's
		// defaultOrderPolicy.order instead of keeping the configured string order.
		return list;
	}

	public static int getMaxTabs() {
		// Integer division truncates: a 1080-pixel screen with 250-pixel tabs gives 4.
		return AndroidUtil.getScreenWidth() / AndroidUtil.getDimension(R.dimen.tab_width);
	}

	public static boolean shouldShowTab(Tab tab) {
		// The tag is matched as a substring of the default tabOrder string. A tab that the default
		// configuration leaves out is therefore hidden even if the user's order lists it.
		if (!SoftphoneGuiContext.instance().tabOrder.get().contains(tab.tag)) {
			return false;
		}

		switch (tab) {
			case CONTACTS:
				return Instance.Contacts.getSources().length > 0;
			case MESSAGES:
				return MessageUtil.shouldShowSmsTab();
			case CONFERENCING:
				return ConferencingUtil.isEnabled();
			case LINKUP_MESSAGING:
				return LinkupMessagingUtil.isLinkupMessagingEnabled();
			// The browser tab needs a non-empty custom URL, must not be set to open externally,
			// and needs an available WebView.
			case BROWSER:
				return !TextUtils.isEmpty(SoftphoneGuiContext.instance().customTabUrl.get()) &&
						!SoftphoneGuiContext.instance().externalBrowserTab.get() &&
						Util.isWebViewAvailable();
			default:
				return true;
		}
	}

	public void updateTabOrder(String tabsStr) {
		mTabs = getTabs(tabsStr);
	}

	public static Tab getInitialTabFromKeys(List<Tab> tabs) {
		// requireNonNull throws NullPointerException if the configured initial tab name is not a
		// known tab. A known tab that is hidden falls back to KEYPAD below.
		final Tab initialTab = Objects.requireNonNull(Tab.from(SoftphoneGuiContext.instance().initialTab.get()));

		if (tabs.stream().anyMatch(it -> it == initialTab)) {
			return initialTab;
		}

		LOG.error("Invalid or disabled initial tab: %s", initialTab.tag);
		// KEYPAD is returned even when it is not in the list, and then getInitialTabPos gives -1.
		return Tab.KEYPAD;
	}

	public Tab getInitialTab() {
		return mInitialTab;
	}

	public int getInitialTabPos() {
		// Gives -1 when the tab is not in the list, as List.indexOf reports.
		return getTabPosition(mInitialTab);
	}

	public Tab tabForPosition(int position) {
		if (position < 0 || position >= mTabs.size()) {
			return null;
		}
		return mTabs.get(position);
	}

	public int getTabPosition(Tab tab) {
		return mTabs.indexOf(tab);
	}

	public Stream<Tab> stream() {
		return mTabs.stream();
	}

	public Tab findTabByTag(String tag) {
		// Only the stored tag is lowercased, so the argument must already be lowercase to match,
		// and null matches nothing.
		return stream()
				.filter(tab -> tab.tag.toLowerCase(Locale.ROOT).equals(tag))
				.findAny()
				.orElse(null);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TabOrder tabOrder = (TabOrder) o;
		// The lists are compared element by element in order. The initial tab is an enum constant,
		// so identity comparison is enough.
		return Objects.equals(mTabs, tabOrder.mTabs) &&
				mInitialTab == tabOrder.mInitialTab;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mTabs, mInitialTab);
	}

	public static final Creator<TabOrder> CREATOR = new Creator<TabOrder>() {
		@Override
		public TabOrder createFromParcel(Parcel in) {
			// Reads mirror the order in writeToParcel, and the Tab class loader is passed so the
			// Tab values can be restored.
			return new TabOrder(in.readArrayList(Tab.class.getClassLoader()), in.readParcelable(Tab.class.getClassLoader()));
		}

		@Override
		public TabOrder[] newArray(int size) {
			return new TabOrder[size];
		}
	};
}
