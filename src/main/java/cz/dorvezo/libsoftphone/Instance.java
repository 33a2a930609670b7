package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.account.AccountValidationResult;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.callback.ContentStatusCallback;
import cz.dorvezo.libsoftphone.callback.InviteCallback;
import cz.dorvezo.libsoftphone.callback.LocalAudioCallback;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.callback.RemoteAudioCallback;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSection;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.ContactSourceState;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CertificateExceptions;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.Microphone;
import cz.dorvezo.libsoftphone.data.NetworkStatus;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.data.SubscriptionRequest;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.ComposingInfo;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MediaTransferHandle;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager;
import cz.dorvezo.libsoftphone.messaging.CreateGroupChatResultCallback;
import cz.dorvezo.libsoftphone.messaging.GroupChatMetadata;
import cz.dorvezo.libsoftphone.messaging.GroupChatProperties;
import cz.dorvezo.libsoftphone.messaging.ModifyGroupChatResultCallback;
import cz.dorvezo.libsoftphone.network.NetworkConditions;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Set;

/**
 * Interface to the softphone engine.
 */
public final class Instance {

    /**
     * Loads the library if needed and checks the given JWT license.
     */
    public static boolean isValidJwtLicense(Context context, String jwt) {
        // The private native overload only links once System.loadLibrary has run. Calling it first
        // fails with UnsatisfiedLinkError.
        loadLibrary(context);
        return isValidJwtLicense(jwt);
    }

    /**
     * Initializes the engine.
     *
     * @param context     Context to use.
     * @param license     License XML to use.
     * @param preferences Preferences implementation to use.
     *
     * @return Result of the engine initialization.
     */
    public static boolean init(Context context, Xml license, Preferences.Factory preferences) {
        // The library must be loaded, and the context set, before the native init is called.
        loadLibrary(context);
        return init(license, preferences);
    }

    /**
     * Initializes the engine, constructing the preferences from the given class.
     *
     * @param context     Context to use.
     * @param license     License XML to use.
     * @param preferences Preferences implementation to use, or {@code null}.
     *
     * @return Result of the engine initialization.
     */
    public static boolean init(Context context, Xml license, Class<? extends Preferences> preferences) {
        // A null class is passed on as a null factory. The factory builds the preferences only
        // when it is invoked, not here. A class without an accessible no-argument constructor
        // therefore fails at that later point, with an IllegalArgumentException wrapping the
        // reflective error.
        return init(context, license, preferences == null ? null : () -> {
            try {
                return preferences.newInstance();
            } catch (Exception exception) {
                throw new IllegalArgumentException("Failed to construct preferences", exception);
            }
        });
    }

    /**
     * Deinitializes the engine.
     */
    public static void deinit() {
        // Services are stopped before the native engine is torn down, which reverses loadLibrary,
        // where they start after the native library loads. Neither step resets library, so a later
        // loadLibrary call neither reloads the library nor starts the services again.
        SDKServices.terminate();
        deinitNative();
    }

    /**
     * Tag for messages logged by this class.
     */
    private static final cz.dorvezo.ali.Log LOG = new cz.dorvezo.ali.Log("libSoftphone");

    /**
     * Null until the native library has loaded.
     */
    @JNI
    public static String library = null;

    /**
     * Loads the library and sets the Android {@link Context}.
     * <p>
     * Sets the Android {@link Context} only if it was not already set.
     * <p>
     * Loads the library only the first time; when loading fails, shows an error toast and
     * rethrows the error shortly after.
     *
     * @param context The Android {@link Context} to set as the library's default, if not already set.
     */
    public static void loadLibrary(Context context) {
        if (!AndroidUtil.hasContext())
            AndroidUtil.setContext(context);

        // The library field is the load-once guard. It is set only after System.loadLibrary
        // succeeds, so a failed load leaves it null. The context check above runs on every call,
        // but it only fills a missing context and never replaces one.
        if (library != null)
            return;

        try {
            LOG.debug("Loading library...");
            // System.loadLibrary maps "softphone" to the platform file name (libsoftphone.so on
            // Android).
            java.lang.System.loadLibrary("softphone");
            // The field is set before SDKServices.init. If that call throws, later calls still see
            // the library as loaded and do not retry the init.
            library = "softphone";
            // Logs the CPU version, the build number and, for debug builds, the suffix " (debug)".
            LOG.info("Loaded %s %d%s", SDK.cpuVersion, SDK.build, SDK.debug ? " (debug)" : "");
            // Runs only after a successful load, and only while library was still null.
            SDKServices.init(context);
        } catch (UnsatisfiedLinkError t) {
            // Uses the context set above, so the toast can show even on the first call. The text
            // comes from the dorvezo_start_failed resource.
            Toast.makeText(AndroidUtil.getContext(), AndroidUtil.getText("dorvezo_start_failed"), Toast.LENGTH_LONG).show();

            // Allows the toast to display and halt the process later.
            AndroidUtil.handler.postDelayed(() -> {
                // UnsatisfiedLinkError is unchecked, so the Runnable may throw it. Left uncaught
                // on the handler's thread, it ends the process.
                throw t;
            }, 2500);
            // Looper.loop() runs the message loop of the calling thread's looper, so the toast can
            // render and the delayed throw can fire. On this path the method does not return
            // normally while that loop keeps running. The calling thread must already have a
            // prepared looper, or Looper.loop() throws instead.
            Looper.loop();
        }
    }

    // *************************************************************************************************
    // * Init and Deinit
    // *************************************************************************************************

    @JNI
    private static native boolean isValidJwtLicense(String jwt);

    /**
     * Private; callers go through init(Context, ...), which loads the library first.
     */
    @JNI
    private static native boolean init(Xml license, Preferences.Factory preferences);

    /**
     * Private; deinit stops the SDK services before calling this.
     */
    @JNI
    private static native void deinitNative();

    // *************************************************************************************************
    // * Observation
    // *************************************************************************************************

