package cz.dorvezo.libsoftphone.network;

import cz.dorvezo.ali.JNI;

/**
 * Network conditions the engine measured ({@code Instance.Network.getConditions},
 * {@code onNetworkConditions}). No caller reads its contents.
 */
public final class NetworkConditions {
    @JNI public NetworkConditions() {}
}
