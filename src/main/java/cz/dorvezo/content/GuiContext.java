/*
 * Keeps the application-wide preference keys as typed Key and ROKey fields and exposes one shared
 * instance, held in Instance.preferences, that instance() casts to the requested subclass.
 * onInitialized registers the object for settings-changed events. It then moves push incoming-call
 * mode to another mode, both globally and in each account, when the Play services check fails.
 * Components subscribe to single keys through register. When the core reports a settings change,
 * onSettingsChanged walks the key-to-listener map and calls only the listeners of keys whose
 * hasChanged returns true. Addon enabling, URL parameter substitution and several device or number
 * checks are passed to native methods.
 */
package cz.dorvezo.content;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.AccountActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.theme.ThemeUtil;
import cz.dorvezo.util.GoogleApiUtilKt;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This is the main access point to configure the softphone application.
 */
public abstract class GuiContext extends Preferences implements Listeners.OnSettingsChanged {

    private static final Log LOG = new Log(GuiContext.class);

    /**
     * URL used for campaign tracking.
     */
    public final Key<String> campaignTrackingUrl = new Key<>("campaignTrackingUrl");

    // application globals
    public final Key<String> defaultUriDialAction = new Key<>("defaultUriDialAction");

    public final Key<Boolean> showDorvezo = new Key<>("showDorvezo");
    public final Key<Integer> maxAccounts = new Key<>("maxAccounts");

    /**
     * Controls whether call buttons in the dialer are animated.
     */
    public final ROKey<Boolean> showDialerCallButtonAnimation = new ROKey<>("showDialerCallButtonAnimation");

    /**
     * The three plain keys hold one dial action per gesture: tap, double tap and long press. The
     * three gsm-prefixed keys below hold the same gestures as separate values.
     */
    public final Key<DialAction> dialActionOnTap = new Key<>("dialActionOnTap");
    public final Key<DialAction> dialActionOnDoubleTap = new Key<>("dialActionOnDoubleTap");
    public final Key<DialAction> dialActionOnLongPress = new Key<>("dialActionOnLongPress");
    public final Key<DialAction> gsmDialActionOnTap = new Key<>("gsmDialActionOnTap");
    public final Key<DialAction> gsmDialActionOnDoubleTap = new Key<>("gsmDialActionOnDoubleTap");
    public final Key<DialAction> gsmDialActionOnLongPress = new Key<>("gsmDialActionOnLongPress");

    public final Key<Boolean> incomingEventsUpdateStreamParty = new Key<>("incomingEventsUpdateStreamParty");

    /**
     * Number to be prefixed in dialled.
     */
    public final Key<String> iddPrefix = new Key<>("iddPrefix");
    public final Key<String> contactDisplayOrder = new Key<>("contactDisplayOrder");
    public final Key<Boolean> eulaAgreed = new Key<>("eulaAgreed");
    public final Key<String> eulaUrl = new Key<>("eulaUrl");

    // contacts
    public final Key<String> selectedContactSource = new Key<>("selectedContactSource");
    public final Key<String> selectedContactFilter = new Key<>("selectedContactFilter");
    public final Key<Boolean> showContactsWithoutNumber = new Key<>("showContactsWithoutNumber");
    public final Key<Boolean> showContactsPhotoList = new Key<>("showContactsPhotoList");

    // which tabs to show, in what order and which one should be opened first
    public final Key<String> tabOrder = new Key<>("tabOrder");


    /**
     * Whether music on hold is enabled.
     */
    public final Key<Boolean> musicOnHoldEnabled = new Key<>("musicOnHoldEnabled");

    /**
     * Legacy music on hold file, superseded by mohTone.
     */
    public final Key<File> legacyMusicOnHold = new Key<>("mohFile");

    /**
     * Stored under the name mohTone, a different name from the legacy File key above, so both
     * entries can be present at the same time.
     */
    public final Key<String> musicOnHold = new Key<>("mohTone");