    /**
     * Sets an observer for engine events.
     *
     * @param observer Observer to use.
     */
    @JNI
    public static native void setObserver(Observer observer);

    // *************************************************************************************************
    // * Preferences
    // *************************************************************************************************

    /**
     * The preferences implementation in use.
     */
    @JNI
    public static Preferences preferences = null;

    // *************************************************************************************************
    // * State
    // *************************************************************************************************

    /**
     * Engine states, from lowest to highest.
     */
    @JNI
    public enum State {
        /**
         * Declaration order is the ranking used by is(), so a new state must be placed at its
         * rank.
         */
        None,

        Background,

        Inactive,

        Active;

        /**
         * Tells whether this state is at least the given state.
         */
        public boolean is(State state) {
            // Relies on declaration order: None < Background < Inactive < Active. For example,
            // Active.is(Inactive) is true, Background.is(Inactive) is false, and every state
            // is(None). Reordering the constants changes these answers.
            return ordinal() >= state.ordinal();
        }

        @JNI
        public static native void respawn();

        /**
         * Requests the engine to terminate.
         */
        @JNI
        public static native void terminate();

        @JNI
        public static native boolean isTerminated();

        @JNI
        public static native boolean isTerminating();

        /**
         * Updates the engine state.
         *
         * @param state Engine state to enter.
         */
        @JNI
        public static native void update(State state);

        /**
         * Returns the current engine state.
         *
         * @see #isTerminated()
         * @see #isTerminating()
         */
        @JNI
        public static native State get();

    }

    // *************************************************************************************************
    // * Settings
    // *************************************************************************************************

    /**
     * Allows access to private persistent values and addons.
     */
    public static final class Settings {

        /**
         * Writes a value into the storage under the given name and section.
         */
        @JNI
        public static native void setPrivateValue(String section, String name, String data);

        /**
         * Gets a value from the storage under the given name and section.
         */
        @JNI
        public static native String getPrivateValue(String section, String name);

        /**
         * getAddonId can return null; an addon without an ID counts as disabled.
         */
        public static boolean isAddonEnabled(Addon addon) {
            final String id = getAddonId(addon);
            return id != null && isAddonEnabled(id);
        }

        @JNI
        public static native boolean isAddonEnabled(String id);

        @JNI
        public static native String getAddonId(Addon addon);

        /**
         * When the addon has no ID, the call does nothing.
         */
        public static void setAddonEnabled(Addon addon, boolean enabled) {
            final String id = getAddonId(addon);
            if (id != null) setAddonEnabled(id, enabled);
        }

        @JNI
        public static native void setAddonEnabled(String id, boolean enabled);
    }

    public static final class Storage {
        public static final class DialAction {
            /**
             * Returns number of saved dial action items.
             */
            @JNI
            public static native int getActionCount();

            /**
             * Returns the ID of the dial action at the given index.
             */
            @JNI
            public static native String getActionId(int index);

            /**
             * Returns index of the dial action with the given ID.
             */
            @JNI
            public static native int getActionIndex(String id);

            /**
             * Returns the dial action item at the given index.
             */
            @JNI
            public static native DialActionItem getActionItem(int index);

            /**
             * Removes the dial action with the given ID and returns the deleted item.
             */
            @JNI
            public static native DialActionItem deleteDialAction(String id);

            /**
             * Stores the given dial action item.
             */
            @JNI
            public static native boolean saveActionItem(DialActionItem item);
        }
    }

    // *************************************************************************************************
    // * Registrations
    // *************************************************************************************************

    public static final class Registration {

        /**
         * Returns list of all accounts, both enabled and disabled.
         */
        public static String[] getAccounts() {
            // The array is sized by the current count and filled by index, so IDs follow the
            // engine's account order. With no accounts, the result is an empty array.
            String[] result = new String[getAccountCount()];
            for (int i = 0; i < result.length; ++i)
                result[i] = getAccountId(i);
            return result;
        }

        @JNI
        public static native int getAccountCount();

        @JNI
        public static native String getAccountId(int index);

        @JNI
        public static native void moveAccount(int fromIndex, int toIndex);

        @JNI
        public static native int[] getEnabledAccountIndexes();

        /**
         * Returns list of all enabled accounts.
         */
        public static String[] getEnabledAccounts() {
            // Each index from the engine is turned into an ID, and the result keeps the order of
            // the index array.
            final int[] ids = getEnabledAccountIndexes();
            String result[] = new String[ids.length];
            for (int i = 0; i < result.length; ++i)
                result[i] = getAccountId(ids[i]);
            return result;
        }

        @JNI
        public static native int[] getDisabledAccountIndexes();

        /**
         * Returns list of all disabled accounts.
         */
        public static String[] getDisabledAccounts() {
            final int[] ids = getDisabledAccountIndexes();
            String result[] = new String[ids.length];
            for (int i = 0; i < result.length; ++i)
                result[i] = getAccountId(ids[i]);
            return result;
        }

        @JNI
        public static native boolean isAccountEnabled(int index);

        public static boolean isAccountEnabled(String id) {
            // A negative index is treated as not found and answers false without asking the
            // engine.
            int index = getAccountIndex(id);
            return index >= 0 && isAccountEnabled(index);
        }

        @JNI
        public static native int getAccountIndex(String id);

        public static AccountXml getAccount(String id) {
            int index = getAccountIndex(id);
            // Same not-found rule: a negative index yields null.
            return index >= 0 ? getAccount(index) : null;
        }

        @JNI
        public static native AccountXml getAccount(int index);

        @JNI
        public static native void deleteAccount(String id);

        public static void deleteAccount(int index) {
            deleteAccount(getAccountId(index));
        }

        @JNI
        public static native void includeNonStandardSipHeader(String id, String name, String value, String method, String destination);

        /**
         * The index overloads in this class resolve the ID with getAccountId first, then call the
         * ID-keyed native method. An out-of-range index behaves however getAccountId handles it.
         */
        public static void includeNonStandardSipHeader(int index, String name, String value, String method, String destination) {
            includeNonStandardSipHeader(getAccountId(index), name, value, method, destination);
        }

