/*
 * Routes permission checks and requests to one implementation that the static initializer picks
 * once by SDK level, with each subclass overriding only where behaviour differs. From M on,
 * request() queues permissions and posts a batched requestPermissions() to AndroidUtil.handler 400
 * ms later. The activity's result must be passed to onRequestPermissionResult, which resolves each
 * permission's callbacks and sends another batch if more were queued in the meantime. Every
 * non-granted outcome resolved there also reaches the OnPermissionDenied listeners registered for
 * that permission.
 */
package cz.dorvezo.libsoftphone.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * @hide
 */
final class PermissionAPI {
    private static final Api21 API;
    private static final Log LOG = new Log(PermissionAPI.class);

    /**
     * register appends without checking for duplicates, so a callback registered twice for a
     * permission is notified twice.
     */
    private static final HashMap<String, ArrayList<OnPermissionDenied>> sOnDenied = new HashMap<>();

    /**
     * Only Api23.invokeCallbacks calls this; Api21.request reports denial straight to its result
     * callback, so below M these listeners are reached only through register's immediate check.
     */
    private static void notifyDenied(String permission) {
        ArrayList<OnPermissionDenied> callbacks = sOnDenied.get(permission);
        if (callbacks != null) {
            for (OnPermissionDenied callback : callbacks) {
                callback.onPermissionDenied(permission);
            }
        }
    }