    /**
     * The stored name is spelled showGSMButton, which differs in case from the field name.
     */
    public final Key<Boolean> showGsmButton = new Key<>("showGSMButton");
    public final Key<Boolean> swipeBetweenTabs = new Key<>("swipeBetweenTabs");
    public final Key<Boolean> confirmExit = new Key<>("confirmExit");

    public final Key<Boolean> webCallbackAutoAnswer = new Key<>("webCallbackAutoAnswer");

    // Stats
    public final Key<Integer> totalTalkTimeInSeconds = new Key<>("totalTalkTimeInSeconds");
    /**
     * The call statistics come in three scopes, total, previous month and this month, each both as
     * talk seconds and as call count.
     */
    public final Key<Integer> prevMonthTalkTimeInSeconds = new Key<>("prevMonthTalkTimeInSeconds");
    public final Key<Integer> thisMonthTalkTimeInSeconds = new Key<>("thisMonthTalkTimeInSeconds");
    public final Key<Integer> totalCallCount = new Key<>("totalCallCount");
    public final Key<Integer> prevMonthCallCount = new Key<>("prevMonthCallCount");
    public final Key<Integer> thisMonthCallCount = new Key<>("thisMonthCallCount");

    // tones
    public final Key<String> ringTone = new Key<>("ringTone");

    public final Key<String> notificationTone = new Key<>("notificationTone");

    // this is a recording on the device that can be sent as a response for
    // someone trying to contact us while we're on GSM call
    public final Key<File> gsmInterruptionMessage = new Key<>("gsmInterruptionMsg");

    public final Key<String> gsmInterruptionEvent = new Key<>("gsmInterruptionEvent");
    // marks last email address used from that device, if some
    public final Key<String> lastEmailAddress = new Key<>("lastEmailAddress");

    public final Key<String> gsmCallInterruptionBehavior = new Key<>("gsmCallInterruptionBehavior");

    public final ROKey<String> supportEmail = new ROKey<>("supportEmail");
    public final ROKey<String> facebookShareUrl = new ROKey<>("facebookShareUrl");

    public final Key<Boolean> rebootStart = new Key<>("rebootStart");

    public final Key<Boolean> enableBlf = new Key<>("enableBlf");

    // wizards that were already done
    public final Key<Integer> wizardDone = new Key<>("wizardDone");
    public final Key<Boolean> requireUnlock = new Key<>("requireUnlock");

    public final Key<Boolean> showAccountTitleInHistory = new Key<>("showAccountTitleInHistory");

    public final Key<Boolean> callBackUsingSameAccount = new Key<>("callBackUsingSameAccount");

    public final Key<String> tlsEnabledCipherSuites = new Key<>("tlsEnabledCipherSuites");
    public final Key<String> tlsDisabledCipherSuites = new Key<>("tlsDisabledCipherSuites");
    public final Key<String> tlsEnabledNamedEllipticCurves = new Key<>("tlsEnabledNamedEllipticCurves");
    public final Key<String> tlsDisabledNamedEllipticCurves = new Key<>("tlsDisabledNamedEllipticCurves");
    public final Key<String> dtlsEnabledCipherSuites = new Key<>("dtlsEnabledCipherSuites");
    public final Key<String> dtlsDisabledCipherSuites = new Key<>("dtlsDisabledCipherSuites");
    public final Key<String> sdesEnabledCipherSuites = new Key<>("sdesEnabledCipherSuites");
    public final Key<String> sdesDisabledCipherSuites = new Key<>("sdesDisabledCipherSuites");

    /**
     * When true, allows debugging of WebViews on this device.
     */
    public final Key<Boolean> remoteDebugWebview = new Key<>("remoteDebugWebview");

    public final ROKey<String> webUserAgent = new ROKey<>("webUserAgent");

    public final Key<String> locationPolicy = new Key<>("locationPolicy");

    /**
     * Control what location we should include to REGISTER
     * request.
     */
    public final Key<String> regLocationPolicy = new Key<>("regLocationPolicy");
    public final Key<String> locationPermissionText = new Key<>("locationPermissionText");

    /**
     * Stored under the name editNumberField and typed as String rather than Boolean.
     */
    public final ROKey<String> allowEditKeypadNumber = new ROKey<>("editNumberField");

