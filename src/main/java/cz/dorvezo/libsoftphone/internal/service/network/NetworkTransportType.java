/*
 * Maps Android network transport constants onto enum values, so a network's capabilities become an
 * EnumSet of the transports it runs over. Each constant keeps the platform value it stands for,
 * and fromNetworkCapabilities asks the capabilities about every constant in turn.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.NetworkCapabilities;

import androidx.annotation.Nullable;

import java.util.EnumSet;

/**
 * The transports a network runs over, mapped from {@code NetworkCapabilities.TRANSPORT_*}.
 */
public enum NetworkTransportType {
    Cellular(NetworkCapabilities.TRANSPORT_CELLULAR),
    WiFi(NetworkCapabilities.TRANSPORT_WIFI),
    Bluetooth(NetworkCapabilities.TRANSPORT_BLUETOOTH),
    Ethernet(NetworkCapabilities.TRANSPORT_ETHERNET),
    VPN(NetworkCapabilities.TRANSPORT_VPN),
    WifiAware(NetworkCapabilities.TRANSPORT_WIFI_AWARE),
    LoWPAN(NetworkCapabilities.TRANSPORT_LOWPAN),
    /** TRANSPORT_USB (API 31). */
    USB(8),
    /** TRANSPORT_THREAD (API 34). */
    Thread(9);

    private final int mTransport;

    NetworkTransportType(int transport) {
        // The stored value is what hasTransport is queried with.
        mTransport = transport;
    }

    /** The transports of the network; empty for null. */
    public static EnumSet<NetworkTransportType> fromNetworkCapabilities(@Nullable NetworkCapabilities capabilities) {
        // Built before the null check, so null capabilities still give an empty, modifiable set
        // rather than null.
        EnumSet<NetworkTransportType> result = EnumSet.noneOf(NetworkTransportType.class);
        if (capabilities == null) {
            return result;
        }
        // Every constant is tested, so a network that reports both WiFi and VPN transports yields
        // a set holding both.
        for (NetworkTransportType transport : values()) {
            if (capabilities.hasTransport(transport.mTransport)) {
                result.add(transport);
            }
        }
        return result;
    }
}