        @JNI
        public static native void excludeNonStandardSipHeader(String id, String name, String value, String method);

        public static void excludeNonStandardSipHeader(int index, String name, String value, String method) {
            excludeNonStandardSipHeader(getAccountId(index), name, value, method);
        }

        @JNI
        public static native RegistrationState getRegistrationState(String id);

        public static RegistrationState getRegistrationState(int index) {
            return getRegistrationState(getAccountId(index));
        }

        @JNI
        public static native void sanitizeAccount(AccountXml account);

        @JNI
        public static native void fillDefaultsForAccount(AccountXml account);

        /**
         * Adds (or replaces) an account.
         */
        @JNI
        public static native String saveAccount(AccountXml account);

        /**
         * Validates given account and returns object containing outcome of
         * validation.
         */
        @JNI
        public static native AccountValidationResult validateAccount(AccountXml account);

        @JNI
        public static native String getAccountIdForSelector(String selector);

        @JNI
        public static native void loadValidatorsForAllAccounts();

        @JNI
        public static native String[] getAllBlfUris(String accountId);

        @JNI
        public static native BusyLampField getBlf(String accountId, String blfUri);

        @JNI
        public static native void addBlf(String accountId, String blfUri, String jsonData, String blfEsUri);

        @JNI
        public static native void removeBlf(String accountId, String blfUri, String data, String blfEsUri);

        @JNI
        public static native String[] getAllSubscriptionIds(String accountId);

        @JNI
        public static native String addSubscription(String accountId, SubscriptionRequest request);

        @JNI
        public static native void removeSubscription(String accountId, String id);

        @JNI
        public static native boolean supportsWebCallback(Xml v3AccountXml);

        @JNI
        public static native boolean readyForWebCallback(String accountId);

        public static boolean readyForWebCallback(int accountIndex) {
            return readyForWebCallback(getAccountId(accountIndex));
        }

        @JNI
        public static native boolean readyForCallThrough(String accountId);

        public static boolean readyForCallThrough(int accountIndex) {
            return readyForCallThrough(getAccountId(accountIndex));
        }

        @JNI
        public static native boolean readyForVideo(String accountId);

        public static boolean readyForVideo(int accountIndex) {
            return readyForVideo(getAccountId(accountIndex));
        }

        @JNI
        public static native boolean readyForMessaging(String accountId);

        public static boolean readyForMessaging(int accountIndex) {
            return readyForMessaging(getAccountId(accountIndex));
        }

        @JNI
        public static native Voicemail.Record getVoicemail(String accountId);

        public static Voicemail.Record getVoicemail(int accountIndex) {
            return getVoicemail(getAccountId(accountIndex));
        }

        @JNI
        public static native String getDefaultAccountId();

        @JNI
        public static native void setDefaultAccount(String accountId);

        public static void setDefaultAccount(int accountIndex) {
            // A negative index clears the default account by passing a null ID.
            setDefaultAccount(accountIndex >= 0 ? getAccountId(accountIndex) : null);
        }

        public static int getDefaultAccountIndex() {
            String id = getDefaultAccountId();
            // Returns -1 when no default is set; otherwise, whatever index the engine reports for
            // that ID.
            return id == null ? -1 : getAccountIndex(id);
        }

        public static AccountXml getDefaultAccount() {
            String id = getDefaultAccountId();
            // Returns null when no default is set, or when its ID does not resolve to an index,
            // through getAccount(String).
            return id == null ? null : getAccount(id);
        }

        @JNI
        public static native Handle queryRate(String accountId, PeerAddress address, RateCallback callback);

        public static Handle queryRate(String accountId, String address, RateCallback callback) {
            return queryRate(accountId, new PeerAddress(address), callback);
        }

        public static Handle queryRate(int accountIndex, PeerAddress address, RateCallback callback) {
            return queryRate(getAccountId(accountIndex), address, callback);
        }

        public static Handle queryRate(int accountIndex, String address, RateCallback callback) {
            return queryRate(getAccountId(accountIndex), new PeerAddress(address), callback);
        }

        @JNI
        public static native void checkBalance(String accountId);

        public static void checkBalance(int accountIndex) {
            checkBalance(getAccountId(accountIndex));
        }

        @JNI
        public static native Balance.Record getBalance(String accountId);

        public static Balance.Record getBalance(int accountIndex) {
            return getBalance(getAccountId(accountIndex));
        }

        @JNI
        public static native boolean isDndActive(String id);

        @JNI
        public static native void updateAll();
    }

    // *************************************************************************************************
    // * Security
    // *************************************************************************************************

    public static final class Security {
        public static final class TLS {
            /**
             * Gets list of the cipher suites in their respective priority order.
             */
            @JNI
            public static native String getAllCipherSuites();

            /**
             * Gets list of the named elliptic curves in their respective priority order.
             */
            @JNI
            public static native String getAllNamedEllipticCurves();
        }

        public static final class SDES {
            /**
             * Gets list of the cipher suites in their respective priority order.
             */
            @JNI
            public static native String getAllCipherSuites();
        }

        public static final class DTLS {
            /**
             * Gets list of the cipher suites in their respective priority order.
             */
            @JNI
            public static native String getAllCipherSuites();
        }

        public static final class ZRTP {
            /**
             * Gets caller ID for the specified call.
             */
            @JNI
            public static native String getCallerId(CallEvent call);

            /**
             * Sets caller ID for the specified call.
             */
            @JNI
            public static native boolean setCallerId(CallEvent call, String callerId);

            /**
             * Tells whether the SAS identification was dismissed via {@link #dismissSas}.
             */
            @JNI
            public static native boolean isSasDismissed(CallEvent call);

            /**
             * Dismisses SAS identification for the given call.
             */
            @JNI
            public static native boolean dismissSas(CallEvent call);

