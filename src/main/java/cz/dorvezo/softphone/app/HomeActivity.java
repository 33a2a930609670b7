/*
 * Runs the softphone's home screen: a swipeable pager of tab fragments, a toolbar showing the
 * default account's name, balance and registration state, and a back-to-call strip. The tab list
 * comes from TabOrder.build(), TabFragmentHandler turns it into fragments, and the inner
 * PagerAdapter hands them to the pager, mirroring positions for right-to-left layouts. Call and
 * account callbacks feed BackToCallView.updateView or updateAccountStateDisplay, and tab
 * preference changes feed showTabs. onNewIntent routes incoming intents to tab switches, dialing
 * or the keypad. onResume drives the location permission and GPS prompts through the nested
 * receiver.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.call.RedirectState;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.chime.MeetingActivity;
import cz.dorvezo.softphone.chime.controller.MeetingController;
import cz.dorvezo.softphone.contact.ContactPicker;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.keypad.T9ContactsControl;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.tracking.TrackingNative;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.util.ViewWeightHandler;
import cz.dorvezo.softphone.widget.BackToCallView;
import cz.dorvezo.softphone.widget.DndAutoView;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.softphone.widget.ViewPagerTabStrip;
import cz.dorvezo.softphone.widget.ViewPagerTabs;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.ExitActivity;
import cz.dorvezo.util.FileChooser;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.DorvezoWebView;
import cz.dorvezo.widget.NoThemeAppCompatTextView;
import cz.dorvezo.wizard.fragment.LocationPermissionFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class HomeActivity extends SoftphoneActivity
                          implements Listeners.OnBalance,
                                     Listeners.OnCallHoldStateChanged,
                                     Listeners.OnCallRepositoryChanged,
                                     Listeners.OnCallStateChanged,
                                     Listeners.OnRegistrationStateChanged,
                                     Listeners.OnNetworkChangeDetected,
                                     ViewPagerTabStrip.onUpdateTabOrder,
                                     ViewPager.OnPageChangeListener,
                                     HomeActionBarAdapter.HomeActionBarActivity,
                                     GuiContext.OnKeyChanged,
                                     EditModeFragment.EditModeActivity,
                                     GuiCallHandler.Listener,
                                     SelectAccountFragment.OnAccountChangeListener,
                                     IntentDispatchingActivity {
    /**
     * Extra holding a Uri that ACTION_SHOW_TAB turns into a URLCommand for the tab it opens.
     */
    public static final String EXTRA_TAB_QUERY_PARAMS = "cz.dorvezo.softphone.TAB_QUERY_PARAMS";

    /**
     * Tag of the tab to show; it is resolved through TabOrder.findTabByTag, so it must match a tag
     * in the current order.
     */
    public static final String EXTRA_TAB_ID = "cz.dorvezo.softphone.TAB_ID";

    /**
     * Opens the history tab and marks the stream as seen before switching.
     */
    public static final String ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL";

    /**
     * Opens the messages tab; when a "streamKey" extra is present, it also starts the message
     * detail screen with all of the intent's extras.
     */
    public static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";

    public static final String ACTION_SHOW_TAB = "cz.dorvezo.softphone.SHOW_TAB";

    private static final Log LOG = new Log(HomeActivity.class);

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String CURRENT_TAB_ORDER = "CURRENT_TAB_ORDER";

    private static final String NEW_ACCOUNT_SHOWN = "NEW_ACCOUNT_SHOWN";

    private static final String LAST_TAB_POSITION = "LAST_TAB_POSITION";

    /**
     * Set on an intent once onNewIntent has handled it, so a redelivery of the same intent object
     * is ignored.
     */
    public static final String EXTRA_INTENT_PROCESSED = "cz.dorvezo.softphone.INTENT_PROCESSED";

    /**
     * Count of live instances: onCreate raises it before any early exit and onDestroy lowers it,
     * so shared web views are destroyed only when the last instance goes away.
     */
    private static int sInstanceCounter = 0;

    private final ContactPicker mContactPicker = new ContactPicker(this);
    private final FileChooser mFileChooser = new FileChooser(this);

    /**
     * Static so the "new account shown" state lasts across activity instances within the process;
     * a restored bundle can only turn it on, never off.
     */
    protected static boolean sNewAccountDialogShown = false;
    /**
     * Pulses the account colour for states with two colours; it is ended before being replaced and
     * cancelled in onDestroy.
     */
    private ValueAnimator mValueAnimator;
    private NoThemeAppCompatTextView mSelectAccountButton;
    private AppCompatTextView mBalanceView;
    private FrameLayout mAccountLayout;
    private View mLineAfterAccountButton;
    private cz.dorvezo.widget.ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private ViewPagerTabs mViewPagerTabs;
    /**
     * Incoming-calls mode seen at the last resume. It starts as null, so the first resume in
     * "push" mode registers the push handler.
     */
    private String mLastIncomingCallMode;
    private BackToCallView mBackToCallView;
    private ImageView mBrowserButton;
    private TabFragmentHandler mTabFragmentHandler;
    /**
     * Set by updatedOrder so that the next tab preference change skips rebuilding the fragments it
     * has just reordered; onKeyChanged clears it.
     */
    private boolean mTabSwiped;
    private Toolbar mToolbar;
    /**
     * Tab order currently shown; showTabs compares it with a freshly built order to decide whether
     * to rebuild.
     */
    private TabOrder mCurrentTabOrder;
    private HomeActionBarAdapter mHomeActionBarAdapter;
    private InputMethodManager mInputMethodManager;
    private DndAutoView mDndAutoView;
    private T9ContactsControl mT9ContactsControl;
    /**
     * Created only after location permission is granted, at most once per instance, and
     * unregistered in onDestroy.
     */
    private LocationSwitchStateReceiver mLocationSwitchStateReceiver;
    /**
     * Denied-permission snackbar, kept so that repeated resumes don't stack new ones while one is
     * still shown or queued.
     */
    private Snackbar mDeniedSnack;
    /**
     * Built on first use and reused afterwards, so only one GPS prompt exists per instance.
     */
    private AlertDialog mEnableLocationDialog;
    /**
     * Held in a field so each call in onResumeFragments passes the same observer; re-observing
     * with the same instance and owner doesn't add a second registration.
     */
    private final Observer<Boolean> mInMeetingObserver = this::onInMeetingChanged;

    /**
     * Wraps the single action into a DialActionSet and hands the number's text to
     * Utils.performCallAction with "dialer" as the source.
     */
    private void dialViaIntent(TelecomNumber phoneNumber, DialAction dialAction) {
        String extra = phoneNumber.toString();
        DialActionSet actionSet = DialActionSet.dialActionSetForDialAction(dialAction);
        Utils.performCallAction(extra, actionSet, "dialer", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Marked before any other check, so even an intent skipped below is never processed twice.
        if (intent.getBooleanExtra(EXTRA_INTENT_PROCESSED, false)) {
            return;
        }
        intent.putExtra(EXTRA_INTENT_PROCESSED, true);

        // An intent replayed from the recent-apps list carries its old action; returning here
        // keeps it from dialing or switching tabs again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            // The array extra carries the number at index 0 and the dial action at index 1, in
            // that order.
            case "cz.dorvezo.softphone.ROUTER_PHONE":
                Parcelable[] parcelables = intent.getParcelableArrayExtra("cz.dorvezo.softphone.ROUTER_PHONE");
                onPhoneNumber((TelecomNumber) parcelables[0], (DialAction) parcelables[1]);
                break;
            case ACTION_MISSED_CALL: {
                HistoryFragment fragment = mTabFragmentHandler.findTabFragment(HistoryFragment.class);
                // The history stream timestamp is set before the tab switch, so the history
                // fragment already treats the missed call as seen.
                if (fragment != null)
                    fragment.setStreamLastSeenTimestamp();
                tryChangeTabTo(Tab.HISTORY, null);
                break;
            }
            case ACTION_MESSAGE: {
                tryChangeTabTo(Tab.MESSAGES, null);
                String streamKey = intent.getStringExtra("streamKey");
                if (streamKey != null) {
                    Intent detailIntent = new Intent(this, MessageDetailActivity.class);
                    detailIntent.putExtras(intent.getExtras());
                    startActivity(detailIntent);
                }
                break;
            }
            case ACTION_SHOW_TAB: {
                String tabId = intent.getStringExtra(EXTRA_TAB_ID);
                if (tabId != null) {
                    // The Uri extra's query parameters become a URLCommand that the target tab
                    // fragment receives after the switch.
                    tryChangeTabTo(tabId, UrlCommandService.URLCommand.fromUri((Uri) intent.getParcelableExtra(EXTRA_TAB_QUERY_PARAMS)));
                }
                break;
            }
            case Intent.ACTION_MAIN:
                break;
            default:
                LOG.error("Unhandled action: " + action);
        }
    }

    /**
     * Does nothing until both the pager and a tab order exist, which is not the case before
     * onCreate and the first showTabs. Otherwise it scrolls to the tab's position with animation
     * and then passes the command, which may be null, to that tab's fragment.
     */
    private void tryChangeTabTo(Tab tab, UrlCommandService.URLCommand params) {
        cz.dorvezo.widget.ViewPager viewPager = mViewPager;
        TabOrder tabOrder = mCurrentTabOrder;
        if (viewPager != null && tabOrder != null) {
            viewPager.setCurrentItem(tabOrder.getTabPosition(tab), true);
            mTabFragmentHandler.getFragment(tab).handleUrlCommand(params);
        }
    }

    /**
     * Resolves a tab tag to a Tab in the current order, then delegates; it is a no-op when no
     * order is known yet.
     */
    private void tryChangeTabTo(String tab, UrlCommandService.URLCommand params) {
        if (mCurrentTabOrder != null) {
            tryChangeTabTo(mCurrentTabOrder.findTabByTag(tab), params);
        }
    }

    private void showContactsPermissionDialog(final Runnable onPermissionsGranted) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.contacts_intent_permissions_message));
        // The callback runs only when every contact permission in the request is granted; a
        // partial grant or a dismissal leaves the number unresolved.
        builder.setPositiveButton(R.string.grant, (dialog, which) -> Permissions.CONTACT.request(result -> {
            if (result.allGranted()) {
                LOG.info("Contact permission granted");
                onPermissionsGranted.run();
            }
        }));
        builder.setNegativeButton(R.string.dismiss, (dialog, which) -> {});
        builder.show();
    }

    /**
     * Reads the first phone number row behind the contact Uri; a null cursor or an empty result
     * falls back to parsing an empty string. try-with-resources closes the cursor on every path.
     */
    private TelecomNumber getContact(TelecomNumber phoneNumber) {
        String number;
        Uri uri = phoneNumber.getContactUri();
        try (Cursor cursor = getContentResolver().query(uri, new String[] { CommonDataKinds.Phone.NUMBER }, null, null, null)) {
            number = (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : "";
        }
        return TelecomNumber.parse(number);
    }

    /**
     * Switches to the keypad first and then fills the number; if no keypad fragment exists in the
     * current tabs, the number is dropped.
     */
    private void showNumberOnDialPad(TelecomNumber phoneNumber) {
        tryChangeTabTo(Tab.KEYPAD, null);
        KeypadFragment fragment = mTabFragmentHandler.findTabFragment(KeypadFragment.class);
        if (fragment != null) {
            fragment.fillNumber(phoneNumber.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted before the early exit, because finishing here still leads to onDestroy, which
        // decrements.
        sInstanceCounter++;
        // While the app is terminating or not provisioned, the home screen never builds its views.
        if (Instance.State.isTerminating() || !SoftphoneApplication.instance().isProvisioned()) {
            ExitActivity.invoke();
            finish();
            return;
        }

        setContentView(R.layout.home);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mToolbar = findViewById(R.id.toolbar);
        mHomeActionBarAdapter = new HomeActionBarAdapter(this, mToolbar);
        setSupportActionBar(mToolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // Hiding the title and zeroing the insets lets the custom toolbar content use the full
        // width.
        mToolbar.setContentInsetsAbsolute(0, 0);

        mViewPager = findViewById(R.id.pager);
        mViewPagerTabs = findViewById(R.id.tabs);

        mSelectAccountButton = findViewById(R.id.tvSelectAccountView);
        CheatSheet.setup(mSelectAccountButton);

        mBalanceView = findViewById(R.id.tv_account_balance);
        mAccountLayout = findViewById(R.id.account_layout);
        CheatSheet.setup(mAccountLayout);
        mLineAfterAccountButton = findViewById(R.id.line_after_account_button);
        mBackToCallView = findViewById(R.id.back_to_call);
        mBrowserButton = findViewById(R.id.browser_btn);
        mDndAutoView = findViewById(R.id.dnd_auto_view);
        mT9ContactsControl = findViewById(R.id.t9_contacts_control);

        if (mTabFragmentHandler == null || savedInstanceState == null) {
            mTabFragmentHandler = new TabFragmentHandler(this);
        }

        // On recreation the last position, tab order and dialog flag are restored, and fragments
        // are recreated from the saved order when the handler holds none.
        if (savedInstanceState != null ) {
            mTabFragmentHandler.updateCurrentPosition(savedInstanceState.getInt(LAST_TAB_POSITION));
            mCurrentTabOrder = savedInstanceState.getParcelable(CURRENT_TAB_ORDER);
            sNewAccountDialogShown |= savedInstanceState.getBoolean(NEW_ACCOUNT_SHOWN, false);
            if (mTabFragmentHandler.getTabFragmentsCount() <= 0) {
                mTabFragmentHandler.createTabs(mCurrentTabOrder);
            }
        }

        if (SoftphoneApplication.instance().isTestProvisioning()) {
            TextView editableLabel = findViewById(R.id.editable_label);
            editableLabel.setVisibility(View.VISIBLE);
        }

        // Each fragment the manager restored is removed synchronously with commitNow, so the pager
        // starts from an empty manager and gets its pages only from TabFragmentHandler.
        for (Fragment oldFragment : getSupportFragmentManager().getFragments()) {
            if (oldFragment == null)
                continue;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(oldFragment);
            transaction.commitNow();
        }
        mPagerAdapter = new PagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        mViewPagerTabs.setViewPager(mViewPager);
        mViewPagerTabs.setTabOrderListener(this);
        // Saving is off for the pager and the tab strip, so they don't restore their own page; the
        // position comes from LAST_TAB_POSITION instead.
        mViewPager.setSaveEnabled(false);
        mViewPagerTabs.setSaveEnabled(false);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.getAdapter().notifyDataSetChanged();

        // The external browser button appears only when that preference is on. The intent is
        // resolved before starting it, because startActivity throws when nothing can handle a view
        // intent.
        if (SoftphoneGuiContext.instance().externalBrowserTab.get()) {
            mBrowserButton.setVisibility(View.VISIBLE);
            mBrowserButton.setOnClickListener((v) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getTabUrl()));
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL) != null) {
                    startActivity(intent);
                } else {
                    LOG.warning("Could not find activity for browser button intent.");
                }
            });
        }

        // The layout, the balance and the name all open the same account picker dialog.
        View.OnClickListener selectAccountListener = v -> SelectAccountFragment.newInstance().show(getSupportFragmentManager(), "SelectAccountFragment");

        mAccountLayout.setOnClickListener(selectAccountListener);
        mBalanceView.setOnClickListener(selectAccountListener);
        mSelectAccountButton.setOnClickListener(selectAccountListener);

        SoftphoneGuiContext preferences = SoftphoneGuiContext.instance();
        // Changes to these preference keys arrive in onKeyChanged, which rebuilds the tabs; the
        // registration is removed in onDestroy.
        preferences.register(this,
                preferences.contactSources,
                preferences.messageActivationState,
                preferences.tabOrder,
                preferences.initialTab
        );
        checkForDndAndAuto();

        mBackToCallView.setOnClickListener(view -> {
            // An ongoing meeting takes priority. Otherwise a redirect still in the SourceAssigned
            // state is cancelled before the call screen is shown, so the call stays on this
            // device.
            if (MeetingController.Companion.getInstance().isInMeeting().getValue()) {
                triggerMeeting();
            } else {
                CallRedirectionManager pushHandler = SDKServices.get(CallRedirectionManager.class);
                if (pushHandler.getState() == RedirectState.SourceAssigned) {
                    pushHandler.cancelRedirect();
                }
                triggerInCallScreen();
            }
        });
    }

    /**
     * Refreshes the DND and auto indicator for the current default account; it is called after
     * every account display update.
     */
    private void checkForDndAndAuto() {
        mDndAutoView.checkForDndAndAuto(Instance.Registration.getDefaultAccountId());
    }

    /**
     * If the order has a tab at index getMaxTabs(), tabs overflow the strip, and the options menu
     * is rebuilt to list them.
     */
    public void createTabs(TabOrder tabOrder) {
        mTabFragmentHandler.createTabs(tabOrder);
        if (tabOrder.tabForPosition(TabOrder.getMaxTabs()) != null) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Runs once per process because of the static flag. With no accounts, or only a single GSM
     * account, it first gives a pending reset the chance to run; if a reset is scheduled it
     * returns without setting the flag, otherwise it opens the new-account form. Either way it
     * then resets the tab position and reapplies the tabs.
     */
    public void showAccount() {
        if (!sNewAccountDialogShown) {
            int accountCount = Instance.Registration.getAccountCount();
            if (accountCount < 1 || (accountCount == 1 && Instance.Registration.getAccount(0).getType() == AccountType.GSM)) {
                if (SoftphoneApplication.instance().doResetIfNeeded(AndroidUtil.getContext())) {
                    // Reset scheduled
                    return;
                }

                createNewAccount();
            } else {
                updateAccountStateDisplay();
            }

            mTabFragmentHandler.resetCurrentPosition();
            showTabs();

            sNewAccountDialogShown = true;
        }
    }

    /**
     * Static so callers without an activity can open the settings form in new-account mode; the
     * label extra is the string resource id written as text.
     */
    public static void createNewAccount() {
        Context context = AndroidUtil.getContext();
        context.startActivity(
                new Intent(context, PreferencesActivity.class)
                        .putExtra("FORM_NAME", "settings")
                        .putExtra("INTENT_EXTRA_NEW_ACCOUNT", true)
                        .putExtra("LABEL", String.valueOf(R.string.settings))
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only when the location policy applies. A missing permission shows the denied snackbar
        // for the first location permission string. A held permission builds an all-granted result
        // and reuses handlePermissionResult to register the receiver and check GPS.
        if (LocationPermissionFragment.checkIfLocationPolicyRequired()) {
            if (!AndroidUtil.checkPermission(Permissions.LOCATION)) {
                handlePermissionDenied(Permissions.LOCATION.getPermissionStrings()[0]);
            } else {
                Map<String, Permission.Status> grantStatus = new HashMap<>();
                for (String location : Permissions.LOCATION.getPermissionStrings()) {
                    grantStatus.put(location, Permission.Status.Granted);
                }
                handlePermissionResult(AggregatePermissionResult.of(grantStatus));
            }
        }

        // showAccount has its own once-per-process guard, so repeated resumes with no accounts
        // don't reopen the form.
        if (Instance.Registration.getAccountCount() <= 0) {
            showAccount();
        }

        String incomingCallsMode = GuiContext.instance().incomingCallsMode.get();
        // Push registration happens only on the change into "push" mode, not on every resume that
        // stays in it.
        if (!"push".equals(mLastIncomingCallMode) && "push".equals(incomingCallsMode)) {
            SoftphoneApplication.instance().getPushHandler().register();
        }
        mLastIncomingCallMode = GuiContext.instance().incomingCallsMode.get();

        // The account display, tabs, titles and DND state are checked again on every resume.
        updateAccountStateDisplay();
        showTabs();
        updateTabTitles();
        checkForDndAndAuto();

        // The battery optimization prompt needs at least one enabled account and no unfinished
        // calls, so it never interrupts a call.
        if (AccountExt.filterAccounts(AccountExt.AccountFilter.Enabled).findAny().isPresent()) {
            if (Instance.Calls.getNonTerminalCount() <= 0) {
                if(BatteryOptimizationUtil.shouldShowDialogOnHomeScreen()){
                    startActivity(BatteryOptimizationUtil.getIgnoreIntent());
                }
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Observed here rather than in onCreate, so the back-to-call strip follows meeting state
        // only while fragments are resumed; the observer is removed automatically with the
        // lifecycle.
        MeetingController.Companion.getInstance().isInMeeting().observe(this, mInMeetingObserver);
        mBackToCallView.updateView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LAST_TAB_POSITION, mTabFragmentHandler.getCurrentPosition());
        outState.putBoolean(NEW_ACCOUNT_SHOWN, sNewAccountDialogShown);
        outState.putParcelable(CURRENT_TAB_ORDER, mCurrentTabOrder);
    }

    /**
     * Rebuilds the fragments only when TabOrder.build() differs from the shown order; the adapter
     * is set again and notified because setting an already set adapter doesn't refresh pages. The
     * page is then chosen: the initial tab when the initial tab setting changed or no position is
     * stored (-1), otherwise the tab at the mirrored stored position in the new order, and the
     * initial tab again when no tab sits there.
     */
    private void showTabs() {
        final TabOrder newTabOrder = TabOrder.build();
        boolean initialTabChanged = mCurrentTabOrder != null && newTabOrder.getInitialTab() != mCurrentTabOrder.getInitialTab();
        if (!newTabOrder.equals(mCurrentTabOrder)) {
            createTabs(newTabOrder);
            mCurrentTabOrder = newTabOrder;
            mViewPager.setAdapter(mPagerAdapter);
            mViewPagerTabs.setViewPager(mViewPager);
            //need to notify about change because setting the adapter is
            // not enough when it's already set
            mPagerAdapter.notifyDataSetChanged();
        }

        int reqCurrentPos;
        int updatedCurrentTab = mTabFragmentHandler.getCurrentPosition();
        if (initialTabChanged || updatedCurrentTab == -1) {
            reqCurrentPos = mPagerAdapter.getRtlPosition(newTabOrder.getInitialTabPos());
        } else {
            updatedCurrentTab = mPagerAdapter.getRtlPosition(updatedCurrentTab);
            Tab tab = newTabOrder.tabForPosition(updatedCurrentTab == -1 ? mViewPager.getCurrentItem() : updatedCurrentTab);
            reqCurrentPos = newTabOrder.getTabPosition(tab);
            if (tab == null || reqCurrentPos < 0) {
                reqCurrentPos = newTabOrder.getInitialTabPos();
            }

            mTabFragmentHandler.updateCurrentPosition(updatedCurrentTab);
        }

        mViewPager.setCurrentItem(reqCurrentPos);
        // The offscreen limit equals the page count, so every tab fragment stays alive while
        // swiping.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        // Called by hand because setCurrentItem doesn't report a page that is already current, and
        // the handler still needs to learn the position.
        onPageSelected(reqCurrentPos);
    }

    @Override
    protected void onDestroy() {
        // The counter mirrors the increment in onCreate; web views are destroyed only when no
        // other home instance is alive.
        sInstanceCounter--;

        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }

        if (mLocationSwitchStateReceiver != null) {
            unregisterReceiver(mLocationSwitchStateReceiver);
        }

        // Guarded because an instance that finished early in onCreate never registered for
        // preference changes.
        if (Instance.preferences != null && GuiContext.instance().isRegistered(this)) {
            GuiContext.instance().unregister(this);
        }
        if (sInstanceCounter == 0) {
            DorvezoWebView.destroyAllWebViews();
        }
        super.onDestroy();
    }

    @Override
    public HomeActionBarAdapter getHomeActionBarAdapter() {
        return mHomeActionBarAdapter;
    }

    @Override
    public void onEditModeChange(boolean isInEditMode) {
        if (mViewPager != null)
            mViewPager.setSwipingEnabled(!isInEditMode);
    }

    @Override
    public void updatedOrder(String order) {
        mTabSwiped = true;
        mTabFragmentHandler.updateFragmentsOrder(mCurrentTabOrder, order);
        mPagerAdapter.notifyDataSetChanged();
        SoftphoneGuiContext.instance().userTabOrder.set(order);
    }

    public T9ContactsControl getT9ContactsControl() {
        return mT9ContactsControl;
    }

    /**
     * A number picked from contacts is first resolved through the contacts provider; this method
     * then runs again with the resolved number, which reaches the dial branch. With a dial action
     * the call starts at once and the task may move to the back; without one the number is only
     * placed on the keypad.
     */
    private void onPhoneNumber(TelecomNumber phoneNumber, DialAction dialAction) {
        Runnable dial = () -> {
            if (dialAction != null) {
                dialViaIntent(phoneNumber, dialAction);
                hideActivityTaskIfApplicable();
            } else {
                showNumberOnDialPad(phoneNumber);
            }
        };
        if (phoneNumber.isFromContacts()) {
            Runnable contact = () -> onPhoneNumber(getContact(phoneNumber), dialAction);
            //we don't have permissions to read the contacts, we need to ask user to grant them
            if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) {
                LOG.warning("Contacts permission missing.");
                showContactsPermissionDialog(contact);
            } else {
                contact.run();
            }
        } else {
            dial.run();
        }
    }

    @Override
    public ContactPicker getContactPicker() {
        return mContactPicker;
    }

    @Override
    public FileChooser getFileChooser() {
        return mFileChooser;
    }

    public int getTabHeight() {
        // Bottom edge of the tab strip within its parent, which fragments can use as a vertical
        // offset.
        return mViewPagerTabs.getBottom();
    }

    /**
     * Rebuilds the options panel from scratch: a settings item, then one item per tab the strip
     * can't show. Each tab item's id is its position, starting at getMaxTabs(). If that returned 4
     * and the order held 6 tabs, items 4 and 5 would be added.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            menu.clear();
            super.onCreatePanelMenu(featureId, menu);
            menu.add(Menu.NONE, MENU_SETTINGS, 0, R.string.settings);
            int position = TabOrder.getMaxTabs();
            Tab tab;

            //add tabs otherwise inaccessible from the tab strip
            while ((tab = mCurrentTabOrder.tabForPosition(position)) != null) {
                menu.add(MENU_GROUP_TABS, position++, 0, Tab.getTabNameRes(tab));
            }
            ViewUtil.API.applyFontToMenu(menu, false);

            return menu.hasVisibleItems();
        } else {
            return super.onCreatePanelMenu(featureId, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_GROUP_TABS) {
            Tab tab = mCurrentTabOrder.tabForPosition(item.getItemId());
            if (tab != null) {
                startActivity(new Intent(this, TabActivity.class).putExtra("INTENT_EXTRA_TAB", tab.tag));
                return true;
            }
        }
        if (item.getItemId() == MENU_SETTINGS) {
            Intent i = new Intent(this, PreferencesActivity.class)
                    .putExtra("FORM_NAME", "settings")
                    .putExtra("LABEL", String.valueOf(R.string.settings));
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int currentTab = mViewPagerTabs.getCurrentTab();
            HomeFragment currentTabFragment = mTabFragmentHandler.getTabFragment(currentTab);
            if (currentTab >= 0 && currentTabFragment!= null && currentTabFragment.onBackPressed()) {
                return true;
            }
        }

        int keypadTab = mCurrentTabOrder.getTabPosition(Tab.KEYPAD);
        if (mViewPagerTabs.getCurrentTab() == keypadTab) {
            KeypadFragment fragment = mTabFragmentHandler.findTabFragment(KeypadFragment.class);
            if (fragment != null && fragment.onKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A single state colour is applied as a 1dp stroke and as the text colour. Two colours start
     * an endless reversing animation between them, 600 ms per direction. Any earlier animation is
     * ended first so two animators never write the same views.
     */
    public void setRegistrationState(View view, RegistrationState registrationState) {
        List<Integer> colors = Utils.getRegistrationStateColorArray(registrationState);
        if (colors.size() == 1) {
            if (mValueAnimator != null) {
                mValueAnimator.end();
            }
            int color = colors.get(0);

            //verify whether outgoing communication is allowed and modify UI up to it
            color = AccountExt.findDefaultAccount().flatMap(account -> {
                if (SoftphoneGuiContext.instance().isCurrentWifiSSIDAllowed(account.getId())
                        && SoftphoneGuiContext.instance().isCommunicationAllowed(account.getId())) {
                    if (registrationState == RegistrationState.Registered
                            && AccountUtil.isAccountForwardingEnabled(account)) {
                        return Optional.of(Theme.getColorInt("@status_forwarding"));
                    }

                    return Optional.empty();
                }
                else {
                    return Optional.of(Theme.getColorInt("@status_error"));
                }
            }).orElse(colors.get(0));

            ((GradientDrawable) view.getBackground()).setStroke(Units.dp(1), color);
            mSelectAccountButton.setTextColor(color);
        } else {
            if (mValueAnimator != null) {
                mValueAnimator.end();
            }
            mValueAnimator = new ValueAnimator();
            mValueAnimator.setIntValues(colors.get(0), colors.get(1));
            mValueAnimator.setEvaluator(new ArgbEvaluator());
            mValueAnimator.addUpdateListener(valueAnimator -> {
                int color = (Integer) valueAnimator.getAnimatedValue();
                ((GradientDrawable) view.getBackground()).setStroke(Units.dp(1), color);
                mSelectAccountButton.setTextColor(color);
            });
            mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(600);
            mValueAnimator.start();
        }
    }

    /**
     * Starts from the "no account" label and the None state, then fills in the default account's
     * name, balance, state and voicemail button. The width of the name and the balance is split by
     * text length through Utils.adjustViewWeights. For "Office" and "12.50 EUR" the lengths 6 and
     * 9 are passed, each with its own ViewWeightHandler bounds.
     */
    private void updateAccountStateDisplay() {
        RegistrationState regState = RegistrationState.None;
        String accountId = Instance.Registration.getDefaultAccountId();
        String accountName = getString(R.string.registration_state_no_account);

        HashMap<ViewWeightHandler, Float> viewWeightHandlerMap = new HashMap<>();

        if (accountId != null) {
            SoftphoneGuiContext preferences = SoftphoneGuiContext.instance();

            // A missing account name becomes null, which the length calculation below treats as 0.
            accountName = AccountUtil.getAccountName(accountId).orElse(null);
            String balance = Instance.Registration.getBalance(accountId).balanceString;
            boolean shouldShowBalance = !TextUtils.isEmpty(balance) && preferences.showBalance.get();
            if (shouldShowBalance) {
                viewWeightHandlerMap.put(new ViewWeightHandler(mBalanceView, 0.5f, 0.3f), (float) balance.length());
            }

            mLineAfterAccountButton.setVisibility(shouldShowBalance ? View.VISIBLE : View.GONE);
            mBalanceView.setVisibility(shouldShowBalance ? View.VISIBLE : View.GONE);
            mBalanceView.setText(balance);

            // A disabled account keeps the None state, so it is drawn the same as having no
            // account.
            if (Instance.Registration.isAccountEnabled(accountId)) {
                regState = Instance.Registration.getRegistrationState(accountId);
            }

            // If keypad exists, change voicemail icon for account
            KeypadFragment fragment = mTabFragmentHandler.findTabFragment(KeypadFragment.class);
            if (fragment != null) {
                final Voicemail.Record voicemail = Instance.Registration.getVoicemail(accountId);
                fragment.setupVoicemailButtonForAccount(accountId, voicemail);
            }
        } else {
            mLineAfterAccountButton.setVisibility(View.GONE);
            mBalanceView.setText(null);
        }

        mSelectAccountButton.setText(accountName);
        final int accountNameLength = accountName != null ? accountName.length() : 0;
        viewWeightHandlerMap.put(new ViewWeightHandler(mSelectAccountButton, 0.7f, 0.5f), (float) accountNameLength);
        Utils.adjustViewWeights(viewWeightHandlerMap);

        // The accessibility description combines the shown name with the state label, so screen
        // readers announce both.
        mAccountLayout.setContentDescription(AndroidUtil.getResources().getString(R.string.tb_account_status, mSelectAccountButton.getText(), regState.getLabel()));
        setRegistrationState(mAccountLayout.findViewById(R.id.account_oval), regState);

        checkForDndAndAuto();
    }

    @Override
    public void onBackPressed() {
        // While any call is unfinished, back opens the call screen instead of leaving; otherwise
        // the tab handler decides whether the default back runs.
        if (Instance.Calls.getNonTerminalCount() > 0) {
            triggerInCallScreen();
        } else if (mTabFragmentHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Pager positions are mirrored back to the handler's logical order before comparing. A
        // repeated selection is ignored, so the menu is rebuilt only on a real tab change.
        position = mPagerAdapter.getRtlPosition(position);

        if (mTabFragmentHandler.isPositionSameAsCurrent(position)) {
            return;
        }
        invalidateOptionsMenu();

        mTabFragmentHandler.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The soft keyboard is hidden as soon as a swipe starts or settles, so it doesn't stay
        // over the next tab.
        if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING) {
            mInputMethodManager.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
        }
    }

    @Override
    public void onBalance(String userName, Balance.Record record) {
        updateAccountStateDisplay();
    }

    @Override
    public void onCallStateChanged(CallEvent callEvent, Call.State newState) {
        // Ringing and trying states update the strip after 100 ms; other states update it at once.
        switch (newState) {
            case IncomingRinging:
            case Trying:
                // Update the back-to-call view after a short delay
                AndroidUtil.handler.postDelayed(() -> mBackToCallView.updateView(), 100);
                break;
            default:
                mBackToCallView.updateView();
                break;
        }
    }

    @Override
    public void onControlledCallChanged(CallEvent event, boolean controlled) {
        mBackToCallView.updateView();
    }

    @Override
    public void onCallHoldStateChanged(CallEvent callEvent, Call.HoldStates holdState) {
        mBackToCallView.updateView();
    }

    @Override
    public void onCallRepositoryChanged() {
        mBackToCallView.updateView();
    }

    @Override
    public void onRegistrationStateChanged(String userName, RegistrationState registrationState) {
        updateAccountStateDisplay();
    }

    @Override
    public void onNetworkChangeDetected(Network network) {
        updateAccountStateDisplay();
    }

    private void hideActivityTaskIfApplicable() {
        // Moves the task to the back only when the referrer is another package, so after dialing
        // on behalf of an external app the user returns to it.
        String referrer = getReferrer() == null ? null : getReferrer().toString();
        if (referrer != null && !referrer.contains(getPackageName())) {
            moveTaskToBack(true);
        }
    }

    private void updateTabTitles() {
        mViewPagerTabs.setTabTitles();
    }

    @Override
    public void onKeyChanged(Preferences.Key<?> key) {
        SoftphoneGuiContext preferences = SoftphoneGuiContext.instance();
        // Handles only tab-related keys and the tab titles setting; other keys are ignored.
        if (key.equals(preferences.contactSources) || key.equals(preferences.messageActivationState)
                || key.equals(preferences.initialTab) || key.equals(preferences.tabOrder)) {
            // Merges a new app tab order into the user's saved order: tabs no longer present are
            // dropped and new ones are appended, keeping the user's sequence. With order
            // "keypad,history,contacts" and user order "history,messages,keypad", "messages" is
            // removed and "contacts" appended, giving "history,keypad,contacts".
            if (key.equals(preferences.tabOrder)
                    && !TextUtils.isEmpty(preferences.userTabOrder.get())) {
                List<String> newUserTabOrder = new ArrayList<>(Arrays.asList(preferences.tabOrder.get().split(",")));
                List<String> currentUserTabOrder = new ArrayList<>(Arrays.asList(preferences.userTabOrder.get().split(",")));

                currentUserTabOrder.removeAll(
                        currentUserTabOrder.stream().filter(tab -> !newUserTabOrder.contains(tab)).collect(Collectors.toList()));
                currentUserTabOrder.addAll(
                        newUserTabOrder.stream().filter(tab -> !currentUserTabOrder.contains(tab)).collect(Collectors.toList()));

                StringBuilder userTabOrder = new StringBuilder();
                for (String tab : currentUserTabOrder) {
                    // A comma goes in only before the second and later entries, so the stored list
                    // has no leading or trailing separator.
                    if (!TextUtils.isEmpty(userTabOrder.toString())) {
                        userTabOrder.append(",");
                    }
                    userTabOrder.append(tab);
                }

                preferences.userTabOrder.set(userTabOrder.toString());
            }

            // The rebuild is posted to the handler so it runs after the current callback; it is
            // skipped once after a drag reorder, and the flag is cleared in either case.
            if (!mTabSwiped) {
                AndroidUtil.handler.post(this::showTabs);
            }
            mTabSwiped = false;
        } else if (key.equals(preferences.showTabTitles)) {
            if (mViewPagerTabs != null) {
                updateTabTitles();
            }
        }
    }

    /**
     * No-op when the keypad tab isn't among the current fragments.
     */
    public void clearDialedNumber() {
        KeypadFragment keypadFragment = mTabFragmentHandler.findTabFragment(KeypadFragment.class);
        if (keypadFragment != null) {
            keypadFragment.clearDialedNumber();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The account picker reports changes back here, so the toolbar refreshes after a switch.
        if (fragment instanceof SelectAccountFragment) {
            ((SelectAccountFragment) fragment).setOnAccountChangeListener(this);
        }
    }

    @Override
    public void onAccountChanged() {
        updateAccountStateDisplay();
    }

    @Override
    public void onAccountDndChanged() {
        checkForDndAndAuto();
    }

    public static void setNewAccountShown() {
        sNewAccountDialogShown = true;
    }

    /**
     * Pager adapter backed by TabFragmentHandler: pages are looked up by mirrored position, and
     * each add or remove notifies the pager.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public HomeFragment getItem(int position) {
            // A null here means the handler created fewer fragments than the pager counts, so it
            // fails at once instead of showing an empty page.
            HomeFragment fragment = mTabFragmentHandler.getTabFragment(getRtlPosition(position));
            //it must not be null, in this case we created wrong number of fragments while creating tabs
            Objects.requireNonNull(fragment);
            return fragment;
        }

        /**
         * Tells pager that the fragment has changed its position, i.e. it has been resorted.
         *
         * @param object fragment to reposition in the pager
         * @return {@value FragmentStatePagerAdapter#POSITION_NONE} if fragment is not present
         * anymore, otherwise the new position of the fragment
         */
        @Override
        public int getItemPosition(Object object) {
            int position = (object instanceof HomeFragment)
                    ? mTabFragmentHandler.getFragmentPos((HomeFragment) object) : -1;
            return position < 0 ? POSITION_NONE : position;
        }

        @Override
        public int getCount() {
            return mTabFragmentHandler.getTabFragmentsCount();
        }

        public Tab getTab(int position) {
            // Throws when the order has no tab at that position, with the handler's fragment count
            // in the message.
            Tab tab = (Tab) mCurrentTabOrder.tabForPosition(position);
            if (tab == null) {
                throw new IndexOutOfBoundsException(String.format(Locale.ROOT, "Wrong tab #%d of %d", position, mTabFragmentHandler.getTabFragmentsCount()));
            }
            return tab;
        }

        public int getTabPosition(Tab tab) {
            return mCurrentTabOrder.getTabPosition(tab);
        }

        public void removeFragment(HomeFragment fragment) {
            mTabFragmentHandler.removeTabFragment(fragment);
            // Notifying makes the pager call getItemPosition again, so the removed fragment gets
            // POSITION_NONE and its page goes away.
            notifyDataSetChanged();
        }

        public void addFragment(HomeFragment fragment) {
            // Appends after the last fragment the handler holds.
            addFragment(mTabFragmentHandler.getTabFragmentsCount(), fragment);
        }

        public void addFragment(int pos, HomeFragment fragment) {
            mTabFragmentHandler.addTabFragment(pos, fragment);
            notifyDataSetChanged();
        }

        /**
         * Adjusts a position for RTL layouts.
         *
         * @param position position to adjust
         * @return modified position in case of RTL layout, unmodified position if different layout.
         */
        private int getRtlPosition(int position) {
            // In RTL, position p maps to count - 1 - p; with 4 tabs, 0 becomes 3 and 3 becomes 0.
            // The mapping is its own inverse.
            return ViewUtil.API.isRtl() ? mTabFragmentHandler.getTabFragmentsCount() - 1 - position : position;
        }
    }

    /**
     * Item id of the settings entry, which sits in the Menu.NONE group.
     */
    public static final int MENU_SETTINGS = 0;

    /**
     * Group of the overflow tab items, separate from the settings group, so onOptionsItemSelected
     * can read their ids as tab positions.
     */
    public static final int MENU_GROUP_TABS = Menu.NONE + 1;

    /**
     * Follows the system location switch: turning it on closes the GPS prompt, and turning it off
     * reopens the prompt only while permission is held.
     */
    private class LocationSwitchStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                if (isLocationEnabled()) {
                    closeEnableGpsLocationDialog();
                } else if (AndroidUtil.checkPermission(Permissions.LOCATION)) {
                    showEnableGpsLocationDialog();
                }
            }
        }
    }

    /**
     * While a denied snackbar is shown or queued, it is only dismissed once the permission is
     * granted. Otherwise a new one is built whose action asks for the permission again. When no
     * rationale is to be shown, the action opens app settings instead, and a snackbar appears only
     * when Permissions allows one.
     */
    private void handlePermissionDenied(String permissionRequested) {
        if (mDeniedSnack != null && mDeniedSnack.isShownOrQueued()) {
            if(AndroidUtil.checkPermission(permissionRequested)) {
                mDeniedSnack.dismiss();
                mDeniedSnack = null;
            }
        } else {
            String string = AndroidUtil.getResources().getString(R.string.grant);
            Runnable runnable = () -> Permissions.LOCATION.request(this::handlePermissionResult);
            if (!Permission.shouldShowPermissionRationale(permissionRequested, this)) {
                string = AndroidUtil.getResources().getString(R.string.settings);
                runnable = Util::showAppSettings;
            }

            if (Permissions.shouldShowPermissionDeniedSnack(permissionRequested)) {
                mDeniedSnack = new Permissions.PermissionDeniedSnackBarBuilder(this, getContentView())
                        .withMessage(R.string.grant_location_permission_default_text)
                        .withAction(string, runnable)
                        .withCallback(
                                TrackingNative.Factory.permissionSnack(getService(TrackingNative.class),
                                        permissionRequested))
                        .buildAndShow();
            } else {
                mDeniedSnack = null;
            }
        }
    }

    private void handlePermissionResult(AggregatePermissionResult result){
        // Registers the provider-change receiver once, then matches the GPS prompt to the current
        // switch state. A result with any denial changes nothing.
        if (result.allGranted()) {
            if (mLocationSwitchStateReceiver == null) {
                mLocationSwitchStateReceiver = new LocationSwitchStateReceiver();
                ContextCompat.registerReceiver(
                        this,
                        mLocationSwitchStateReceiver,
                        new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                        ContextCompat.RECEIVER_EXPORTED
                );
            }
            if (!isLocationEnabled()) {
                showEnableGpsLocationDialog();
            } else {
                closeEnableGpsLocationDialog();
            }
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locManager);
    }

    /**
     * The dialog is built on first use; show is skipped while it is already visible, so the resume
     * and the receiver can both call this.
     */
    private void showEnableGpsLocationDialog() {
        if (mEnableLocationDialog == null) {
            mEnableLocationDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.form_permissions_location)
                    .setMessage(R.string.please_enable_location)
                    .setPositiveButton(R.string.settings, (dialog, i) -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss())
                    .create();
            ViewUtil.setDialogShowListener(mEnableLocationDialog);
        }

        if (!mEnableLocationDialog.isShowing()) {
            mEnableLocationDialog.show();
        }
    }

    private void closeEnableGpsLocationDialog() {
        if (mEnableLocationDialog != null && mEnableLocationDialog.isShowing()) {
            mEnableLocationDialog.dismiss();
        }
    }

    private void onInMeetingChanged(final boolean isInMeeting) {
        // Only leaving a meeting refreshes the strip; entering one is handled by its click path.
        if (!isInMeeting) {
            mBackToCallView.updateView();
        }
    }

    private void triggerInCallScreen() {
        // The call screen opens only when the call handler has a controlled call; otherwise the
        // tap does nothing.
        if (getService(GuiCallHandler.class).getControlledCall() != null) {
            CallActivity.startCallActivity(this);
        }
    }

    private void triggerMeeting() {
        final Intent intent = new Intent(this, MeetingActivity.class);
        // The new-task flag starts the meeting screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }
}