    public final Key<Boolean> allowWebViewPermissions = new Key<>("allowWebViewPermissions");

    public final ROKey<Boolean> blurScreenWhenInactive = new ROKey<>("blurScreenWhenInactive");


    public final Key<String> rejectEverywhereCode = new Key<>("rejectEverywhereCode");
    public final Key<String> rejectEverywherePhrase = new Key<>("rejectEverywherePhrase");

    /**
     * Represents current hosted sms API availability.
     */
    public final Key<String> messageActivationState = new Key<>("msgActivationState");

    public final Key<String> messageActivationPageUrl = new Key<>("msgActivationPageUrl");

    /**
     * enables / disables auto-delete of messages.
     */
    public final Key<Boolean> messageAutoDeleteEnabled = new Key<>("messageAutoDeleteEnabled");

    /**
     * prevents deleting messages.
     */
    public final Key<Boolean> messageProtectionEnabled = new Key<>("messageProtectionEnabled");

    /**
     * Global recording setting.
     */
    public final Key<Boolean> recordingDisabled = new Key<>("norec");
    /**
     * allowIPCInCustomTab is declared as ROKey, while the two image keys after it are plain Key
     * fields.
     */
    public final ROKey<Boolean> allowIPCInCustomTab = new ROKey<>("allowIPCInCustomTab");
    public final Key<Integer> mmmsgImageResolution = new Key<>("mmmsgImageResolution");
    public final Key<Integer> mmmsgMaxImageSizeInKilobytes = new Key<>("mmmsgMaxImageSizeInKilobytes");

    /**
     * Comma separated of the packages that will be automatically catch the outgoing call.
     */
    public final Key<String> catchNewNativeOutgoingCall = new Key<>("catchNewNativeOutgoingCall");

    /**
     * DialActions how to catch outgoing calls
     */

    public final Key<DialAction> catchNewNativeOutgoingCallAction = new Key<>("catchNewNativeOutgoingCallAction");


    /**
     * call behavior for new outgoing calls
     */
    public final Key<String> outgoingCallBehavior = new Key<>("outgoingCallBehavior");

    /**
     * Mapping between Keys and the set of listeners that should be notified when their value changes.
     */
    private ConcurrentHashMap<Key<?>, Set<OnKeyChanged>> mKeyChangedListeners = new ConcurrentHashMap<>();

    /**
     * Does no work itself; the field initializers build every key and the empty listener map
     * before this body runs.
     */
    @JNI
    public GuiContext() {
    }

    /**
     * Throws IllegalStateException while Instance.preferences is null. When the stored object is
     * not an instance of cls, Class.cast throws ClassCastException, so a subclass accessor only
     * works if the stored preferences object really is that subclass.
     */
    protected static <T extends GuiContext> T instance(Class<T> cls) {
        if (isInitialized()) {
            return cls.cast(Instance.preferences);
        }

        throw new IllegalStateException("Null context");
    }

    protected static boolean isInitialized() {
        return Instance.preferences != null;
    }

    /**
     * Never returns null: before initialization it throws through instance(Class).
     */
    public static GuiContext instance() {
        return instance(GuiContext.class);
    }

    /**
     * Returns null instead of throwing, so it suits code that may run before the preferences
     * object exists. Callers must check the result.
     */
    public static GuiContext peekInstance() {
        if (isInitialized()) {
            return instance();
        }

        return null;
    }

    /**
     * The salt is the application id, so two builds with different ids get different salts.
     */
    @JNI
    protected String getKeySalt() {
        return AndroidUtil.getApplicationId();
    }

    /**
     * Listener registration happens first, and the incoming-call mode check runs afterwards on
     * every initialization.
     */
    public void onInitialized() {
        Application.listeners.register(this);
        ensureICMInValidState();
    }

    /**
     * Builds a new CallHandler on each call; nothing is cached or shared between callers.
     */
    public CallHandler getCallHandler() {
        return new CallHandler();
    }