            /**
             * Sets SAS verification status.
             */
            @JNI
            public static native boolean setSasVerified(CallEvent call, boolean verified);

            /**
             * Tells whether the enrollment request was dismissed.
             */
            @JNI
            public static native boolean isEnrollmentDismissed(CallEvent call);

            /**
             * Toggles acceptance of the enrollment request.
             */
            @JNI
            public static native boolean toggleEnrollmentAccepted(CallEvent call);

            /**
             * Clears the ZRTP cache.
             */
            @JNI
            public static native void clearCache();
        }
    }

    // *************************************************************************************************
    // * System
    // *************************************************************************************************

    public static final class System {
        @JNI
        public static native CodecInfo[] getAudioCodecs();

        @JNI
        public static native CodecInfo[] getVideoCodecs();

        @JNI
        public static native String dumpSettings();

        /**
         * Returns the unique identifier of this installation.
         */
        @JNI
        public static native String getUniqueId();
    }

    public static final class VoiceUnitMonitor {
        @JNI
        public static native void cancelCallLocalAudio();

        @JNI
        public static native void cancelCallRemoteAudio();

        @JNI
        public static native void subscribeCallLocalAudio(LocalAudioCallback callback);

        @JNI
        public static native void subscribeCallRemoteAudio(RemoteAudioCallback callback);
    }

    // *************************************************************************************************
    // * Network
    // *************************************************************************************************

    public static final class Network {
        public static class Certificates {
            @JNI
            public static native CertificateExceptions[] getExceptions();

            @JNI
            public static native void addException(String host, String fingerprint);

            @JNI
            public static native void removeException(String host, String fingerprint);

            @JNI
            public static native void removeExceptions(String host);

            @JNI
            public static native boolean isException(String host, String fingerprint);
        }

        /**
         * Rescans available network interfaces.
         */
        @JNI
        public static native void rescan();

        /**
         * Returns the current network.
         */
        @JNI
        public static native cz.dorvezo.libsoftphone.network.Network get();

        @JNI
        public static native NetworkConditions getConditions();
    }

    // *************************************************************************************************
    // * Notifications
    // *************************************************************************************************

    public static final class Notifications {
        /**
         * Foreground service notification channel ID used by the SDK.
         */
        public static final String CHANNEL_ID = "SDKForegroundServiceRepository";

        /**
         * Updates the SDK foreground service notification.
         */
        public static void update(Notification notification) {
            // Only forwards to PrivilegedManager; no native call is made.
            PrivilegedManager.getInstance().setNotification(notification);
        }

        public static final class Push {
            /**
             * Handles a push notification.
             */
            @JNI
            public static native boolean handle(Xml xml, boolean autoLaunch);

            /**
             * Schedules a test notification.
             */
            @JNI
            public static native boolean scheduleTest(String message, int delay);

            /**
             * Sets the push registration ID.
             */
            @JNI
            public static native void setRegistrationId(String pushId);
        }
    }

    // *************************************************************************************************
    // * Logs
    // *************************************************************************************************

    public static final class Log {
        /**
         * Clears the log.
         */
        @JNI
        public static native void clear();

        /**
         * Returns the log.
         */
        @JNI
        public static native String get();

        /**
         * Returns device information.
         */
        @JNI
        public static native String getDeviceInfo();

        /**
         * Returns the log and clears it.
         */
        @JNI
        public static native String seize();
    }

    // *************************************************************************************************
    // * Events
    // *************************************************************************************************

    public static final class Events {

        /**
         * Results of {@link #post}.
         */
        public static final class PostResult {
            /**
             * The codes are neither contiguous nor sorted by declaration. USED_EVENT is 2000 but
             * follows 2001, and ACCOUNT_OVERRIDE is 1500 among the 1000s. Compare results with
             * these constants by equality, not by range. Only SUCCESS is 0.
             */
            public static final int SUCCESS = 0;
            public static final int NO_NETWORK = 1;
            public static final int WRONG_STREAM = 1000;
            public static final int ACCOUNT_OVERRIDE = 1500;
            public static final int NO_ACCOUNT = 1001;
            public static final int NO_RECIPIENT = 1002;
            public static final int TOO_MANY_RECIPIENTS = 1003;
            public static final int NO_STREAM = 1004;
            public static final int UNSUPPORTED_BY_ACCOUNT = 1005;
            public static final int PROCESSING_FAILED = 1100;
            public static final int UNPOSTABLE_TYPE = 2001;
            public static final int USED_EVENT = 2000;
            public static final int UNSUPPORTED_FEATURE = 2002;
            public static final int INVALID_STREAM = 2003;
            public static final int INVALID_RECIPIENT = 2004;

            /**
             * SOURCE retention discards the annotation at compile time. It only documents that an
             * int holds a PostResult value; nothing checks this at run time.
             */
            @Retention(RetentionPolicy.SOURCE)
            public @interface Value {}
        }

        public static final class Transients {
            /**
             * This is a string key, separate from the int code PostResult.ACCOUNT_OVERRIDE, even
             * though the names match.
             */
            public static final String ACCOUNT_OVERRIDE = "accountOverride";
        }

        /**
         * Returns the number of unread messages matching the query.
         *
         * @param query Query to use.
         */
        @JNI
        public static native int getUnreadCount(StreamQuery query);

        // *************************************************************************************************
        // * Messaging - Fetching
        // *************************************************************************************************

        /**
         * Loads lists of events.
         *
         * @param query  Selector to use to load specific data.
         * @param paging How much data to retrieve.
         */
        @JNI
        public static native EventFetchResult fetch(EventQuery query, EventPaging paging);

        public static EventFetchResult fetch(EventQuery query) {
            // Null paging is passed to the native call, which decides how much is loaded.
            return fetch(query, null);
        }

        /**
         * Loads streams.
         *
         * @param query  Selector to use to load specific data.
         * @param paging How much data to retrieve.
         */
        @JNI
        public static native StreamFetchResult fetch(StreamQuery query, StreamPaging paging);

