package cz.dorvezo.libsoftphone.permission;

import cz.dorvezo.ali.JNI;

/**
 * Gets the outcome of a permission request that the engine asked for.
 */
@JNI
public interface PermissionCallback {
    @JNI
    void onResult(Permission.Status status);
}
