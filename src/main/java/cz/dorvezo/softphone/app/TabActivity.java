/*
 * Shows a single tab's screen in its own activity, chosen by matching the INTENT_EXTRA_TAB string
 * extra against each Tab's tag. onCreate builds that tab's fragment, adds it to the container and
 * sets the toolbar title and up button. onResume and onPause forward selection callbacks to the
 * fragment, and back presses reach the fragment first. The contact picker and file chooser are
 * handed to fragments through the IntentDispatchingActivity getters.
 */
package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.contact.ContactPicker;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.FileChooser;

public class TabActivity extends Activity implements IntentDispatchingActivity {
	/**
	 * The extra's value must equal a Tab tag exactly (case-sensitive String.equals); otherwise the
	 * activity finishes at once.
	 */
	public static final String INTENT_EXTRA_TAB = "INTENT_EXTRA_TAB";

	private final static Log LOG = new Log(TabActivity.class);

	private HomeFragment mFragment;

	// This is needed for file picker
	private final FileChooser mFileChooser = new FileChooser(this);

	private final ContactPicker mContactPicker = new ContactPicker(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Determine what tab we should use
		final String requestedTag = getIntent().getStringExtra(INTENT_EXTRA_TAB);
		Tab currentTab = null;
		// The loop does not stop at a match, so the last matching constant wins. A missing extra
		// is null, and equals(null) is false, so it matches nothing.
		for (Tab tab : Tab.values()) {
			if (tab.tag.equals(requestedTag)) {
				currentTab = tab;
			}
		}
		if (currentTab == null) {
			// Finishing before setContentView leaves mFragment null, which is why onResume and
			// onPause check it.
			finish();
			return;
		}

		setContentView(R.layout.tab_activity);
		mFragment = createFragment(currentTab);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, mFragment, currentTab.tag)
				.commit();

		final Toolbar toolbar = findViewById(R.id.toolbar);
		final String title = AndroidUtil.getResources().getString(getTabNameRes(currentTab));
		toolbar.setTitle(title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Create fragment for selected tab
	 */
	private HomeFragment createFragment(Tab currentTab, String url) {
		// A null or empty URL picks the built-in fragment; any other URL gives a browser fragment
		// for that address from Utils.createBrowserFragment.
		if (TextUtils.isEmpty(url)) {
			switch (currentTab) {
				case QUICK_DIAL:
					return new QuickDialFragment();
				case HISTORY:
					return new HistoryFragment();
				case CONTACTS:
					return new ContactsFragment();
				default:
					BrowserFragment fragment = new BrowserFragment();
					fragment.setManagedTab(Tab.BROWSER);
					return fragment;
			}
		}
		return Utils.createBrowserFragment(currentTab, url);
	}

	/**
	 * Create fragment for selected tab
	 */
	private HomeFragment createFragment(Tab currentTab) {
		// Only quick dial, history and contacts read a configured URL. Keypad, messages and
		// browser always get their native fragment, and any other tab yields null.
		switch (currentTab) {
			case QUICK_DIAL:
				return createFragment(currentTab, SoftphoneGuiContext.instance().quickdialTabUrl.get());
			case HISTORY:
				return createFragment(currentTab, SoftphoneGuiContext.instance().historyTabUrl.get());
			case CONTACTS:
				return createFragment(currentTab, SoftphoneGuiContext.instance().contactsTabUrl.get());
			case KEYPAD:
				return new KeypadFragment();
			case MESSAGES:
				return new MessagesFragment();
			case BROWSER:
				BrowserFragment fragment = new BrowserFragment();
				fragment.setManagedTab(Tab.BROWSER);
				return fragment;
			default:
				return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFragment != null) {
			mFragment.onSelected();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mFragment != null) {
			mFragment.onDeselected();
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the press first. Only when it returns false does the activity run
		// default back handling and then finish.
		if (!mFragment.onBackPressed()) {
			super.onBackPressed();
			finish();
		}
	}

	private int getTabNameRes(Tab tab) {
		switch (tab) {
			case QUICK_DIAL:
				return R.string.tab_quick_dial;
			case HISTORY:
				return R.string.tab_history;
			case CONTACTS:
				return R.string.tab_contacts;
			case KEYPAD:
				return R.string.tab_keypad;
			case MESSAGES:
				return R.string.tab_messages;
			case BROWSER:
				return R.string.tab_browser;
			default:
				// Tabs not listed here give 0, which is not a valid string resource id.
				return 0;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow goes through onBackPressed, so it gets the same fragment-first
		// handling as the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public ContactPicker getContactPicker() {
		return mContactPicker;
	}

	@Override
	public FileChooser getFileChooser() {
		return mFileChooser;
	}
}
