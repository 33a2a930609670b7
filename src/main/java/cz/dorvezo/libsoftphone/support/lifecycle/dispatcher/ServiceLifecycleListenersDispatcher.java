/*
 * Adapts the reporting interface to a ServiceLifecycleListeners: each of the four callbacks passes
 * the service unchanged to the matching dispatch method, which calls that event's listeners in
 * registration order.
 */
package cz.dorvezo.libsoftphone.support.lifecycle.dispatcher;

import android.app.Service;

import cz.dorvezo.libsoftphone.support.lifecycle.listeners.ServiceLifecycleListeners;

/**
 * Forwards the reported service lifecycle events to the listeners held by a
 * {@link ServiceLifecycleListeners}.
 */
public class ServiceLifecycleListenersDispatcher implements ServiceLifecycleDispatcher {
    private final ServiceLifecycleListeners mListeners;

    /**
     * Only the reference is kept, so listeners registered on the holder later still receive events
     * sent through this dispatcher.
     */
    public ServiceLifecycleListenersDispatcher(ServiceLifecycleListeners listeners) {
        mListeners = listeners;
    }

    @Override
    public void onServiceCreated(Service service) {
        mListeners.dispatchServiceCreated(service);
    }

    @Override
    public void onServiceStarted(Service service) {
        mListeners.dispatchServiceStarted(service);
    }

    @Override
    public void onServiceBound(Service service) {
        mListeners.dispatchServiceBound(service);
    }

    @Override
    public void onServiceDestroyed(Service service) {
        mListeners.dispatchServiceDestroyed(service);
    }
}
