package cz.dorvezo.libsoftphone.permission;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The statuses of a set of permissions after a request, keyed by permission name.
 */
public final class AggregatePermissionResult {
    private final Map<String, Permission.Status> mStatuses;

    private AggregatePermissionResult(Map<String, Permission.Status> statuses) {
        mStatuses = Collections.unmodifiableMap(new LinkedHashMap<>(statuses));
    }

    /**
     * @param statuses copied, so later changes to the map do not show through
     */
    public static AggregatePermissionResult of(Map<String, Permission.Status> statuses) {
        return new AggregatePermissionResult(statuses);
    }

    /**
     * @return whether every permission was granted (true when none was asked for)
     */
    public boolean allGranted() {
        for (Permission.Status status : mStatuses.values()) {
            if (!status.isGranted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether at least one permission was denied, for now or permanently
     */
    public boolean anyDenied() {
        return !allGranted();
    }

    void forEach(BiConsumer<String, Permission.Status> action) {
        mStatuses.forEach(action);
    }

    @Override
    public String toString() {
        return mStatuses.toString();
    }
}
