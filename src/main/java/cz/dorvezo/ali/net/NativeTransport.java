package cz.dorvezo.ali.net;

import cz.dorvezo.ali.JNI;

/**
 * The transport of a network interface, as the engine distinguishes them.
 */
@JNI
public enum NativeTransport {
    VPN,
    Cellular,
    WiFi,
    Cable,
}
