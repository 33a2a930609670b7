package cz.dorvezo.network

import cz.dorvezo.app.Application
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.network.Network

/**
 * Each detected transition reaches only one of the three listener kinds. Every register call may
 * invoke its listener synchronously, before the Disposable is returned, so callers must be ready
 * for a callback while registering.
 */
interface NetworkService : Application.Service {

    /**
     * This fires when the phone connects to a network after having had no network.
     *
     * The connection must be changed from none to valid network for this listener to be triggered.
     *
     * - Note: If a valid network is available at the time the listener is registered, it'll be fired
     *         once (immediately). If no valid network is available at that time, it'll be fired
     *         only when a valid network becomes available.
     *
     * @param listener to be executed when a new network is gained.
     *
     * - Parameter network: The connected network
     *
     * - Returns: `Disposable` object that can be disposed of to remove established listener
     * */
    fun registerOnConnectivityGainedListener(listener: (Network) -> Unit): Disposable

    /**
     * This fires when the phone disconnects from the network that was previously listed as connected using [registerOnConnectivityGainedListener] and there are no other valid connections available.
     *
     * - Note: If a valid network is not available at the time the listener is registered, it'll be fired
     *         once (immediately).
     *
     * - Parameter listener: The callback to be executed when connectivity to network is lost.
     *
     * - Returns: `Disposable` object that can be disposed of to remove established listener
     * */
    fun registerOnConnectivityLostListener(listener: () -> Unit): Disposable

    /**
     * This fires when a network change is detected while the phone was already connected and is still connected.
     * This will not be triggered if network connectivity is LOST.
     *
     * - Note: The listener is fired once (immediately) with the currently known network when it is registered.
     *
     * - Parameter listener: The callback to be executed when connectivity to network is switched.
     *
     * - Returns: `Disposable` object that can be disposed of to remove established listener
     */
    fun registerOnNetworkChangedListener(listener: (Network) -> Unit): Disposable
}
