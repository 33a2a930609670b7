package cz.dorvezo.network

import cz.dorvezo.app.Application
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.internal.ListenerHolder
import cz.dorvezo.libsoftphone.internal.ServiceManager
import cz.dorvezo.libsoftphone.network.Network
import cz.dorvezo.libsoftphone.support.Listeners

/**
 * Keeps the last reported network and maps each new report onto a gained, changed or lost event by
 * comparing it with that value.
 */
internal class NetworkServiceImpl :
    ServiceManager.RuntimeService<Application.Service>(), NetworkService {

    private val networkGainedListeners = ListenerHolder<(Network) -> Unit>()
    private val networkLostListeners = ListenerHolder<() -> Unit>()
    private val networkChangedListeners = ListenerHolder<(Network) -> Unit>()

    /**
     * Starts as None, so the first non-None report fires the gained listeners and not the changed
     * ones.
     */
    private var currentKnownNetwork: Network = Network.None

    /**
     * None followed by None matches no branch and notifies nobody. Two non-None reports in a row
     * always fire the changed listeners, even if they are equal, because the two networks are not
     * compared.
     */
    private val onNetworkChanged = Listeners.OnNetworkChangeDetected { network ->
        when {
            // Network was lost and now got connected
            currentKnownNetwork == Network.None && network != Network.None -> {
                networkGainedListeners.apply { callback -> callback(network) }
            }

            // Network was connected before and now is different
            currentKnownNetwork != Network.None && network != Network.None -> {
                networkChangedListeners.apply { callback -> callback(network) }
            }

            // Network was connected before and now got lost
            currentKnownNetwork != Network.None && network == Network.None -> {
                networkLostListeners.apply { callback -> callback() }
            }
        }

        // Updated only after dispatch, so callbacks still see the previous network in
        // currentKnownNetwork.
        currentKnownNetwork = network
    }

    override fun onServiceCreated() {
    }

    override fun onServiceStarted() {
        disposeWhenStopped(Application.listeners.registerDisposing(onNetworkChanged))

        // Pushes the network current at context creation through the same path, so gained
        // listeners fire if a network already exists by then.
        // The application holds the runnable weakly; the Disposable kept here holds it.
        disposeWhenStopped(Application.instance()
            .registerOnContextCreatedListener { onNetworkChanged.onNetworkChangeDetected(Instance.Network.get()) })
    }

    override fun registerOnConnectivityGainedListener(listener: (Network) -> Unit): Disposable {
        if (currentKnownNetwork != Network.None) {
            // Called before add, so this listener gets the current network exactly once and not
            // again from the dispatch path.
            listener(currentKnownNetwork)
        }

        val disposable = networkGainedListeners.add(listener)

        return disposable
    }

    override fun registerOnConnectivityLostListener(listener: () -> Unit): Disposable {
        if (currentKnownNetwork == Network.None) {
            listener()
        }

        val disposable = networkLostListeners.add(listener)

        return disposable
    }

    override fun registerOnNetworkChangedListener(listener: (Network) -> Unit): Disposable {
        // Unlike the other two, this fires even when the known network is None.
        listener(currentKnownNetwork)
        val disposable = networkChangedListeners.add(listener)

        return disposable
    }
}
