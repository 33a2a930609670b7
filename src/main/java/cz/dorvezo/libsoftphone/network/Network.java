package cz.dorvezo.libsoftphone.network;

import cz.dorvezo.ali.JNI;

/**
 * Kind of network the engine currently uses.
 */
@JNI
public enum Network {
    /**
     * No usable network.
     */
    None,
    Wifi,
    /**
     * Cellular data.
     */
    Mobile
}
