package cz.dorvezo.libsoftphone.internal.service.network;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Watches the device's networks for the SDK. When the connected networks change, the engine is
 * asked to rescan its network interfaces.
 * <p>
 * Not the app-level {@code cz.dorvezo.network.NetworkService}, which follows the network the
 * engine reports.
 */
public interface NetworkService extends SDKServices.Service {
    /** The connected networks as last seen. */
    NetworkSnapshot getNetworkSnapshot();
}
