/*
 * Wraps the Android telecom and telephony services for the softphone: it registers and finds this
 * app's phone accounts, checks whether calls may be placed or added on a handle, sends emergency
 * and referred numbers to the system dialer, and reads the phone's call state. Most static methods
 * delegate to one API object, picked by SDK level when the class loads, from a chain where each
 * level overrides the one below it. Missing services, permissions or platform support give empty,
 * false or idle answers rather than exceptions, with a few exceptions noted below. Which handle
 * counts as applicable depends on the callIntegrationMode preference.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Conferenceable;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.internal.OEMUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TelecomUtil {
    private static final Log LOG = new Log(TelecomUtil.class);

    /**
     * Baseline for platforms below M: no phone account lookups, no placing or adding calls, and
     * registration does nothing; only the emergency-number check does real work, through
     * PhoneNumberUtils.
     */
    public static class Api21 {
        protected Optional<List<PhoneAccountHandle>> getAndroidPhoneAccountHandles() {
            return Optional.empty();
        }

        /**
         * Used by Api23 and its subclasses as the whole answer to canPlaceCallWithHandle for
         * non-self-managed handles.
         */
        protected boolean checkCallPermission() {
            return AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE);
        }

        public Optional<Boolean> isSelfManaged(final PhoneAccountHandle accountHandle) {
            return Optional.empty();
        }

        public Optional<PhoneAccountHandle> findSystemManagedPhoneAccountHandle() {
            return Optional.empty();
        }
        public Optional<PhoneAccountHandle> findSelfManagedPhoneAccountHandle() {
            return Optional.empty();
        }

        public Optional<List<PhoneAccountHandle>> filterPhoneAccountHandles(final Predicate<PhoneAccountHandle> predicate) {
            return Optional.empty();
        }

        public boolean isEmergencyNumber(final Uri uri) {
            return PhoneNumberUtils.isEmergencyNumber(uri.toString());
        };

        public boolean canAddIncomingCallWithHandle(final PhoneAccountHandle ph) {
            return false;
        }
        public boolean canPlaceCallWithHandle(final PhoneAccountHandle ph) {
            return false;
        }

        public void registerCallingAccount(Context context, String label,
                String phoneAccountId, Icon icon, ComponentName componentName, boolean isSelfManaged) {
        };

        public void unregisterAllCallingAccounts(Context context) {
        };
    }

    /**
     * For M and up: adds SIM account lookup, the CALL_PHONE check and account registration, each
     * gated by READ_PHONE_STATE through getTelecomManagerWithPermission.
     */
    public static class Api23 extends Api21 {
        @Override
        protected Optional<List<PhoneAccountHandle>> getAndroidPhoneAccountHandles() {
            // Keeps only call-capable accounts owned by the com.android.phone package; a null list
            // from Telecom, a missing permission or a missing manager all give an empty Optional,
            // so callers can tell "unknown" from "no SIM accounts".
            return getTelecomManagerWithPermission()
                    .flatMap(telecomManager -> Optional.ofNullable(telecomManager.getCallCapablePhoneAccounts()))
                    .map(callCapablePhoneAccounts -> callCapablePhoneAccounts.stream()
                            .filter(phoneAccountHandle -> phoneAccountHandle.getComponentName().getPackageName().equals("com.android.phone"))
                            .collect(Collectors.toList()));
        }

        @Override
        public boolean canPlaceCallWithHandle(final PhoneAccountHandle ph) {
            // The handle is ignored here; only CALL_PHONE decides, whatever kind of account the
            // handle is.
            return checkCallPermission();
        }

        /**
         * Shared gate for every account lookup and registration in Api23 and its subclasses;
         * callers treat empty as "do nothing".
         */
        protected static Optional<TelecomManager> getTelecomManagerWithPermission() {
            if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                LOG.warning("Failed to get TelecomManager without permission : %s.", Manifest.permission.READ_PHONE_STATE);
                return Optional.empty();
            }

            final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if (telecomManager == null) {
                LOG.warning("Failed to get TelecomManager");
                return Optional.empty();
            }

            return Optional.of(telecomManager);
        }

        @Override
        public void unregisterAllCallingAccounts(Context context) {
            // Relies on filterPhoneAccountHandles, which Api23 does not override, so at this level
            // the Api21 version answers empty and nothing is removed; from Api28 on it removes
            // every account owned by this package, self-managed and call-capable alike.
            getTelecomManagerWithPermission()
                    .ifPresent(manager -> filterPhoneAccountHandles(phoneAccountHandle -> true).ifPresent(handles -> handles.stream().forEach((phoneAccountHandle -> {
                        LOG.info("Removing calling account " + phoneAccountHandle.toString());
                        manager.unregisterPhoneAccount(phoneAccountHandle);
                    }))));
        }


        @Override
        public void registerCallingAccount(Context context, String label,
                String phoneAccountId, Icon icon, ComponentName cn, boolean isSelfManaged) {
            getTelecomManagerWithPermission().ifPresent(manager -> {
                // The handle pairs the ConnectionService component with the given id.
                PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(cn, phoneAccountId);

                PhoneAccount.Builder builder = new PhoneAccount.Builder(phoneAccountHandle, label);

                builder.setIcon(icon);

                // CAPABILITY_SELF_MANAGED exists only from O; below O, or when isSelfManaged is
                // false, the account is registered as a call provider instead. setCapabilities
                // replaces the mask, so exactly one of the two flags is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSelfManaged) {
                    builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
                } else {
                    builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER);
                }

                // EXTRA_ALWAYS_USE_VOIP_AUDIO_MODE is available from S; it asks Telecom to keep
                // calls on this account in VoIP audio mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Bundle extras = new Bundle();
                    extras.putBoolean(
                            PhoneAccount.EXTRA_ALWAYS_USE_VOIP_AUDIO_MODE,
                            true);
                    builder.setExtras(extras);
                }

                // Only the tel scheme is declared, which matches the tel URIs built by
                // getCompatibleRemoteUserUri.
                builder.addSupportedUriScheme("tel");

                PhoneAccount account = builder.build();
                // The log text follows the isSelfManaged flag even below O, where the account was
                // in fact registered as a call provider.
                LOG.info("Adding " + (isSelfManaged ? "self managed" : "system managed") + " calling account "
                        + account.getAccountHandle().toString());
                manager.registerPhoneAccount(account);
            });
        }

    }

    /**
     * For P and up: adds self-managed account detection from the registered PhoneAccount,
     * permission checks that depend on the account type, and lookup of this app's own accounts.
     */
    public static class Api28 extends Api23 {
        @Override
        @SuppressWarnings("MissingPermission") // We do check permission
        public boolean canPlaceCallWithHandle(final PhoneAccountHandle ph) {
            // True with CALL_PHONE alone, or for a self-managed handle with MANAGE_OWN_CALLS; for
            // example, a self-managed account with MANAGE_OWN_CALLS but without CALL_PHONE still
            // gets true.
            return super.canPlaceCallWithHandle(ph) || (TelecomUtil.isSelfManaged(ph) && AndroidUtil.checkPermission(Manifest.permission.MANAGE_OWN_CALLS));
        }

        @Override
        @SuppressWarnings("MissingPermission") // We do check permission
        public boolean canAddIncomingCallWithHandle(final PhoneAccountHandle ph) {
            // When the self-managed state can't be read (no manager, no READ_PHONE_NUMBERS on S+,
            // or an unregistered handle) it counts as not self-managed, and the answer is true
            // without any permission check.
            if (TelecomUtil.isSelfManaged(ph)) {
                return AndroidUtil.checkPermission(Manifest.permission.MANAGE_OWN_CALLS);
            } else {
                return true;
            }
        }

        @Override
        @SuppressWarnings("MissingPermission") // We do check permission
        public Optional<Boolean> isSelfManaged(final PhoneAccountHandle accountHandle) {
            // Unlike the other lookups this does not go through getTelecomManagerWithPermission;
            // READ_PHONE_STATE is not checked here.
            final TelecomManager tm = AndroidUtil.getTelecomManager();
            if (tm == null) {
                return Optional.empty();
            }

            // From S this code requires READ_PHONE_NUMBERS before calling getPhoneAccount; without
            // it the state is unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_NUMBERS)) {
                return Optional.empty();
            }

            // A handle that is not registered yields a null account and so an empty Optional,
            // which the static wrappers turn into false.
            return Optional.ofNullable(tm.getPhoneAccount(accountHandle))
                    .map(phoneAccount -> phoneAccount.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
        }

        @Override
        public Optional<PhoneAccountHandle> findSystemManagedPhoneAccountHandle() {
            // isSystemManaged is false for unknown state, so a handle whose state can't be read is
            // found by neither this search nor the self-managed one. findFirst takes the first
            // match in list order, self-managed accounts before call-capable ones.
            return filterPhoneAccountHandles(TelecomUtil::isSystemManaged)
                    .flatMap(p -> p.stream().findFirst());
        }

        @Override
        public Optional<PhoneAccountHandle> findSelfManagedPhoneAccountHandle() {

            return filterPhoneAccountHandles(TelecomUtil::isSelfManaged)
                    .flatMap(p -> p.stream().findFirst());
        }

        @Override
        public Optional<List<PhoneAccountHandle>> filterPhoneAccountHandles(final Predicate<PhoneAccountHandle> predicate) {
            // Only accounts whose component belongs to this package are kept. distinct() drops a
            // handle reported by both lists, relying on PhoneAccountHandle equality.
            // getSelfManagedPhoneAccounts exists from P, which is why this lives in Api28.
            final String packageName = AndroidUtil.getApplicationContext().getPackageName();

            return getTelecomManagerWithPermission()
                    .map(manager -> Stream.concat(
                                    manager.getSelfManagedPhoneAccounts().stream(),
                                    manager.getCallCapablePhoneAccounts().stream())
                            .filter(p -> packageName.equals(p.getComponentName().getPackageName()))
                            .distinct()
                            .filter(predicate)
                            .collect(Collectors.toList()));
        }
    }

    /**
     * From Q the check uses TelephonyManager.isEmergencyNumber on the URI string.
     */
    public static class Api29 extends Api28 {
        @Override
        public boolean isEmergencyNumber(final Uri uri) {
            return AndroidUtil.getTelephonyManager().isEmergencyNumber(uri.toString());
        };
    }

    /**
     * Chosen once at class initialization and shared by every static method: Q and up get Api29, P
     * gets Api28, M to O_MR1 get Api23, anything older gets Api21. A device on S (SDK 31), for
     * instance, gets Api29.
     */
    private static final Api21 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Api28()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() : new Api21();

    /**
     * "bestEffort" looks for a self-managed handle and "managed" for a system-managed one; any
     * other value, including null, gives empty. On the Api21 and Api23 levels both searches are
     * empty too.
     */
    public static Optional<PhoneAccountHandle> findApplicablePhoneAccountHandle() {
        final String callIntegrationMode = Instance.preferences.callIntegrationMode.get();
        if ("bestEffort".equals(callIntegrationMode)) {
            return findSelfManagedPhoneAccountHandle();
        } else if ("managed".equals(callIntegrationMode)) {
            return findSystemManagedPhoneAccountHandle();
        }

        return Optional.empty();
    }

    public static Optional<PhoneAccountHandle> findSelfManagedPhoneAccountHandle() {
        return API.findSelfManagedPhoneAccountHandle();
    }

    public static Optional<PhoneAccountHandle> findSystemManagedPhoneAccountHandle() {
        return API.findSystemManagedPhoneAccountHandle();
    }

    public static Optional<List<PhoneAccountHandle>> filterPhoneAccountHandles(final Predicate<PhoneAccountHandle> predicate) {
        return API.filterPhoneAccountHandles(predicate);
    }

    /**
     * The handle found for the current call integration mode.
     */
    public static final class PhoneAccountHandleInfo {
        private final PhoneAccountHandle mPhoneAccountHandle;

        /**
         * The constructor is private, so instances come only from
         * findApplicablePhoneAccountHandle(Context), and the handle inside is never null.
         */
        private PhoneAccountHandleInfo(PhoneAccountHandle phoneAccountHandle) {
            mPhoneAccountHandle = phoneAccountHandle;
        }

        public PhoneAccountHandle getPhoneAccountHandle() {
            return mPhoneAccountHandle;
        }
    }

    // The Context-taking variants below give the same answers as the ones without: every lookup
    // goes through the application's TelecomManager (AndroidUtil), whatever context is passed.

    public static Optional<PhoneAccountHandleInfo> findApplicablePhoneAccountHandle(final Context context) {
        return findApplicablePhoneAccountHandle().map(PhoneAccountHandleInfo::new);
    }

    public static Optional<PhoneAccountHandle> findSelfManagedPhoneAccountHandle(final Context context) {
        return findSelfManagedPhoneAccountHandle();
    }

    public static Optional<PhoneAccountHandle> findSystemManagedPhoneAccountHandle(final Context context) {
        return findSystemManagedPhoneAccountHandle();
    }

    /**
     * @return all phone accounts of this app, self-managed and system-managed; empty also when
     *         READ_PHONE_STATE is missing
     */
    public static List<PhoneAccountHandle> getAllOurPhoneAccounts(final Context context) {
        // Below P the filter is not implemented, so this returns an empty list there.
        return filterPhoneAccountHandles(handle -> true).orElse(Collections.emptyList());
    }

    /**
     * The cause is passed straight into DisconnectCause as its code; a Conferenceable that is
     * neither an android.telecom Connection nor Conference is left unchanged.
     */
    @JNI
    private static void setDisconnected(Conferenceable connection, int cause) {
        if (connection instanceof android.telecom.Connection) {
            ((android.telecom.Connection) connection).setDisconnected(new DisconnectCause(cause));
        } else if (connection instanceof android.telecom.Conference) {
            ((android.telecom.Conference) connection).setDisconnected(new DisconnectCause(cause));
        }
    }

    /**
     * Unlike most methods here, this throws a RuntimeException instead of returning empty when no
     * applicable handle exists, for example when the mode is neither bestEffort nor managed, or
     * below P.
     */
    @JNI
    public static Conference newConference(String uniqueId) {
        // XXX should we be unsafe here and return Optional?
        Optional<PhoneAccountHandle> o = TelecomUtil.findApplicablePhoneAccountHandle();
        PhoneAccountHandle h =
                o.orElseThrow(() -> new RuntimeException("Couldn't get valid phone account handle"));
        return new Conference(h, uniqueId);
    }

    /**
     * Each call of the source conference is tried in turn; a failed move is only logged at debug
     * level and the loop goes on with the rest, so a partial move is possible.
     */
    protected static void moveCalls(String fromCid, String toCid) {
        CallEvent[] events = Instance.Calls.Conferences.getCalls(fromCid);
        for (CallEvent event : events) {
            if (!Instance.Calls.Conferences.move(event, toCid)) {
                LOG.debug("Could not move call");
            }
        }
    }

    protected static boolean canAddIncomingCallWithHandle(final PhoneAccountHandle ph) {
        return API.canAddIncomingCallWithHandle(ph);
    }

    protected static boolean canPlaceCallWithHandle(final PhoneAccountHandle ph) {
        return API.canPlaceCallWithHandle(ph);
    }

    protected static boolean isSelfManaged(final PhoneAccountHandle ph) {
        // Unknown self-managed state maps to false.
        return API.isSelfManaged(ph).orElse(false);
    }

    protected static boolean canAddIncomingCallWithHandle(final Context context, final PhoneAccountHandle ph) {
        return canAddIncomingCallWithHandle(ph);
    }

    protected static boolean canPlaceCallWithHandle(final Context context, final PhoneAccountHandle ph) {
        return canPlaceCallWithHandle(ph);
    }

    protected static boolean isSelfManaged(final Context context, final PhoneAccountHandle ph) {
        return isSelfManaged(ph);
    }

    protected static boolean isSystemManaged(final PhoneAccountHandle ph) {
        // Unknown state also maps to false here, so one handle can be neither self-managed nor
        // system-managed.
        return API.isSelfManaged(ph).map(sm -> !sm).orElse(false);
    }

    /**
     * Names an explicit component of the system Telecom package that lists calling accounts;
     * starting it throws ActivityNotFoundException on a device without that activity.
     */
    public static Intent getCallingAccountListScreenIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.server.telecom",
                "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
        return intent;
    }

    public static void registerCallingAccount(Context context, String label,
            String phoneAccountId, Icon icon, ComponentName cn, boolean isSelfManaged) {
        API.registerCallingAccount(context, label, phoneAccountId, icon, cn, isSelfManaged);
    }

    /**
     * Registers this app's calling account for the given ConnectionService: labelled with the
     * application name, with the application icon, and the package name as the account id.
     */
    public static void registerCallingAccount(ComponentName cn, boolean isSelfManaged) {
        // The application id serves both as the account id and as the label when the application
        // name is null.
        final String id = AndroidUtil.getApplicationId();
        registerCallingAccount(AndroidUtil.getContext(),
                Objects.requireNonNullElse(AndroidUtil.getApplicationName(), id),
                id, AndroidUtil.getApplicationIcon(), cn, isSelfManaged);
    }

    public static void unregisterAllCallingAccounts(Context context) {
        API.unregisterAllCallingAccounts(context);
    }

    public static Optional<List<PhoneAccountHandle>> getAndroidPhoneAccountHandles() {
        return API.getAndroidPhoneAccountHandles();
    }

    /**
     * Returns null, not an array, when no TelecomManager is available; otherwise entries follow
     * the order of accountsList, with null for handles that have no registered account.
     */
    public static CharSequence[] getAccountNamesForHandles(final Context context,
            final PhoneAccountHandle[] accountsList) {
        CharSequence[] accountName = new CharSequence[accountsList.length];
        @Nullable
        final TelecomManager telecomManager = ContextCompat.getSystemService(context,
                TelecomManager.class);
        if (telecomManager == null) {
            return null;
        }

        int i = 0;
        for (final PhoneAccountHandle h : accountsList) {
            final PhoneAccount account = telecomManager.getPhoneAccount(h);
            accountName[i++] = account != null ? account.getLabel().toString() : null;
        }
        return accountName;
    }

    public static void callWithAccount(final Context context, final Uri number, final PhoneAccountHandle accountHandle) {
        callWithAccount(number, accountHandle);
    }

    public static void callWithAccount(final Uri number, final PhoneAccountHandle accountHandle) {
        // Each guard logs and returns without placing the call, so a caller gets no signal of
        // failure beyond the log.
        if (accountHandle == null) {
            LOG.warning("callWithAccount: PhoneAccountHandle was null!");
            return;
        }

        final TelecomManager tm = AndroidUtil.getTelecomManager();
        if (tm == null) {
            LOG.error("callWithAccount: TelecomManager was null!");
            return;
        }

        // From P a self-managed handle passes with MANAGE_OWN_CALLS alone; otherwise CALL_PHONE is
        // needed, and below M this is always false, so no call is placed there.
        if (!canPlaceCallWithHandle(accountHandle)) {
            LOG.error("Can't announce call without required permissions.");
            return;
        }

        final Bundle data = new Bundle();
        // The handle goes in EXTRA_PHONE_ACCOUNT_HANDLE so Telecom routes the call through that
        // account.
        data.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle);
        tm.placeCall(number, data);
    }

    /**
     * Answers whether a call outside this app's own connections is going on. Without
     * READ_PHONE_STATE it falls back to the plain call state below S and to false from S. Without
     * a ConnectionService instance or any connection it uses isInCall, which counts any call.
     */
    @JNI
    @SuppressWarnings("MissingPermission") // We do check permission, but MissingPermission don't understand
    public static boolean hasExternalCall() {
        if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                final TelephonyManager telephonyManager = AndroidUtil.getTelephonyManager();
                return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            }
            return false;
        }

        final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
        if (telecomManager == null) {
            return false;
        }

        final ConnectionService connService = ConnectionService.getInstance();
        if (connService == null) {
            return telecomManager.isInCall();
        }

        Connection[] conns = connService.getAllConnectionsArray();
        if (conns == null || conns.length == 0) {
            return telecomManager.isInCall();
        }

        boolean isManaged = false;
        // Only the first connection is inspected, and only from O, where PROPERTY_SELF_MANAGED
        // exists; its kind stands for all of them. Below O isManaged stays false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            int connProps = conns[0].getConnectionProperties();
            isManaged = (connProps & Connection.PROPERTY_SELF_MANAGED) == Connection.PROPERTY_SELF_MANAGED;
        }

        // Self-managed connections don't show up as managed calls, so isInManagedCall reports only
        // other apps' calls; for system-managed connections the SIM call state is used instead.
        if (isManaged) {
            return telecomManager.isInManagedCall();
        } else {
            return TelecomUtil.getActiveCallState() != TelephonyManager.CALL_STATE_IDLE;
        }
    }

    /**
     * Swaps the scheme of the original transport URI for tel and keeps its scheme-specific part
     * and fragment; a URI with scheme sip and part 1234 becomes tel with part 1234. A null user
     * gives null.
     */
    public static Uri getCompatibleRemoteUserUri(final RemoteUser user) {
        if (null == user) {
            return null;
        }
        final Uri originalTransportUri = Uri.parse(user.getOriginalTransportUri());
        return Uri.fromParts("tel", originalTransportUri.getSchemeSpecificPart(),
                originalTransportUri.getFragment());
    }

    public static boolean isEmergencyNumber(final Uri uri) {
        return API.isEmergencyNumber(uri);
    }

    /**
     * Non-emergency numbers are ignored. ACTION_DIAL only opens the dialer with the number; it
     * does not place the call. If no system dialer is found the package is null, so any matching
     * dialer may answer. ActivityNotFoundException propagates to the caller.
     */
    public static void performEmergencyCall(final Uri uri) {
        if (!isEmergencyNumber(uri)) {
            return;
        }

        Intent emergencyIntent = new Intent(Intent.ACTION_DIAL);
        emergencyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        emergencyIntent.setData(uri);
        emergencyIntent.setPackage(getSystemDialerAppPackageName());
        AndroidUtil.getApplication().startActivity(emergencyIntent);
    }

    /**
     * Starts the system dialer for an emergency number.
     *
     * @return true when the number is an emergency number and the dialer was started; false
     *         otherwise, and the caller then dials it the normal way
     */
    public static boolean handleEmergencyCall(final Uri uri) {
        // Checked here so a non-emergency number returns false; performEmergencyCall checks again
        // and gets the same answer.
        if (!isEmergencyNumber(uri)) {
            return false;
        }
        try {
            performEmergencyCall(uri);
            return true;
        } catch (ActivityNotFoundException e) {
            LOG.error("No dialer for emergency call: %s", e);
            return false;
        }
    }

    /**
     * Opens the system dialer with the number filled in, for the user to place the call.
     */
    public static void referToSystemDialerApp(final Uri uri) {
        // Failure to find a dialer is only logged; the caller is not told.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialIntent.setPackage(getSystemDialerAppPackageName());
        try {
            AndroidUtil.getApplicationContext().startActivity(dialIntent);
        } catch (ActivityNotFoundException e) {
            LOG.error("No dialer to refer %s to: %s", uri, e);
        }
    }

    /**
     * @return whether this app is the default phone (dialer) app
     */
    public static boolean isCallApp() {
        final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
        // The SDK check comes first so getDefaultDialerPackage, available from M, is never called
        // below M.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && telecomManager != null
                && AndroidUtil.getApplicationId().equals(telecomManager.getDefaultDialerPackage());
    }

    /**
     * @return whether the device can place cellular voice calls
     */
    public static boolean deviceHasGSMCallsCapability() {
        final TelephonyManager telephonyManager = AndroidUtil.getTelephonyManager();
        // Both the telephony system feature and a voice-capable TelephonyManager are required; a
        // device with telephony but data only gives false.
        return AndroidUtil.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && telephonyManager != null && telephonyManager.isVoiceCapable();
    }

    /**
     * @return the enabled SIM accounts of the phone; empty when READ_PHONE_STATE or TelecomManager
     *         is missing
     */
    public static Optional<List<PhoneAccountHandle>> getActiveSimPhoneAccountHandles() {
        // Starts from the com.android.phone accounts of getAndroidPhoneAccountHandles and keeps
        // those with CAPABILITY_SIM_SUBSCRIPTION; a handle with no registered account is dropped.
        // Below M the result is empty.
        final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
        return getAndroidPhoneAccountHandles().map(handles -> handles.stream()
                .filter(handle -> {
                    final PhoneAccount account = telecomManager.getPhoneAccount(handle);
                    return account != null && account.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION);
                })
                .collect(Collectors.toList()));
    }

    /**
     * Picks the first ACTION_DIAL default activity, in PackageManager order, whose application has
     * FLAG_SYSTEM; returns null when there is none.
     */
    private static String getSystemDialerAppPackageName() {
        PackageManager packageManager = AndroidUtil.getContext().getPackageManager();

        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        List<ResolveInfo> allDialerApps = packageManager.queryIntentActivities(dialIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (final ResolveInfo app : allDialerApps) {
            if (app.activityInfo.applicationInfo != null && (app.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return app.activityInfo.applicationInfo.packageName;
            }
        }

        return null;
    }

    /**
     * Requires P, where the self-managed account support in Api28 starts, and an OEM verdict other
     * than CI_UNSUPPORTED.
     */
    public static boolean canSupportCallIntegration() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && OEMUtil.considerCISupportNow() != OEMUtil.CI_UNSUPPORTED;
    }

    @JNI
    public static boolean hasActiveCall() {
        // Both ringing and offhook count as active.
        final int callState = getActiveCallState();
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }

    @SuppressWarnings("MissingPermission")
    public static int getActiveCallState() {
        // A missing TelephonyManager, or from S a missing READ_PHONE_STATE, reads as idle rather
        // than as an error.
        final TelephonyManager telephonyManager = AndroidUtil.getTelephonyManager();
        if(telephonyManager == null) {
            return TelephonyManager.CALL_STATE_IDLE;
        }

        if(!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )) {
            return TelephonyManager.CALL_STATE_IDLE;
        }

        // From S the state is read per active subscription, and the first ringing or offhook state
        // found is returned; with two SIMs where the second is ringing, the result is RINGING.
        // Below S the default TelephonyManager's state covers the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final SubscriptionManager subscriptionManager = (SubscriptionManager) AndroidUtil.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager != null) {
                final List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfos != null) {
                    for (final SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                        // createForSubscriptionId gives a manager bound to that SIM, so
                        // getCallStateForSubscription reports only that SIM's call.
                        final TelephonyManager forCell = telephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId());
                        final int callState = forCell.getCallStateForSubscription();
                        switch (callState) {
                            case TelephonyManager.CALL_STATE_RINGING:
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                return callState;
                        }
                    }
                }
            }
            return TelephonyManager.CALL_STATE_IDLE;
        } else {
            return telephonyManager.getCallState();
        }
    }
}
