package cz.dorvezo.libsoftphone.permission;

import android.app.Activity;
import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of Android runtime permissions asked for together, and the static entry points of the
 * permission layer (single-permission check and request).
 */
public final class Permission {
    /**
     * Permissions whose last request ended in {@link Status#DeniedPermanently}; a grant takes a
     * permission out again. The system tells a permanent denial apart from a never asked
     * permission only through a request, so this is what {@link #checkCurrentStatus()} goes by.
     */
    private static final Set<String> sDeniedPermanently = ConcurrentHashMap.newKeySet();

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

    /**
     * @return one set of every permission of the given sets, each once, in the order first met
     */
    public static Permission merge(List<Permission> permissions) {
        final Set<String> merged = new LinkedHashSet<>();
        for (Permission permission : permissions) {
            merged.addAll(Arrays.asList(permission.mPermissions));
        }
        return fromStrings(merged);
    }

    /**
     * @return whether the set holds the given permission name
     */
    public boolean contains(String permission) {
        return Arrays.asList(mPermissions).contains(permission);
    }

    /**
     * @return whether every permission of the set is granted now (true for an empty set)
     */
    public boolean isGranted() {
        for (String permission : mPermissions) {
            if (!check(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The status of the set without asking the user: Granted when every permission is granted,
     * DeniedPermanently when any of them was denied permanently and the system would show no
     * rationale for it any more, DeniedForNow otherwise (including never asked).
     */
    public Status checkCurrentStatus() {
        Status result = Status.Granted;
        for (String permission : mPermissions) {
            final Status status = currentStatus(permission);
            if (status == Status.DeniedPermanently) {
                return status;
            }
            if (status == Status.DeniedForNow) {
                result = status;
            }
        }
        return result;
    }

    private static Status currentStatus(String permission) {
        if (check(permission)) {
            sDeniedPermanently.remove(permission);
            return Status.Granted;
        }
        if (!sDeniedPermanently.contains(permission)) {
            return Status.DeniedForNow;
        }
        // A rationale means the user reset the choice in the settings and may be asked again.
        final Context context = AndroidUtil.getContext();
        if (context instanceof Activity && shouldShowPermissionRationale(permission, (Activity) context)) {
            return Status.DeniedForNow;
        }
        return Status.DeniedPermanently;
    }

    /**
     * Asks for every permission of the set that is not granted, through {@link #request(String,
     * OnSinglePermissionResult)}, so the requests join the same batched system dialog.
     * {@code result} (may be null) gets the statuses of all of them once every one is known; an
     * empty set answers at once.
     */
    public void request(OnPermissionResult result) {
        final Set<String> permissions = new LinkedHashSet<>(Arrays.asList(mPermissions));
        final Map<String, Status> statuses = new LinkedHashMap<>();
        if (permissions.isEmpty()) {
            if (result != null) {
                result.onPermission(AggregatePermissionResult.of(Collections.emptyMap()));
            }
            return;
        }
        for (String permission : permissions) {
            request(permission, status -> {
                final boolean complete;
                synchronized (statuses) {
                    statuses.put(permission, status);
                    complete = statuses.size() == permissions.size();
                }
                if (complete && result != null) {
                    final Map<String, Status> ordered = new LinkedHashMap<>();
                    for (String p : permissions) {
                        ordered.put(p, statuses.get(p));
                    }
                    result.onPermission(AggregatePermissionResult.of(ordered));
                }
            });
        }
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
     * to the system in one dialog; {@code result} (may be null) gets the outcome once. A permanent
     * denial is remembered for {@link #checkCurrentStatus()}.
     */
    public static void request(String permission, OnSinglePermissionResult result) {
        PermissionAPI.request(permission, status -> {
            if (status == Status.DeniedPermanently) {
                sDeniedPermanently.add(permission);
            } else if (status == Status.Granted) {
                sDeniedPermanently.remove(permission);
            }
            if (result != null) {
                result.onPermission(status);
            }
        });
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

        public boolean isDeniedForNow() {
            return this == DeniedForNow;
        }

        public boolean isDeniedPermanently() {
            return this == DeniedPermanently;
        }
    }

    /**
     * Gets the outcome of a request permission by permission: {@link #onPermission(String,
     * Status)} runs once for each permission of the set, in the set's order.
     */
    @FunctionalInterface
    public interface OnResult extends OnPermissionResult {
        void onPermission(String permission, Status status);

        @Override
        default void onPermission(AggregatePermissionResult result) {
            result.forEach(this::onPermission);
        }
    }
}
