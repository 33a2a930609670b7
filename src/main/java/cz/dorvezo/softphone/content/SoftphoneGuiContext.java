/*
 * Java side of the softphone's GUI context, which native code reaches through the @JNI-marked
 * members and native methods. It declares the app's preference keys and fixes up related settings
 * whenever settings change. It keeps telephony pieces in step with the call integration mode: the
 * incoming GSM call receiver, native call logging, the phone account sync and, on newer platforms,
 * outgoing call handling. The Api23/Api28/Api29 chain, picked once per object from the SDK level,
 * decides which of these steps run and when the receiver is on. onInitialized runs that telephony
 * check and creates the quick dial and action button storage. In-app purchase checks report to
 * native code and count failures against a time-limited quota.
 */
package cz.dorvezo.softphone.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.content.UrlCommandProcessorJavaAppInterface;
import cz.dorvezo.forms.activity.AccountActivity;
import cz.dorvezo.iab.IabManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.ConfigCallback;
import cz.dorvezo.libsoftphone.data.BackupItem;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.internal.OEMUtil;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.call.CallRedirectionServiceImp;
import cz.dorvezo.softphone.call.NativeCallLogProvider;
import cz.dorvezo.softphone.contact.GoogleContactSourceAppInterface_Android;
import cz.dorvezo.softphone.contact.Office365AppInterface_Android;
import cz.dorvezo.softphone.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.sso.TokenChangeCallback;
import cz.dorvezo.softphone.tracking.firebase.FirebaseTracking;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.theme.ThemeUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import java.io.File;
import java.util.HashMap;

public class SoftphoneGuiContext extends GuiContext
{
	private static final Log LOG = new Log(SoftphoneGuiContext.class);

	public final Preferences.Key<Boolean> botherUserAboutDndAccess = new Preferences.Key<>("botherUserAboutDndAccess");
	public final Preferences.Key<Boolean> noFlags = new Preferences.Key<>("noFlags");
	public final Preferences.Key<String> showSmsTab = new Preferences.Key<>("showSmsTab");
	public final Preferences.Key<Boolean> confirmExit = new Preferences.Key<>("confirmExit");

	public final Preferences.Key<String> contactListDialActions = new Preferences.Key<>("contactListDialActions");
	public final Preferences.Key<String> contactDetailDialActions = new Preferences.Key<>("contactDetailDialActions");

	public final Preferences.Key<String> contactListDialActionsSmart = new Preferences.Key<>("contactListDialActionsSmart");
	public final Preferences.Key<String> contactDetailDialActionsSmart = new Preferences.Key<>("contactDetailDialActionsSmart");
	public final Preferences.Key<String> userTabOrder = new Preferences.Key<>("userTabOrder");
	public final Preferences.Key<String> tabOrder = new Preferences.Key<>("tabOrder");
	public final Preferences.Key<String> initialTab = new Preferences.Key<>("initialTab");
	public final Preferences.Key<Boolean> injectAppContacts = new Preferences.Key<>("injectAppContacts");
	public final Preferences.Key<String> customTabUrl = new Preferences.Key<>("customTabUrl");
	public final Preferences.Key<Boolean> incomingCallFullscreen = new Preferences.Key<>("incomingCallFullscreen");
	public final Preferences.ROKey<Boolean> isBusiness = new Preferences.ROKey<>("isBusiness");
	public final Preferences.Key<Boolean> recordAllCalls = new Preferences.Key<>("recordAllCalls");

	public final Preferences.Key<Boolean> adhocForwarding = new Preferences.Key<>("adhocForwarding");
	public final Preferences.Key<Boolean> voiceMailButtonAlwaysVisible = new Preferences.Key<>("vmButtonAlwaysVisible");

	public final Preferences.Key<Boolean> usePersistentNotification = new Preferences.Key<>("usePersistentNotification");
	public final Preferences.Key<Boolean> writeToNativeHistory = new Preferences.Key<>("writeToNativeHistory");

	/** number of unsuccessful in-app purchase verifications in a row */
	public final Preferences.Key<Integer> iabCheckFailures = new Preferences.Key<>("iabCheckFailures");

