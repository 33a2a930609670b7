package cz.dorvezo.libsoftphone.permission;

/**
 * Gets the outcome of a request for one permission.
 */
@FunctionalInterface
public interface OnSinglePermissionResult {
    void onPermission(Permission.Status status);
}
