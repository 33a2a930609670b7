package cz.dorvezo.libsoftphone.permission;

/**
 * Gets the outcome of a request for a set of permissions, once for the whole set.
 */
@FunctionalInterface
public interface OnPermissionResult {
    void onPermission(AggregatePermissionResult result);
}
