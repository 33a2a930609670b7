package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Network status of a call ({@code Instance.Calls.getNetworkStatus}). No caller reads its
 * contents.
 */
public final class NetworkStatus {
    @JNI public NetworkStatus() {}
}