    @JNI
    public void editAccount(String id) {
        // An id with no registered account is ignored silently, and no activity is started.
        if (Instance.Registration.getAccount(id) != null) {
            Context context = AndroidUtil.getContext();
            context.startActivity(AccountActivity.getAccountActivityIntent(context, id, AccountActivity.EDIT_ACCOUNT));
        }
    }

    @JNI
    public abstract NativeGuiAndroidSoftphoneAppInterface createSoftphoneAppInterface();

    @JNI
    public abstract UrlCommandProcessorJavaAppInterface createUrlCommandProcessorJavaAppInterface();

    public void ensureICMInValidState() {
        // Passes null to the availability check. When the services are available, push mode stays
        // untouched everywhere.
        if (GoogleApiUtilKt.isGooglePlayServicesAvailable(null)) {
            return;
        }

        // Only the exact value push is replaced, and it becomes keepAwake; any other global mode
        // is left as it is.
        if (incomingCallsMode.get().equals("push")) {
            instance().incomingCallsMode.set("keepAwake");
            LOG.warning("PUSH mode not supported by device, switch preference to STANDARD incoming calls mode.");
        }

        // Ids whose account lookup returns null are skipped, and so are accounts whose icm is not
        // push. For example, with accounts A set to push and B set to auto, only A gets icm auto
        // and is saved again. The merge is applied to the result of clone, and that result is what
        // saveAccount stores.
        Arrays.stream(Instance.Registration.getAccounts())
                .map(Instance.Registration::getAccount)
                .filter(a -> a != null && a.getString("icm").equals("push"))
                .map(AccountXml::clone)
                .forEach(a -> {
                    a.mergeValue("icm", "auto", MergeableNodeAttributes.gui());
                    Instance.Registration.saveAccount(a);
                    LOG.warning("PUSH mode not supported by device, switch to AUTO incoming calls mode account : %s", a.getId());
                });
    }

    /**
     * Empty here, and not final, so a subclass can override it.
     */
    public void eulaProcessed() {
    }

    /**
     * This method is called when SETTINGS_CHANGED events from core are delivered.
     */
    @Override
    public void onSettingsChanged() {
        // The map is a ConcurrentHashMap, so its iterator does not throw when listeners register
        // or unregister during a callback. Changes made during the walk may or may not be seen.
        for (Map.Entry<Key<?>, Set<OnKeyChanged>> entry : mKeyChangedListeners.entrySet()) {
            Key<?> key = entry.getKey();
            // Keys that hasChanged does not report as changed are skipped, so their listeners are
            // not called at all for this event.
            if (!key.hasChanged()) continue;

            // Listeners run one after another on the thread that delivered the event. The
            // CopyOnWriteArraySet iterator walks a snapshot, so a listener that unregisters itself
            // still lets the rest of the set be called.
            for (OnKeyChanged listener : entry.getValue()) {
                listener.onKeyChanged(key);
            }
        }
    }

    /**
     * The per-key set is a CopyOnWriteArraySet, so notification follows registration order. Registering
     * the same listener twice for one key logs a failure and leaves a single entry.
     */
    public void register(OnKeyChanged listener, Key<?> key) {
        // The per-key set is created only when a listener is first registered for that key.
        Set<OnKeyChanged> listeners = mKeyChangedListeners.get(key);

        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
            mKeyChangedListeners.put(key, listeners);
        }