        public static StreamFetchResult fetch(StreamQuery query) {
            // Null paging is passed here too, for streams.
            return fetch(query, null);
        }

        @JNI
        public static native Event[] load(long[] eventIds);

        /**
         * Loads a single event, or returns {@code null} if none was loaded.
         */
        public static Event load(long eventId) {
            // Loads through the batch call. An empty result gives null; otherwise only the first
            // entry is returned.
            Event[] events = load(new long[]{eventId});
            if (events.length > 0) {
                return events[0];
            }
            return null;
        }

        @JNI
        public static native void remove(EventQuery query);

        @JNI
        public static native void remove(StreamQuery query);

        /**
         * Removes all events and streams.
         */
        @JNI
        public static native void removeAll();

        /**
         * Removes events in a given stream.
         *
         * @param streamId Key of the stream to remove.
         */
        @JNI
        public static native void remove(String streamId);

        public static void remove(EventStream stream) {
            // The stream is removed by its key.
            remove(stream.key);
        }

        /**
         * Removes the given content of an event.
         *
         * @param event     Event to remove from.
         * @param contentId Content ID.
         */
        @JNI
        public static native void remove(Event event, long contentId);

        /**
         * Removes events with the given IDs; duplicate IDs are dropped first.
         */
        public static void remove(long[] eventIds) {
            // distinct() on a sequential stream keeps the first occurrence of each ID in its
            // original order, so {5, 3, 5, 7} becomes {5, 3, 7}. An empty array is passed through
            // as an empty array.
            removeNative(Arrays.stream(eventIds).distinct().toArray());
        }

        public static void remove(long eventId) {
            remove(new long[]{eventId});
        }

        public static void remove(Event[] events) {
            // IDs are collected in array order. Duplicates are removed later by remove(long[]).
            long[] eventIds = new long[events.length];
            for (int i = 0; i < events.length; i++) {
                eventIds[i] = events[i].getEventId();
            }
            remove(eventIds);
        }

        public static void remove(Event event) {
            // Goes through remove(long[]), so the same de-duplication path applies.
            remove(new long[]{event.getEventId()});
        }

        /**
         * Private; reached only through remove(long[]), which drops duplicates first.
         */
        @JNI
        private static native void removeNative(long[] eventIds);

        @JNI
        public static native void changeStreamKey(String oldKey, String newKey);

        /**
         * Loads the draft event of the given stream.
         */
        @JNI
        public static native Event fetchDraft(String streamId);

        /**
         * Fetches all draft events.
         */
        @JNI
        public static native EventFetchResult fetchAllDrafts();

        /**
         * Removes the draft of the given stream.
         */
        @JNI
        public static native void removeDraft(String streamId);

        /**
         * Saves the given event as a draft.
         */
        @JNI
        public static native void saveDraft(Event outgoingEvent);

        // ***************************************************************************************
        // * Contents
        // ***************************************************************************************

        /**
         * Downloads the content with the given ID.
         *
         * @param msg       Message to download from.
         * @param contentId Content ID.
         * @param callback  Operation status or {@code null}.
         */
        @JNI
        public static native MediaTransferHandle downloadContent(Event msg, long contentId,
                                                                 ContentStatusCallback callback);

        /**
         * Determines whether a particular content can be downloaded.
         *
         * @param event     Message to query.
         * @param contentId Content ID.
         * @param isDirect  Whether the download is requested directly.
         */
        @JNI
        public static native boolean canDownloadContent(Event event, long contentId, boolean isDirect);

        @JNI
        public static native Handle addContentDownloadProgressCallback(ContentProgressCallback callback);

        @JNI
        public static native Handle addContentUploadProgressCallback(ContentProgressCallback callback);

        // ***************************************************************************************
        // * SMP
        // ***************************************************************************************

        /**
         * Posts an event.
         *
         * @param event Event to post.
         * @return One of the {@link PostResult} values.
         */
        @JNI
        public static native int post(Event event);

        /**
         * Posts an event again.
         */
        @JNI
        public static native boolean repost(Event event);

        /**
         * Sends a composing event.
         */
        @JNI
        public static native void sendComposingInfo(ComposingInfo composing);

        /**
         * Finds the stream matching the given parties.
         *
         * @param query Parties to match.
         * @return Stream key.
         */
        @JNI
        public static native String matchStreamParties(String query);

        /**
         * Gets all active composing entries.
         */
        @JNI
        public static native InboundComposingInfo[] getActiveComposingInfos();
    }

    // *************************************************************************************************
    // * Messaging - Group Management
    // *************************************************************************************************

    public static final class GroupManagement {
        /**
         * Create a new group chat.
         *
         * @return Request ID.
         */
        @JNI
        public static native int createGroupChat(String accountId, GroupChatMetadata metadata, CreateGroupChatResultCallback callback);

        /**
         * Update the properties of a group chat.
         *
         * @return Request ID.
         *
         * @see ModifyGroupChatResultCallback
         */
        @JNI
        public static native int updateGroupChat(String accountId, EventStream stream, GroupChatProperties properties, ModifyGroupChatResultCallback callback);

        /**
         * Add member(s) to the group chat.
         *
         * @return Request ID.
         *
         * @see ModifyGroupChatResultCallback
         */
        @JNI
        public static native int addMembers(String accountId, EventStream stream, StreamParty[] parties, ModifyGroupChatResultCallback callback);

        /**
         * Update the properties of member(s) of the group chat.
         *
         * @return Request ID.
         *
         * @see ModifyGroupChatResultCallback
         */
        @JNI
        public static native int updateMembers(String accountId, EventStream stream, StreamParty[] parties, ModifyGroupChatResultCallback callback);

        /**
         * Remove member(s) from the group chat.
         *
         * @return Request ID.
         *
         * @see ModifyGroupChatResultCallback
         */
        @JNI
        public static native int removeMembers(String accountId, EventStream stream, int[] memberIndices, ModifyGroupChatResultCallback callback);