	public final Preferences.Key<Integer> lastUsedQDMode = new Preferences.Key<>("lastUsedQDMode");
	public final Preferences.ROKey<String> quickdialEditMode = new Preferences.ROKey<>("quickdialMode");

	/** time of the first unsuccessful in-app purchase verification in a row */
	public final Preferences.Key<Long> firstIabCheckFailureTime = new Preferences.Key<>("firstIabCheckFailureTime");
	public final Preferences.Key<Boolean> immediateDnd = new Preferences.Key<>("immediateDnd");
	public final Preferences.ROKey<Boolean> showImmediateDnd = new Preferences.ROKey<>("showImmediateDnd");
	public final Preferences.Key<Boolean> showAccountTitleInHistory = new Preferences.Key<>("showAccountTitleInHistory");
	public final Preferences.ROKey<Boolean> externalBrowserTab = new Preferences.ROKey<>("externalBrowserTab");
	public final Preferences.Key<String> sipCallInterruptionBehavior = new Preferences.Key<>("sipCallInterruptionBehavior");

	public final Preferences.Key<String> invitationMode = new Preferences.Key<>("invitationMode");

	public final Preferences.Key<String> quickdialTabUrl = new Preferences.Key<>("quickdialTabUrl");
	public final Preferences.Key<String> historyTabUrl = new Preferences.Key<>("historyTabUrl");
	public final Preferences.Key<String> contactsTabUrl = new Preferences.Key<>("contactsTabUrl");
	public final Preferences.ROKey<String> lastKnownSsoToken = new Preferences.ROKey<>("lastKnownSsoToken");

	/** Send DTMF codes from the main keypad */
	public final Preferences.Key<Boolean> sendDtmfCodesFromMainKeypad = new Preferences.Key<>("dtmfFromMainKeypad");
	public final Preferences.Key<Boolean> showCallthroughError = new Preferences.Key<>("showCallthroughError");
	public final Preferences.Key<Boolean> showBlfStatusText = new Preferences.Key<>("showBlfStatusText");
	public final Preferences.Key<Boolean> showTabTitles = new Preferences.Key<>("showTabTitles");
	public final Preferences.ROKey<Boolean> showBalance = new Preferences.ROKey<>("showBalance");
	public final Preferences.Key<Boolean> migrateLegacyQuickdial = new Preferences.Key<>("migrateLegacyQuickdial");

	public final Preferences.Key<Boolean> callIntegrationInWizard = new Preferences.Key<>("callIntegrationInWizard");
	public final Preferences.Key<Boolean> callIntegrationUserConfirmed = new Preferences.Key<>("callIntegrationUserConfirmed");
	public final Preferences.Key<String> callIntegrationMode = new Preferences.Key<>("callIntegrationMode");


	public final Preferences.Key<Integer> mmmsgImageResolution = new Preferences.Key<>("mmmsgImageResolution");
	public final Preferences.Key<Integer> mmmsgMaxImageSizeInKilobytes = new Preferences.Key<>("mmmsgMaxImageSizeInKilobytes");

	public final Preferences.Key<Boolean> collectDiagnosticData = new Preferences.Key<>("collectDiagnosticData");
	public final Preferences.Key<Boolean> collectCrashLogs = new Preferences.Key<>("collectCrashLogs");

	public final Preferences.ROKey<String> conferencingUIHost = new Preferences.ROKey<>("conferencingUIHost");
	public final Preferences.ROKey<String> conferencingManagementHost = new Preferences.ROKey<>("conferencingManagementHost");
	public final Preferences.Key<Boolean> conferencingEnabled = new Preferences.Key<>("conferencingEnabled");
	public final Preferences.Key<String> conferencingType = new Preferences.Key<>("conferencingType");
	public final Preferences.Key<String> conferencingRegion = new Preferences.Key<>("conferencingRegion");

	public final Preferences.ROKey<String> linkupMessagingUIHost = new Preferences.ROKey<>("linkupMessagingUIHost");
	public final Preferences.Key<Boolean> linkupMessagingEnabled = new Preferences.Key<>("linkupMessagingEnabled");
	public final Preferences.ROKey<String> callLogSources = new Preferences.ROKey<>("callLogSources");
	public final Preferences.Key<Boolean> holdOnAddCall = new Preferences.Key<>("holdOnAddCall");