        // add returns false when the listener is already in the set for this key. The set keeps
        // its single entry, and the duplicate is only logged.
        if (!listeners.add(listener)) {
            LOG.fail("Listener %s for key %s was already registered", listener, key);
        }
    }

    /**
     * Registers the listener once for each key given; an empty argument list registers nothing.
     */
    public void register(OnKeyChanged listener, Key<?>... keys) {
        for (Key<?> key : keys) {
            register(listener, key);
        }
    }

    /**
     * Removes the listener from every key it was registered for. Keys left with no listeners are
     * dropped from the map, so onSettingsChanged stops checking them. For example, if the listener
     * is on keys A and B and B has one more listener, removeCount becomes 2 and only A leaves the
     * map.
     */
    public void unregister(OnKeyChanged listener) {
        Set<Key<?>> emptySets = null;
        int removeCount = 0;
        for (Map.Entry<Key<?>, Set<OnKeyChanged>> entry : mKeyChangedListeners.entrySet()) {
            if (entry.getValue().remove(listener)) {
                removeCount++;
                if (entry.getValue().isEmpty()) {
                    if (emptySets == null) {
                        emptySets = new HashSet<>();
                    }
                    emptySets.add(entry.getKey());
                }
            }
        }
        // Empty keys are first collected in a separate set and only removed after the scan has
        // finished.
        if (emptySets != null) {
            for (Key<?> key : emptySets) {
                mKeyChangedListeners.remove(key);
            }
        }
        // A listener found under no key at all is reported as a failure; nothing else changes.
        if (removeCount == 0) {
            LOG.fail("Listener %s was not registered", listener);
        }
    }

    /**
     * Scans the set of every key, so the cost grows with the number of keys being watched.
     */
    public boolean isRegistered(OnKeyChanged listener) {
        for (Map.Entry<Key<?>, Set<OnKeyChanged>> entry : mKeyChangedListeners.entrySet()) {
            if (entry.getValue().contains(listener)) return true;
        }
        return false;
    }

    /**
     * Enables or disables the addon and initializes if needed.
     *
     * @param uri the uri
     * @param enabled the value
     */
    public final void setAddonEnabled(String uri, boolean enabled) {
        // Returns early when the addon is already in the requested state, so initializeAddon runs
        // only on a change from disabled to enabled. Its boolean result is not used. Disabling
        // only updates the setting.
        if (Instance.Settings.isAddonEnabled(uri) == enabled) {
            return;
        }
        Instance.Settings.setAddonEnabled(uri, enabled);
        if (enabled) {
            initializeAddon(uri);
        }
    }

    /**
     * An addon for which getAddonId returns null is ignored, with nothing logged.
     */
    public final void setAddonEnabled(Addon addon, boolean enabled) {
        String uri = Instance.Settings.getAddonId(addon);
        if (uri != null) {
            setAddonEnabled(uri, enabled);
        }
    }

    /**
     * Passes null as the static replacement map to the native three-argument overload.
     */
    public String replaceUrlParameters(String source, Xml parent) {
        return replaceUrlParameters(source, parent, null);
    }

    @JNI
    public void translationsUpdated() {
        // After logging, the theme reloads the translations right away, without a restart.
        LOG.info("Translations updated");
        ThemeUtil.translationsHotReload();
    }
    @JNI public native File pathFromId(String id, String layout);
    @JNI public native boolean isCurrentWifiSSIDAllowed(String ssid);
    @JNI public native boolean isCommunicationAllowed(String number);
    /**
     * The static variant takes no Xml parent and no replacement map, only the source string.
     */
    @JNI public static native String replaceUrlParametersStatic(String source);
    @JNI public native String replaceUrlParameters(String source, Xml parent, HashMap<String,String> staticReplacements);
    @JNI public native boolean rewriterRequiresLocation();
    @JNI public native String getUserAgent();
    /**
     * Returns a fixed string literal written in Java, not a value read from the native library.
     */
    @JNI public static String getLibraryVersion() {
        return "6.4.26";
    }
    @JNI public static native String getDefaultCountryIso2();
    @JNI public native boolean restoreEventHistory();
    @JNI public native String getEventHistoryBackupFilePath();
    @JNI public native boolean isSupportedAudioFile(File musicOnHold);
    @JNI public native boolean initializeAddon(String uri);
    @JNI public native String getLocalizedNodeText(Xml parent, String targetName);
    /**
     * Runs the command for the DTMF key.
     */
    @JNI public native void executeDtmfCommand(CallEvent event, String text);
    @JNI public static native boolean releaseSecretMatches(String secret);

    /**
     * Called once per changed key in each onSettingsChanged pass. A listener registered for
     * several keys can therefore receive several calls for a single event and must tell them apart
     * by the key argument.
     */
    public interface OnKeyChanged {
        void onKeyChanged(Key<?> key);
    }
}