        /**
         * Cancel a group management request.
         *
         * @param accountId Account.
         * @param requestId Identifier of the request, as previously returned from
         *                  {@link #createGroupChat createGroupChat},
         *                  {@link #updateGroupChat updateGroupChat},
         *                  {@link #addMembers addMembers},
         *                  {@link #updateMembers updateMembers}, or
         *                  {@link #removeMembers removeMembers}.
         */
        @JNI
        public static native boolean cancel(String accountId, int requestId);

        /**
         * Check whether a group management request is pending.
         */
        @JNI
        public static native boolean isPending(String accountId);

        @JNI
        public static native String getErrorMessage(String accountId);
    }

    // *************************************************************************************************
    // * DNS
    // *************************************************************************************************

    public static final class DNS {
        @JNI
        public static native long querySrv(String data);

        @JNI
        public static native boolean cancelQuery(long cancelHandle);
    }

    // *************************************************************************************************
    // * Contacts
    // *************************************************************************************************

    public static final class Contacts {
        public static int getCount(ContactSource source) {
            // A null query is forwarded; the native getCount decides what it means.
            return getCount(source, null);
        }

        public static Json.Dict get(ContactId id) {
            // A ContactId is split into its source and string ID.
            return get(id.source, id.id);
        }

        public static ContactIterator iterateUnordered(ContactSource source) {
            // These overloads default the offset to 0 and the count to -1. The -1 is passed
            // through as is, not checked here.
            return iterateUnordered(source, 0, -1);
        }

        public static ContactIterator iterateUnordered(ContactSource source, int offset) {
            return iterateUnordered(source, offset, -1);
        }

        public static ContactIterator iterateAlphabetically(ContactSource source) {
            return iterateAlphabetically(source, 0, -1);
        }

        public static ContactIterator iterateAlphabetically(ContactSource source, int offset) {
            return iterateAlphabetically(source, offset, -1);
        }

        public static ContactIterator iterateAlphabetically(ContactSource source, ContactQuery query) {
            return iterateAlphabetically(source, query, 0, -1);
        }

        public static ContactIterator iterateAlphabetically(ContactSource source, ContactQuery query, int offset) {
            return iterateAlphabetically(source, query, offset, -1);
        }

        public static ContactSection[] getSections(ContactSource source, Set<String> set) {
            // The set is wrapped into a ContactQuery before the native call.
            return getSections(source, new ContactQuery(set));
        }

        public static IndexMatch[] search(IndexQuery query) {
            // Defaults are limit 0 and flag false; the four-argument search also receives a null
            // extra argument.
            return search(query, 0, false);
        }

        public static IndexMatch[] search(IndexQuery query, int limit) {
            return search(query, limit, false);
        }

        public static IndexMatch[] search(IndexQuery query, boolean flag) {
            return search(query, 0, flag);
        }

        public static IndexMatch[] search(IndexQuery query, int limit, boolean flag) {
            return search(query, limit, flag, null);
        }

        @JNI
        public static native void ensureValidState(ContactSource source);

        @JNI
        public static native Json.Dict get(ContactSource source, int index);

        @JNI
        public static native Json.Dict get(ContactSource source, String id);

        @JNI
        public static native File getAvatarPath(ContactSource source, String id);

        @JNI
        public static native int getBlockBitCount(ContactSource source);

        @JNI
        public static native ContactSourceState getContactSourceState(ContactSource source);

        @JNI
        public static native int getCount(ContactSource source, ContactQuery query);

        @JNI
        public static native ContactSection[] getSections(ContactSource source);

        @JNI
        public static native ContactSection[] getSections(ContactSource source, ContactQuery query);

        @JNI
        public static native ContactSource[] getSources();

        @JNI
        public static native String getStorageChecksum(ContactSource source);

        @JNI
        public static native ContactIterator iterateAlphabetically(ContactSource source, int offset, int count);

        @JNI
        public static native ContactIterator iterateAlphabetically(ContactSource source, ContactQuery query, int offset, int count);

        @JNI
        public static native ContactIterator iterateUnordered(ContactSource source, int offset, int count);

        @JNI
        public static native IndexMatch[] search(IndexQuery query, int limit, boolean flag, String extra);

        @JNI
        public static native boolean setAuxiliary(ContactSource source, String id, Json.Dict data);

        public static final class Smart {
            @JNI
            public static native PeerAddress canonize(String number);

            @JNI
            public static native void ensureValidState();

            @JNI
            public static native Json.Dict find(String number);

            @JNI
            public static native Handle invite(String[] numbers, String message, InviteCallback callback);

            @JNI
            public static native boolean isEnabled();

            @JNI
            public static native boolean isInvitationCreatedServiceConfigured();

            @JNI
            public static native ContactId[] list();
        }

        public static final class NumberRewriting {
            @JNI
            public static native Xml getIncomingCallRewritingRules();

            @JNI
            public static native Xml getRewriterRules(String accountId);

            @JNI
            public static native String[] matchIncomingCallRewriting(String number);

            @JNI
            public static native Result rewrite(String number, Xml rules, boolean flag);

            @JNI
            public static native Result rewrite(String number, String accountId);

            @JNI
            public static native boolean setIncomingCallRewritingRules(Xml rules);

            @JNI
            public static native boolean setRewriterRules(String accountId, Xml rules);

            public static final class Result {
                @JNI
                public String number;
                @JNI
                public boolean overrideDialOutAccount;
                @JNI
                public boolean askUser;
                @JNI
                public boolean shouldAutoRecord;
                @JNI
                public cz.dorvezo.libsoftphone.data.DialAction dialAction;

                @JNI
                public Result(String number, boolean overrideDialOutAccount, boolean askUser, boolean shouldAutoRecord,
                        cz.dorvezo.libsoftphone.data.DialAction dialAction) {
                    this.number = number;
                    this.overrideDialOutAccount = overrideDialOutAccount;
                    this.askUser = askUser;
                    this.shouldAutoRecord = shouldAutoRecord;
                    this.dialAction = dialAction;
                }
            }
        }
    }

