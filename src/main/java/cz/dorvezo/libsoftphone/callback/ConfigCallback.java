package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.JNI;

/**
 * Result of encrypting a configuration backup or decrypting one for restore.
 */
public interface ConfigCallback {
    @JNI
    void onSuccess();

    @JNI
    void onFailure();
}
