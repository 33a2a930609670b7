package cz.dorvezo.softphone.app;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;

import java.util.Locale;
import java.util.Optional;

/**
 * Tabs of the home screen. The tag is the name used in the tabOrder / userTabOrder / initialTab
 * preferences and as the fragment tag.
 */
public enum Tab implements Parcelable {
	KEYPAD("keypad", OrderPolicy.KEYPAD),
	QUICK_DIAL("quickdial", OrderPolicy.QUICK_DIAL),
	HISTORY("history", OrderPolicy.HISTORY),
	CONTACTS("contacts", OrderPolicy.CONTACTS),
	MESSAGES("messages", OrderPolicy.MESSAGES),
	BROWSER("browser", OrderPolicy.BROWSER),
	CONFERENCING("conferencing", OrderPolicy.CONFERENCING),
	LINKUP_MESSAGING("linkupmessaging", OrderPolicy.LINKUP_MESSAGING);

	/** Priority of a tab when not all of them fit: lower order comes first. */
	public enum OrderPolicy {
		KEYPAD(0), QUICK_DIAL(1), HISTORY(2), CONTACTS(3), MESSAGES(4), CONFERENCING(5),
		LINKUP_MESSAGING(6), BROWSER(7);

		public final int order;

		OrderPolicy(int order) {
			this.order = order;
		}
	}

	public final String tag;
	public final OrderPolicy defaultOrderPolicy;

	Tab(String tag, OrderPolicy defaultOrderPolicy) {
		this.tag = tag;
		this.defaultOrderPolicy = defaultOrderPolicy;
	}

	/** The tab with the given tag (case and surrounding blanks ignored), or null. */
	@Nullable
	public static Tab from(@Nullable String tag) {
		if (tag == null) {
			return null;
		}
		final String t = tag.trim().toLowerCase(Locale.ROOT);
		for (Tab tab : values()) {
			if (tab.tag.equals(t)) {
				return tab;
			}
		}
		return null;
	}

	@StringRes
	public static int getTabNameRes(Tab tab) {
		switch (tab) {
			case QUICK_DIAL:
				return R.string.tab_quick_dial;
			case HISTORY:
				return R.string.tab_history;
			case CONTACTS:
				return R.string.tab_contacts;
			case MESSAGES:
				return R.string.tab_messages;
			case BROWSER:
				return R.string.tab_browser;
			case CONFERENCING:
				return R.string.tab_conferencing;
			case LINKUP_MESSAGING:
				return R.string.tab_linkup_messaging;
			case KEYPAD:
			default:
				return R.string.tab_keypad;
		}
	}

	/**
	 * The badge count shown on the tab: missed calls for history, unread messages for messages,
	 * "tab/TAG" for the others (web tabs set it themselves).
	 */
	@NonNull
	public Optional<BadgeChannel> toChannel() {
		switch (this) {
			case HISTORY:
				return Optional.of(new BadgeChannel.Calls());
			case MESSAGES:
				return Optional.of(new BadgeChannel.Named("messages"));
			default:
				return Optional.of(new BadgeChannel.Named("tab/" + tag));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}

	public static final Creator<Tab> CREATOR = new Creator<Tab>() {
		@Override
		public Tab createFromParcel(Parcel in) {
			return Tab.valueOf(in.readString());
		}

		@Override
		public Tab[] newArray(int size) {
			return new Tab[size];
		}
	};
}