    // *************************************************************************************************
    // * Calls
    // *************************************************************************************************

    public static final class Calls {
        /**
         * Terminates a call, or cancels a call being established, with the given reason.
         *
         * @return True if the call was terminated or cancelled.
         */
        @JNI
        public static native boolean hangup(CallEvent event, String reason);

        public static boolean hangup(CallEvent event) {
            // A null reason is passed to the two-argument hangup as is.
            return hangup(event, null);
        }

        /**
         * The deprecated overloads forward with a null reason.
         */
        @Deprecated
        public static boolean rejectIncomingHere(CallEvent event) {
            return rejectIncomingHere(event, null);
        }

        @Deprecated
        public static boolean rejectIncomingEverywhere(CallEvent event) {
            return rejectIncomingEverywhere(event, null);
        }

        @JNI
        public static native boolean rejectIncomingHere(CallEvent event, String reason);

        @JNI
        public static native boolean rejectIncomingEverywhere(CallEvent event, String reason);

        /**
         * Rejects an incoming call.
         */
        @JNI
        public static native boolean rejectIncoming(CallEvent event, String code, String reason, String destination);

        @JNI
        public static native boolean ignoreIncoming(CallEvent event);

        @JNI
        public static native Xml findSipHeader(CallEvent event, String header);

        /**
         * Puts the call on hold or gets the call off hold.
         */
        @JNI
        public static native void setHeld(CallEvent event, boolean paused);

        /**
         * Answers an incoming call.
         *
         * @return True if the call was answered.
         */
        @JNI
        public static native boolean answerIncoming(CallEvent event, Call.DesiredMedia desiredMedia);

        @JNI
        public static native boolean answerIncoming(CallEvent event, Call.AnswerIntent answerIntent);

        @JNI
        public static native boolean setDesiredMedia(CallEvent event, Call.DesiredMedia media);

        @JNI
        public static native Call.DesiredMedia getDesiredMedia(CallEvent event);

        @JNI
        public static native boolean offersIncomingVideo(CallEvent event);

        @JNI
        public static native StreamAvailability isVideoAvailable(CallEvent event);

        /**
         * Gets the call's current state.
         */
        @JNI
        public static native Call.State getState(CallEvent event);

        @JNI
        public static native String getDtmfToDial(CallEvent event);

        /**
         * Returns DTMF digits of the call.
         */
        @JNI
        public static native String getDtmfDigits(CallEvent event);

        /**
         * Clears DTMF digits of the call.
         */
        @JNI
        public static native void clearDtmfDigits(CallEvent event);

        @JNI
        public static native void executeDtmfAndClear(CallEvent event, boolean flag);

        @JNI
        public static native ResponseStatusLine getInviteResponseStatusLine(CallEvent event);

        @JNI
        public static native NetworkStatus getNetworkStatus(CallEvent event);

        @JNI
        public static native Call.Statistics getStatistics(CallEvent event);

        @JNI
        public static native Call.HoldStates isHeld(CallEvent event);

        @JNI
        public static native boolean isAlive(CallEvent event);

        @JNI
        public static native boolean isCallWaitingForDtmfConfirmation(CallEvent event);

        /**
         * Starts or stops recording of the call.
         */
        @JNI
        public static native boolean setRecording(CallEvent event, boolean flag);

        @JNI
        public static native Call.RecordingStatus isRecording(CallEvent event);

        @JNI
        public static native Call.MediaStatus getMediaStatus(CallEvent event);

        @JNI
        public static native void close(CallEvent event);

        @JNI
        public static native CallEvent[] getActive();

        @JNI
        public static native int getNonTerminalCount();

        @JNI
        public static native float getOutgoingAudioEnergy(CallEvent event);

        @JNI
        public static native float getIncomingAudioEnergy(CallEvent event);

        @JNI
        public static native double getDefaultIncomingAudioEnergyUpdatePeriodInSeconds(CallEvent event);

        @JNI
        public static native double getDefaultOutgoingAudioEnergyUpdatePeriodInSeconds(CallEvent event);

        @JNI
        public static native double getIncomingAudioEnergyUpdatePeriodInSeconds(CallEvent event);

        @JNI
        public static native double getOutgoingAudioEnergyUpdatePeriodInSeconds(CallEvent event);

        @JNI
        public static native void setIncomingAudioEnergyUpdatePeriodInSeconds(CallEvent event, double seconds);

        @JNI
        public static native void setOutgoingAudioEnergyUpdatePeriodInSeconds(CallEvent event, double seconds);

        @JNI
        public static native int getRecommendedIncomingAudioEnergySamplingPeriodInMilliseconds(CallEvent event, double seconds);

        @JNI
        public static native int getRecommendedOutgoingAudioEnergySamplingPeriodInMilliseconds(CallEvent event, double seconds);

        /**
         * Sets a simulated microphone input; {@code null} turns it off.
         */
        public static void setSimulatedMicrophone(InputStream stream) {
            // A null stream turns simulation off, and any non-null stream turns it on.
            setSimulatedMicrophone(stream, stream != null);
        }

        @JNI
        public static native void setSimulatedMicrophone(InputStream stream, boolean enabled);

        @JNI
        public static native boolean isSimulatedMicrophone();

        public static final class Conferences {
            /**
             * Returns identifier of the conference for the given stream.
             *
             * @see #list
             * @see #getSize
             */
            public static String generate(EventStream stream) {
                // This overload only extracts the stream key for the string-keyed call.
                return Calls.Conferences.generate(stream.key);
            }

            @JNI
            public static native String generate(String stream);

            /**
             * Returns the conference of the given call.
             */
            @JNI
            public static native String get(CallEvent event);

            public static String[] list(EventStream stream) {
                // Conferences are listed by the stream's key.
                return list(stream.key);
            }

            /**
             * Lists conferences tied to the given stream.
             */
            @JNI
            public static native String[] list(String stream);

