package cz.dorvezo.libsoftphone.permission;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * A set of Android runtime permissions asked for together, and the static entry points of the
 * permission layer (single-permission check and request).
 */
public final class Permission {
    private final String[] mPermissions;

    private Permission(String[] permissions) {
        for (String permission : permissions) {
            Objects.requireNonNull(permission, "permission is null");
        }
        mPermissions = permissions;
    }

    public static Permission fromStrings(String... permissions) {
        return new Permission(permissions.clone());
    }

    public static Permission fromStrings(Collection<String> permissions) {
        return new Permission(permissions.toArray(new String[0]));
    }

    /**
     * @return the permission names, in the order given
     */
    public String[] getPermissionStrings() {
        return mPermissions.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(mPermissions);
    }

    /**
     * @return whether the permission is granted now
     */
    public static boolean check(String permission) {
        return PermissionAPI.check(permission);
    }

    /**
     * Asks for the permission unless it is granted. Requests made within 400 ms of each other go
     * to the system in one dialog; {@code result} (may be null) gets the outcome once.
     */
    public static void request(String permission, OnSinglePermissionResult result) {
        PermissionAPI.request(permission, result);
    }

    /**
     * Passes the activity's permission result on to the pending requests.
     */
    public static void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionAPI.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * @return whether the system would show a rationale for the permission, i.e. it was denied but
     *         may be asked for again
     */
    public static boolean shouldShowPermissionRationale(String permission, Activity activity) {
        return PermissionAPI.shouldShowRationale(permission, activity);
    }

    public enum Status {
        Granted,
        /** Denied, but the user may still be asked again. */
        DeniedForNow,
        /** Denied with "don't ask again"; only the settings can grant it now. */
        DeniedPermanently;

        public boolean isGranted() {
            return this == Granted;
        }
    }
}
