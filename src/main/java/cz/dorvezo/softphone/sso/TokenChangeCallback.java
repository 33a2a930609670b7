package cz.dorvezo.softphone.sso;

import cz.dorvezo.ali.JNI;

/**
 * Told by the engine when the single sign-on token changes.
 */
@FunctionalInterface
public interface TokenChangeCallback {
    @JNI
    void onTokenChanged(String token);
}