            /**
             * Lists all conferences.
             */
            @JNI
            public static native String[] list();

            @JNI
            public static native String getActive();

            @JNI
            public static native boolean setActive(String id);

            public static boolean setActive(CallEvent event) {
                // A null call is mapped to a null conference ID rather than dereferenced.
                return setActive(event == null ? null : get(event));
            }

            /**
             * Lists calls in the given conference.
             */
            @JNI
            public static native CallEvent[] getCalls(String conferenceId);

            public static CallEvent[] getCalls(CallEvent event) {
                // The call is first resolved to its conference ID.
                return getCalls(get(event));
            }

            /**
             * Returns the number of conferences.
             */
            @JNI
            public static native int count();

            /**
             * Returns the number of calls in the given conference.
             */
            @JNI
            public static native int getSize(String conferenceId);

            public static int getSize(CallEvent event) {
                // The call is first resolved to its conference ID, as in getCalls(CallEvent).
                return getSize(get(event));
            }

            /**
             * Moves the call to the given conference.
             *
             * @see #generate
             * @see #attendedTransfer
             */
            @JNI
            public static native boolean move(CallEvent call, String destination);

            public static boolean move(CallEvent call, CallEvent referTo) {
                // Moves call into the conference that referTo belongs to.
                return Calls.Conferences.move(call, get(referTo));
            }

            /**
             * Splits the given call from its conference.
             *
             * @param call      Participant of a conference call to split from others.
             * @param heldState Whether the call is split in held state.
             */
            @JNI
            public static native void split(CallEvent call, boolean heldState);

            /**
             * Transfers a call to another call.
             */
            @JNI
            public static native void transfer(CallEvent call, CallEvent referTo);

            /**
             * Performs an attended transfer.
             */
            @JNI
            public static native boolean attendedTransfer(CallEvent event, CallEvent referendum);

            /**
             * Forwards the call to the given address.
             */
            @JNI
            public static native void forward(CallEvent transfereeCall, ResolvedPeerAddress referTo);

            @JNI
            public static native CallEvent acceptOfferedTransfer(CallEvent event, Call.DesiredMedia media);

            @JNI
            public static native boolean rejectOfferedTransfer(CallEvent event);
        }
    }

    public static final class Audio {
        /**
         * Starts playing the DTMF tone of the given digit.
         */
        public static void dtmfOn(char digit, boolean localEnabled) {
            Audio.dtmfOn((byte) digit, localEnabled);
        }

        public static void dtmfOn(byte digit) {
            // Overloads without the flag play the tone locally as well.
            Audio.dtmfOn(digit, true);
        }

        public static void dtmfOn(char digit) {
            Audio.dtmfOn((byte) digit, true);
        }

        @JNI
        public static native void dtmfOn(byte digit, boolean local);

        /**
         * Stops playing the DTMF tone.
         */
        @JNI
        public static native void dtmfOff();

        @JNI
        public static native AudioRoute[] getAvailableCallAudioRoutes();

        @JNI
        public static native AudioRoute getCallAudioRoute();

        @JNI
        public static native AudioRoute getCurrentHardwareAudioRoute();

        @JNI
        public static native void setCallAudioRoute(AudioRoute outputDevice);

        @JNI
        public static native boolean isMuted(Microphone source);

        @JNI
        public static native void setMuted(Microphone source, boolean flag);

        public static void setMuted(boolean flag) {
            // The variants without a source act on the physical microphone only.
            Audio.setMuted(Microphone.Physical, flag);
        }

        public static boolean isMuted() {
            return Audio.isMuted(Microphone.Physical);
        }

        @JNI
        public static native boolean isDeviceMuted();
    }

    public static final class Recording {
        /**
         * Starts recording into the specified output file.
         */
        public static boolean start(File output) {
            // A null flush format is passed on.
            return start(output, null);
        }

        @JNI
        public static native boolean start(File output, String flushFormat);

        @JNI
        public static native boolean isRecording();

        /**
         * Stops recording.
         */
        @JNI
        public static native void stop();

        @JNI
        public static native int getDuration();
    }

    public static final class Playback {
        /**
         * Starts playing back the specified audio stream.
         *
         * @param audioFile Audio to play.
         */
        public static boolean start(InputStream audioFile) {
            // Looping is off.
            return start(audioFile, false);
        }

        /**
         * Starts playing back the specified audio stream.
         *
         * @param audioFile Audio to play.
         * @param loop      Set to true for loop playback.
         */
        @JNI
        public static native boolean start(InputStream audioFile, boolean loop);

        public static boolean start(Uri uri) {
            // The URI is opened read-only as a native file descriptor. Passing it as an Integer
            // selects the descriptor overload, not the InputStream one. Loop playback is off.
            return start(FileUtil.getNativeFileDescriptor(uri, "r"), false);
        }

        @JNI
        public static native boolean start(Integer audioFile, boolean loop);

        /**
         * Stops playback.
         */
        @JNI
        public static native void stop();

        @JNI
        public static native int getDuration();

        public static Integer getDuration(Uri uri) {
            // Uses the same descriptor path as start(Uri). The result is an Integer rather than an
            // int, so it can be null.
            return getDuration(FileUtil.getNativeFileDescriptor(uri, "r"));
        }

        @JNI
        public static native Integer getDuration(InputStream audioFile);

        /**
         * Query media duration from file descriptor.
         *
         * @param fileDescriptor File to scan.
         */
        @JNI
        public static native Integer getDuration(Integer fileDescriptor);

        /**
         * Gets the current position of the playback.
         */
        @JNI
        public static native int getPosition();

        /**
         * Pauses the playback.
         */
        @JNI
        public static native void pause();

        /**
         * Resumes the playback.
         */
        @JNI
        public static native void resume();

        @JNI
        public static native boolean isPlaying();

        /**
         * Seeks in the playback.
         *
         * @param pos Position to seek to.
         */
        @JNI
        public static native void seek(int pos);

        @JNI
        public static native void setSpeed(int speedPercent);
    }
}
