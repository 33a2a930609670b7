package cz.dorvezo.libsoftphone.support.lifecycle.list;

import android.app.Service;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleEvent;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.ServiceLifecycleListeners;

/**
 * Tracks the running services. A service has no visible state, so a created service keeps the
 * process in Background until it is destroyed.
 */
public class ServiceList extends ComponentList<Service>
    implements LifecycleListeners.OnServiceCreated,
               LifecycleListeners.OnServiceDestroyed {
    private static final Log LOG = new Log(ServiceList.class);

    private boolean mAttached = false;

    public ServiceList(Observer observer) {
        super(observer);
    }

    public void attach(ServiceLifecycleListeners serviceLifecycleListeners) {
        if (mAttached) {
            LOG.error("ServiceList already attached!");
            return;
        }
        serviceLifecycleListeners.register(this);
        mAttached = true;
    }

    @Override
    public void onServiceCreated(Service service) {
        // A second report for the same service would add it to the background list twice.
        if (getBackground().contains(service)) {
            return;
        }
        update(service, LifecycleEvent.CREATED);
    }

    @Override
    public void onServiceDestroyed(Service service) {
        update(service, LifecycleEvent.DESTROYED);
    }
}