	private static final int MAX_IAB_CHECK_FAILURES = 2;
	/**
	 * 1000 * 60 * 60 * 12 = 43,200,000 ms, which fits in an int. A failure batch is cleared only
	 * when both limits are reached: at least MAX_IAB_CHECK_FAILURES failures, and at least this
	 * long since the first of them.
	 */
	private static final int MIN_IAB_CHECK_FAILURE_TIME = 1000 * 60 * 60 * 12; // [ms] = 12 hours

	private QuickDialStorage mQuickDialStorage;
	private ActionButtonStorage mActionButtonStorage;

	@JNI
	public SoftphoneGuiContext() {
		/* empty */
	}

	/**
	 * @return static singleton
	 */
	public static SoftphoneGuiContext instance() {
		return instance(SoftphoneGuiContext.class);
	}

	/**
	 * Chosen once in the instance initializer below, so every later call to API uses the same
	 * subclass for the object's lifetime.
	 */
	private final Api23 API;

	{
		// Q is API 29 and P is API 28. Each subclass extends the one for the level below, so Api29
		// keeps Api28's receiver rule and Api23's component sequence.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			API = new Api29();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			API = new Api28();
		} else {
			API = new Api23();
		}
	}

	/**
	 * Called when the context has been initialized.
	 */
	@Override
	public void onInitialized() {
		// The superclass runs first. The telephony check only acts once isInitialized() reports
		// true, and it skips itself otherwise.
		super.onInitialized();
		ensureTelephonyComponentsInValidState();
		// Until this line and the one creating ActionButtonStorage run, getQuickDialStorage and
		// getActionButtonStorage return null.
		mQuickDialStorage = new QuickDialStorage();
		// Runs after mQuickDialStorage has been assigned.
		QuickDialUtil.migrate();
		mActionButtonStorage = new ActionButtonStorage();
	}

	@JNI
	@Override
	public NativeGuiAndroidSoftphoneAppInterface createSoftphoneAppInterface() {
		return new NativeSoftphoneGuiAndroidSoftphoneAppInterface();
	}

	@JNI
	@Override
	public UrlCommandProcessorJavaAppInterface createUrlCommandProcessorJavaAppInterface() {
		return new SoftphoneUrlCommandProcessorJavaAppInterface();
	}

	@JNI
	public Office365AppInterface_Android createOffice365ContactSourceAppInterface() {
		return new Office365AppInterface_Android();
	}

	@JNI
	public GoogleContactSourceAppInterface_Android createGoogleContactSourceAppInterface() {
		return new GoogleContactSourceAppInterface_Android();
	}

	// #region Theme

	public boolean installTheme(String name, File file) {
		return ThemeUtil.extract(file);
	}

	public void applyTheme(String name) {
		ThemeUtil.apply();
	}

	//endregion Theme

	@JNI
	@Override
	protected void overrideDefaults()
	{
		super.overrideDefaults();
		// Called after the superclass defaults are set, so this default for noFlags replaces any
		// the superclass applied.
		noFlags.overrideDefault(false);
	}

	@Override
	public void onSettingsChanged()
	{
		// The superclass handles the change first. The sanitizers below then rely on each key's
		// hasChanged() flag for the current batch of changes.
		super.onSettingsChanged();
		sanitizeEchoSuppresion();
		updateRejectEverywherePhrasePrefKey();
	}

	private void updateRejectEverywherePhrasePrefKey()
	{
		// The phrase is rewritten only when the code changed in this batch, so a phrase set by
		// hand survives unrelated setting changes.
		if (rejectEverywhereCode.hasChanged())
		{
			// "603" maps to "Decline"; any other code, for example "486", maps to "Busy Here".
			rejectEverywherePhrase.set(rejectEverywhereCode.get().equals("603") ? "Decline" : "Busy Here");
		}
	}

	@SuppressLint("InlinedApi")
	private Uri addCallerIsSyncAdapterParameter(Uri uri)
	{
		// Returns a new Uri with the CALLER_IS_SYNCADAPTER query parameter set to "true"; the
		// given uri is left as it was.
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	private void sanitizeEchoSuppresion() {
		// The rate is read before checking which setting changed; both branches test it against
		// the only two accepted values, 8000 and 16000.
		int rate = samplingRateOverride.get();
		// If the rate changed, it wins: an unsupported rate such as 44100 turns echo suppression
		// off, even if echo suppression was also turned on in the same batch.
		if (samplingRateOverride.hasChanged()) {
			if (rate != 8000 && rate != 16000) {
				LOG.warning("Sampling rate override is %d, disabling echo suppresion", rate);
				echoSuppression.set(false);
			}
		} else if (echoSuppression.hasChanged() && echoSuppression.get() && (rate != 8000 && rate != 16000)) {
			LOG.warning("Echo suppresion enabled, trying to reset samplingRateOverride to compatible value");
			samplingRateOverride.reset();
		}
	}

	public void ensureApplicationHasManagedAccount() {
		PhoneAccountService service = Application.getService(PhoneAccountService.class);

		try {
			// A failure to switch to system-managed mode is only logged, and nothing here retries
			// it.
			service.changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.SystemManaged);
		} catch (PhoneAccountService.PhoneAccountException exception) {
			LOG.warning(exception);
		}
	}

	/**
	 * Update any components affected by telephony settings
	 */
	public void ensureTelephonyComponentsInValidState(){
		// this can be called before the service is initialized (!)
		if(isInitialized())
			API.ensureTelephonyComponentsInValidState();
	}

	public void ensureOutgoingCallHandlingInValidState() {
		CallRedirectionServiceImp.updatePreferences();
	}

	/**
	 * Updates any components affected by call integration
	 */
	public void ensureCallIntegrationInValidState()
	{
		// A mode of "off" is never changed here. Any other mode is checked against OEMUtil's
		// verdict.
		if (!callIntegrationMode.get().equals("off"))
		{
			switch (OEMUtil.considerCISupport())
			{
			case OEMUtil.CI_UNSUPPORTED: // unsupported
				callIntegrationMode.set("off");
				break;

			// This is the last case, so there is no fall-through. Any verdict other than these two
			// leaves the mode as it is.
			case OEMUtil.CI_CONFIRMATION_REQUIRED: // supported, but used only when confirmed by the user
				if (!callIntegrationUserConfirmed.get())
				{
					callIntegrationMode.set("off");
				}
			}
		}

		// The phone account sync runs on every call, including when the mode was already "off".
		PhoneAccountService service = Application.getService(PhoneAccountService.class);
		service.trySync();
	}

	/**
	 * Depending on the current configuration enables or disables native call logging.
	 */
	public void ensureNativeCallLoggingInValidState() {
		// When the provider is unavailable, the logger's state is left as it is.
		if (NativeCallLogProvider.Companion.isAvailable()) {
			final NativeCallLogProvider logger = SoftphoneApplication.getService(NativeCallLogProvider.class);
			// Active only when writing to native history is enabled and system-managed call
			// integration is off. For example, with writeToNativeHistory true and system-managed
			// integration on, logging is turned off.
			logger.setActive(SoftphoneGuiContext.instance().writeToNativeHistory.get()
					&& !AndroidUtil.isSystemManagedCallIntegrationEnabled());
		}
	}

	private void ensureIncomingGsmCallHandlingInValidState()
	{
		// Enables or disables the receiver component according to the API-level rule in Api23 or
		// Api28.
		Util.enableComponent(IncomingGsmCallReceiver.class, API.shouldEnableIncomingGsmCallReceiver());
	}

	@JNI
	public void checkIab()
	{
		// With no add-ons for sale, success is reported at once. The failure counters are left
		// untouched, and the billing client is never set up.
		if (IabManager.getAddonsAvailableForPurchase().isEmpty()) {
			onIabCheckResult(true);
			return;
		}

		final Context context = AndroidUtil.getContext();

		IabManager iab = IabManager.getInstance();
		// Setup finishes asynchronously. A failed setup counts as a failure just like a failed
		// purchase query.
		iab.init(context, new IabManager.IabSetupListener() {
			@Override
			public void onSetupFinished(boolean wasSuccessful) {
				if (wasSuccessful) {
					IabManager.getInstance().queryPurchases(new IabManager.IabPurchaseQueryListener() {
						@Override
						public void showProgressDialog(boolean show) {
							/* empty */
						}

						@Override
						public void onPurchaseQueryFailed() {
							// The billing client is disposed of before the result is reported, in
							// both the failure path and the success path.
							IabManager.getInstance().dispose();
							onIabCheckFailed();
						}

						@Override
						public void purchasesLoaded(HashMap<String, Purchase> purchases) {
							IabManager.getInstance().dispose();
							// The native callback fires before the counters are cleared, and a
							// success clears the whole failure batch.
							onIabCheckResult(true);
							iabCheckFailures.reset();
							firstIabCheckFailureTime.reset();
						}
					});
				} else {
					onIabCheckFailed();
				}
			}

			@Override
			public void showProgressDialog(boolean show) {
				/* empty */
			}
		});
	}

	private void onIabCheckFailed() {
		// increase failure count
		int failureCount = iabCheckFailures.get();
		// Trace with failures at 0h, 1h and 13h: the first sets the count to 1 and stores the
		// time; the second raises the count to 2; the third finds 13h elapsed and a count of 2, so
		// both keys are reset and the count returns to its default rather than 1.
		if (failureCount > 0) {
			// not first failure of this batch
			long firstCheckFailureTime = firstIabCheckFailureTime.get();
			boolean timeLimitExpired = System.currentTimeMillis() - firstCheckFailureTime >= MIN_IAB_CHECK_FAILURE_TIME;
			// With fewer than two failures, or less than 12 hours since the first failure, the
			// count keeps growing.
			if (timeLimitExpired && failureCount >= MAX_IAB_CHECK_FAILURES) {
				// failure quota has expired, start over
				iabCheckFailures.reset();
				firstIabCheckFailureTime.reset();
			} else {
				// increase
				iabCheckFailures.set(failureCount + 1);
			}
		} else {
			// first failure
			firstIabCheckFailureTime.set(System.currentTimeMillis());
			iabCheckFailures.set(1);
		}
		// Every failure is reported to native code as a failure, whether the counters grew or were
		// reset.
		onIabCheckResult(false);
	}

	/**
	 * Call native callback.
	 */
	@JNI
	public native void onIabCheckResult(boolean success);

	/**
	 * Null until onInitialized has run.
	 */
	public QuickDialStorage getQuickDialStorage() {
		return mQuickDialStorage;
	}

	public ActionButtonStorage getActionButtonStorage() {
		return mActionButtonStorage;
	}

	public native boolean handleUrlCommand(String url);

	@JNI
	public native String generateFileId();

	@JNI
	public native void encryptConfigurations(String filename, File file, BackupItem[] items, ConfigCallback callback);

	@JNI
	public native void decryptConfigurations(String filename, ConfigCallback callback);

	@JNI
	public native void setRestoreFilePath(String filePath);

	@JNI
	public native boolean restoreDecryptedConfigurations();

	@JNI
	public native boolean processUrl(String url, boolean parsedQrURL);

	@JNI
	public native void resetOutgoingCallHandling();

	public void reportError(final String summary, final String details)
	{
		final Context context = AndroidUtil.getContext();
		// When the current context is not one of the app's activities, the error is dropped
		// without any dialog or toast.
		if (!(context instanceof cz.dorvezo.app.Activity)) {
			// no activity to show the dialog in
			return;
		}

		try {
			cz.dorvezo.app.Activity activity = (cz.dorvezo.app.Activity) context;
			ReportErrorDialog dialog = new ReportErrorDialog();
			dialog.setDialogInfo(3, summary, details);
			dialog.show(activity.getSupportFragmentManager(), "ReportErrorDialog");
		} catch (Exception e) {
			// If building or showing the dialog throws, a long toast shows only the details; the
			// summary is not shown.
			Toast.makeText(context, details, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void logException(final Throwable throwable)
	{
		// The superclass logs the throwable first. The Firebase record is posted to
		// AndroidUtil.handler, so it runs later on that handler's thread rather than inside the
		// caller.
		super.logException(throwable);
		AndroidUtil.handler.post(() -> new FirebaseTracking().recordException(throwable));
	}

	@JNI
	@Override
	public void editAccount(final String registrationId) {
		final AccountXml account = Instance.Registration.getAccount(registrationId);

		// An unknown registration id does nothing.
		if (account != null) {
			final Context context = AndroidUtil.getContext();

			// An account with a pending import opens in mode 0 and also marks the new account as
			// shown on the home screen; any other account opens in mode 1.
			int editMode = account.isImportPending() ? 0 : 1;
			if (account.isImportPending())
				HomeActivity.setNewAccountShown();

			final Intent intent = AccountActivity.getAccountActivityIntent(context, registrationId, editMode);
			// Needed because the context may not be an activity, and Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// While the welcome wizard is unfinished, the account screen is started from the
			// wizard once it is active. If the wizard is about to finish, the screen waits for
			// HomeActivity instead, so it opens on top of the activity that stays.
			if (!WelcomeWizardActivity.isWizardDone()) {
				Activity.awaitActive(WelcomeWizardActivity.class,
						wizard -> {
							if (!wizard.isFinishPending()) {
								wizard.startActivity(intent);
							} else {
								Activity.awaitActive(HomeActivity.class, home -> home.startActivity(intent));
							}
						});
			} else {
				context.startActivity(intent);
			}
		}
	}

	public Intent getAccountSettingsIntent(AccountXml xml) {
		// Only SIP accounts get an intent, opened in mode 3. Every other type returns null, which
		// callers must handle.
		if (xml.getType() == AccountType.SIP)
			return AccountActivity.getAccountActivityIntent(AndroidUtil.getContext(), xml.getId(), 3);
		return null;
	}

	/**
	 * Called as a callback from Instance with every incoming call or text message event.
	 * @param event An event that is about to be processed (either incoming call, or text message).
	 * @return 0 if event should be accepted.
	 * 1 if event should be rejected (Busy response).
	 */
	@Override
	@JNI
	protected int canAcceptIncomingEvent(Event event) {
		// When call integration is enabled, every event is accepted here.
		if (AndroidUtil.isCallIntegrationEnabled())
			return 0;

		// Without call integration, an event is rejected as busy only when a call is active and
		// the interruption behavior is "reject"; for example, an active call with any other
		// behavior still returns 0.
		if (TelecomUtil.hasActiveCall() && sipCallInterruptionBehavior.get().equals("reject"))
			return 1; // Busy

		return 0;
	}

	@JNI
	protected void reloadTheme() {}

	@JNI
	public static String getLibraryVersion() {
		return "6.4.26";
	}

	@JNI
	public native void requestSsoToken();

	@JNI
	public native boolean isSsoTokenExpired();

	@JNI
	public native Handle addSsoTokenChangeCallback(TokenChangeCallback callback);

	// #region Api levels

	// API levels below 28
	public class Api23
	{
		public boolean shouldEnableIncomingGsmCallReceiver()
		{
			// Below API 28, the GSM receiver is on for every mode except "managed", including
			// "off".
			return !SoftphoneGuiContext.this.callIntegrationMode.get().equals("managed");
		}

		public void ensureTelephonyComponentsInValidState()
		{
			// Call integration is fixed first because it may force callIntegrationMode to "off".
			// The receiver rule then reads that corrected mode.
			SoftphoneGuiContext.this.ensureCallIntegrationInValidState();
			SoftphoneGuiContext.this.ensureIncomingGsmCallHandlingInValidState();
			SoftphoneGuiContext.this.ensureNativeCallLoggingInValidState();
		}
	}

	// API level 28
	public class Api28 extends Api23
	{
		@Override
		public boolean shouldEnableIncomingGsmCallReceiver()
		{
			// From API 28 on, the receiver is on only when call integration is "off".
			return SoftphoneGuiContext.this.callIntegrationMode.get().equals("off");
		}
	}

	// API level 29 and above
	public class Api29 extends Api28
	{
		@Override
		public void ensureTelephonyComponentsInValidState()
		{
			super.ensureTelephonyComponentsInValidState();
			// Runs after the full base sequence, so outgoing call handling sees the corrected call
			// integration settings.
			SoftphoneGuiContext.this.ensureOutgoingCallHandlingInValidState();
		}
	}

	// #endregion
}
