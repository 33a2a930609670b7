package cz.dorvezo.libsoftphone.permission;

/**
 * Told whenever a request for the permission it is registered for ends without a grant.
 */
@FunctionalInterface
public interface OnPermissionDenied {
    void onPermissionDenied(String permission);
}