    static {
        // Levels are tested from newest down so the most specific subclass wins; for example SDK
        // 31 fails the TIRAMISU test and passes R, so it gets Api30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            API = new Api33();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            API = new Api30();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            API = new Api23();
        } else {
            API = new Api21();
        }
        LOG.info("Using permission API %s", API.getClass().getSimpleName());
    }

    public static boolean check(String permission) {
        return API.check(permission);
    }

    public static void request(String permission, OnSinglePermissionResult result) {
        API.request(permission, result);
    }

    public static void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        API.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    public static boolean shouldShowRationale(String permission, Activity activity) {
        return API.shouldShowRationale(permission, activity);
    }

    public static boolean isOneTimePermission(String permission) {
        return API.isOneTimePermission(permission);
    }

    /**
     * With the flag set and the permission currently not granted, only the callback being added is
     * called, once and at once; listeners that were already registered are not told.
     */
    static void register(OnPermissionDenied callback, String permission, boolean invokeImmediatelyIfPermissionNotGranted) {
        ArrayList<OnPermissionDenied> callbacks = sOnDenied.get(permission);
        if (callbacks == null) {
            callbacks = new ArrayList<OnPermissionDenied>();
        }
        callbacks.add(callback);
        sOnDenied.put(permission, callbacks);

        if(invokeImmediatelyIfPermissionNotGranted && !PermissionAPI.check(permission)) {
            callback.onPermissionDenied(permission);
        }
    }

    /**
     * List.remove drops only the first equal occurrence, so a callback registered twice needs two
     * unregister calls.
     */
    static void unregister(OnPermissionDenied callback, String permission) {
        ArrayList<OnPermissionDenied> callbacks = sOnDenied.get(permission);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    public static class Api21 {

        public boolean check(String permission) {
            return ContextCompat.checkSelfPermission(AndroidUtil.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Below M permissions are granted at install time and no dialog exists, so the status is
         * reported synchronously and a missing permission counts as DeniedPermanently.
         */
        public void request(String permission, OnSinglePermissionResult result) {
            Permission.Status status = AndroidUtil.checkPermission(permission) ?
                    Permission.Status.Granted :
                    Permission.Status.DeniedPermanently;
            if (result != null) {
                result.onPermission(status);
            }
        }

        /**
         * No asynchronous request is ever sent at this level, so any result that arrives here is
         * logged as a bug.
         */
        public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            LOG.bug("Unexpected asynchronous result for permission %s", Arrays.toString(permissions));
        }

        public boolean shouldShowRationale(String permission, Activity activity) {
            return false;
        }

        public boolean isOneTimePermission(String permission) {
            return false;
        }
    }

    public static class Api23 extends Api21 {
        /**
         * While this is true, request() only adds to sPermissionsToRequest and posts nothing new.
         */
        static boolean sRequestScheduled = false;
        static HashSet<String> sPermissionsToRequest = new HashSet<>();
        /**
         * Incremented for each dialog sent; the result handling here never compares it.
         */
        static int sRequestCode = 0;
        static HashMap<String, ArrayList<OnSinglePermissionResult>> sPermissionCallbacks = new HashMap<>();

        /**
         * A denial counts as DeniedForNow when the permission is one-time or a rationale may still
         * be shown, and as DeniedPermanently otherwise. For example, a denied RECORD_AUDIO on
         * Api30 is DeniedForNow. The callback list is removed after delivery, so each
         * OnSinglePermissionResult fires at most once.
         */
        public void handleResult(String permission, int result) {
            Context context = AndroidUtil.getContext();
            if (!(context instanceof Activity)) {
                LOG.bug("Can't handle permission result without activity");
                return;
            }
            Activity activity = (Activity) context;
            final Permission.Status status;

            if (result == PackageManager.PERMISSION_GRANTED) {
                status = Permission.Status.Granted;
            } else if (isOneTimePermission(permission) || Permission.shouldShowPermissionRationale(permission, activity)) {
                status = Permission.Status.DeniedForNow;
            } else {
                status = Permission.Status.DeniedPermanently;
            }

            if (status != Permission.Status.Granted){
                LOG.warning("Permission %s denied%s", permission, status == Permission.Status.DeniedPermanently ? " permanently" : "");
            }
            invokeCallbacks(permission, status);
            sPermissionCallbacks.remove(permission);
        }

        @Override
        public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            // grantResults is indexed in parallel with permissions; with empty arrays no callbacks
            // run, and they stay registered until a later result for the same permission.
            for (int i = 0; i < permissions.length; i++) {
                handleResult(permissions[i], grantResults[i]);
            }
            // Permissions queued while the dialog was open are sent right away through the handler
            // rather than after the 400 ms delay.
            if (sPermissionsToRequest.isEmpty()) {
                sRequestScheduled = false;
            } else {
                AndroidUtil.handler.post(this::requestPermissions);
            }
        }

        @Override
        public void request(String permission, OnSinglePermissionResult result) {
            // Requests are collected and sent together after a short delay
            if (Permission.check(permission)) {
                if (result != null) {
                    result.onPermission(Permission.Status.Granted);
                }
                return;
            }
            ArrayList<OnSinglePermissionResult> callbacks = sPermissionCallbacks.get(permission);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                sPermissionCallbacks.put(permission, callbacks);
            }
            if (result != null) {
                callbacks.add(result);
            }
            // The set collapses repeated requests for one permission into one dialog entry, while
            // every non-null callback is kept and receives the same status.
            sPermissionsToRequest.add(permission);
            if (!sRequestScheduled) {
                sRequestScheduled = true;
                // A CAMERA request at 0 ms and a RECORD_AUDIO request at 100 ms both end up in a
                // single dialog sent at about 400 ms.
                AndroidUtil.handler.postDelayed(this::requestPermissions, 400);
            }
        }

        public void requestPermissions() {
            Context context = AndroidUtil.getContext();
            if (!(context instanceof Activity)) {
                LOG.warning("Activity context required to process permission request. Request ignored.");
                return;
            }
            sRequestScheduled = true;
            Activity activity = (Activity) context;
            ArrayList<String> request = new ArrayList<>();
            ArrayList<String> granted = new ArrayList<>();
            // Rechecked when the batch is sent because a permission may have been granted since it
            // was queued; such permissions resolve as Granted with no dialog.
            for (String permission : sPermissionsToRequest) {
                if (Permission.check(permission)) granted.add(permission);
                else request.add(permission);
            }
            // Cleared before the dialog so that requests arriving while it is open form the next
            // batch.
            sPermissionsToRequest.clear();
            for (String permission : granted) {
                invokeCallbacks(permission, Permission.Status.Granted);
                sPermissionCallbacks.remove(permission);
            }
            if(!request.isEmpty()) {
                ActivityCompat.requestPermissions(activity, request.toArray(new String[request.size()]), sRequestCode);
                sRequestCode++;
            } else {
                // With nothing to ask, no result will arrive, so the flag is reset here to let the
                // next request() schedule a batch.
                sRequestScheduled = false;
            }
        }

        @Override
        public boolean shouldShowRationale(String permission, Activity activity) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }

        private void invokeCallbacks(String permission, Permission.Status status) {
            ArrayList<OnSinglePermissionResult> callbacks = sPermissionCallbacks.get(permission);
            if (callbacks != null) {
                for (OnSinglePermissionResult result : callbacks) {
                    result.onPermission(status);
                }
            }
            if (!status.isGranted()) {
                notifyDenied(permission);
            }
        }
    }

    public static class Api30 extends Api23 {
        // Permissions that are checked through app ops on API 30, mapped to their app op names
        private static final Map<String, String> checkFailurePermissions = new HashMap<>();

        static {
            checkFailurePermissions.put(Manifest.permission.READ_PHONE_STATE, "android:read_phone_state");
        }

        @Override
        public boolean check(String permission) {
            // The SDK test is for R exactly, so on Api33 devices, which inherit this method, the
            // app-op path is skipped and the plain check is used.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && checkFailurePermissions.containsKey(permission)) {
                try {
                    return checkWithAppOps(checkFailurePermissions.get(permission));
                } catch (IllegalStateException e) {
                    LOG.error("Failed to confirm app ops permission for : %s due to %s", permission, e.getMessage());
                    // Fall back to a direct test of the permission
                    return testPermission(permission);
                }
            }

            return super.check(permission);
        }

        /**
         * The argument is an app op name, not a manifest permission; only MODE_ALLOWED counts as
         * granted, and a missing manager throws the IllegalStateException that check() catches.
         */
        private boolean checkWithAppOps(String permission) throws IllegalStateException {
            AppOpsManager appOpsManager = AndroidUtil.getSystemService(AppOpsManager.class);
            if (appOpsManager != null) {
                return appOpsManager.unsafeCheckOpNoThrow(permission, AndroidUtil.getApplicationUid(), AndroidUtil.getApplicationId()) == AppOpsManager.MODE_ALLOWED;
            }
            throw new IllegalStateException("Missing app ops manager.");
        }

        /**
         * The normal check must pass first; for READ_PHONE_STATE the grant is then confirmed by
         * calling getSelfManagedPhoneAccounts, where a SecurityException or a null TelecomManager
         * means not granted.
         */
        private boolean testPermission(String permission) {
            if (!super.check(permission)) {
                return false;
            }
            boolean granted = true;
            switch (permission) {
                case Manifest.permission.READ_PHONE_STATE:
                    granted = false;
                    try {
                        TelecomManager telecomManager = Objects.requireNonNull(AndroidUtil.getTelecomManager());
                        telecomManager.getSelfManagedPhoneAccounts();
                        // getSelfManagedPhoneAccounts requires Manifest.permission.READ_PHONE_STATE or will throw SecurityException
                        granted = true;
                    } catch (SecurityException | NullPointerException e) {
                        // Permission not granted
                    }
                    break;
                default:
                    break;
            }
            if (!granted) {
                LOG.warning("Permission granted test failed : %s ", permission);
            }
            return granted;
        }

        @Override
        public boolean isOneTimePermission(String permission) {
            if (super.isOneTimePermission(permission)) {
                return true;
            }
            return List.of(
                    // From Android 11 on, these permissions are treated as one-time requests,
                    // so a denial of them is considered temporary.
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION).contains(permission);
        }


    }

    public static class Api33 extends Api30 {
        static final Set<String> deprecatedPermissions = new HashSet<>();

        static {
            deprecatedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            deprecatedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        @Override
        public boolean check(String permission) {
            // Notification access is answered from NotificationManager.areNotificationsEnabled()
            // rather than from a runtime-permission check.
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                NotificationManager notificationManager = Objects.requireNonNull(
                        ContextCompat.getSystemService(AndroidUtil.getContext(), NotificationManager.class));
                return notificationManager.areNotificationsEnabled();
            } else if (this.isDeprecated(permission)) {
                // Deprecated storage permissions are not checked and are reported as granted.
                return true;
            } else {
                return super.check(permission);
            }

        }

        private boolean isDeprecated(String permission) {
            // Matches by exact string equality; a null permission matches nothing, so it falls
            // through to the inherited check.
            return deprecatedPermissions.stream().anyMatch(deprecated -> deprecated.equals(permission));
        }
    }
}
