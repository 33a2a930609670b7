package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.NetworkCapabilities;

import androidx.annotation.Nullable;

import java.util.EnumSet;

/**
 * The network capabilities the SDK looks at, mapped from {@code NetworkCapabilities.NET_CAPABILITY_*}.
 */
public enum NetworkCapability {
    /** The network can reach the Internet. */
    Internet(NetworkCapabilities.NET_CAPABILITY_INTERNET),
    /** The system verified that the Internet is actually reachable. */
    Validated(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
    /** Traffic is not billed by volume. */
    NotMetered(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);

    private final int mCapability;

    NetworkCapability(int capability) {
        mCapability = capability;
    }

    /** The capabilities the network has; empty for null. */
    public static EnumSet<NetworkCapability> fromNetworkCapabilities(@Nullable NetworkCapabilities capabilities) {
        EnumSet<NetworkCapability> result = EnumSet.noneOf(NetworkCapability.class);
        if (capabilities == null) {
            return result;
        }
        for (NetworkCapability capability : values()) {
            if (capabilities.hasCapability(capability.mCapability)) {
                result.add(capability);
            }
        }
        return result;
    }
}
