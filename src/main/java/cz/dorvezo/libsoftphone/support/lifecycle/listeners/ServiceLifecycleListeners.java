/*
 * Keeps one insertion-ordered set per service callback (created, started, bound, destroyed) and
 * calls the matching set when a dispatcher forwards a service event. A listener goes into every
 * set whose interface it implements; ServiceList, for example, implements only the created and
 * destroyed callbacks, so it receives only those two events. Each event carries the Service it
 * concerns and passes it on unchanged.
 */
package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import android.app.Service;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.support.Counter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the registered service listeners and dispatches the service lifecycle callbacks to them.
 * Services have no application-wide callbacks, so the events come in through a
 * {@link cz.dorvezo.libsoftphone.support.lifecycle.dispatcher.ServiceLifecycleDispatcher}.
 */
public class ServiceLifecycleListeners implements LifecycleListeners {
    private static final Log LOG = new Log(ServiceLifecycleListeners.class);

    private final Set<OnServiceCreated> mOnServiceCreated = new LinkedHashSet<>();
    private final Set<OnServiceStarted> mOnServiceStarted = new LinkedHashSet<>();
    private final Set<OnServiceBound> mOnServiceBound = new LinkedHashSet<>();
    private final Set<OnServiceDestroyed> mOnServiceDestroyed = new LinkedHashSet<>();

    @Override
    public void register(Any listener) {
        // Each successful add raises the count, so the log shows how many of the four sets took
        // the listener; a repeated registration logs 0.
        Counter count = new Counter();

        // Registering twice adds nothing; LinkedHashSet keeps dispatch in registration order.
        if (listener instanceof OnServiceCreated) { count.count(mOnServiceCreated.add((OnServiceCreated) listener)); }
        if (listener instanceof OnServiceStarted) { count.count(mOnServiceStarted.add((OnServiceStarted) listener)); }
        if (listener instanceof OnServiceBound) { count.count(mOnServiceBound.add((OnServiceBound) listener)); }
        if (listener instanceof OnServiceDestroyed) { count.count(mOnServiceDestroyed.add((OnServiceDestroyed) listener)); }

        LOG.info("%s(%H): %d callbacks registered", listener.getClass().getSimpleName(), listener, count.success);
    }

    @Override
    public void unregister(Any listener) {
        Counter count = new Counter();

        // Removal is tried on all four sets regardless of type; a set not holding the listener
        // returns false and leaves the count unchanged.
        count.count(mOnServiceCreated.remove(listener));
        count.count(mOnServiceStarted.remove(listener));
        count.count(mOnServiceBound.remove(listener));
        count.count(mOnServiceDestroyed.remove(listener));

        LOG.info("%s(%H): %d callbacks unregistered", listener.getClass().getSimpleName(), listener, count.success);
    }

    @Override
    public boolean isAlreadyRegistered(Any listener) {
        // Returns true when any set matching one of the listener's interfaces already holds it.
        if (listener instanceof OnServiceCreated && mOnServiceCreated.contains(listener)) { return true; }
        if (listener instanceof OnServiceStarted && mOnServiceStarted.contains(listener)) { return true; }
        if (listener instanceof OnServiceBound && mOnServiceBound.contains(listener)) { return true; }
        if (listener instanceof OnServiceDestroyed && mOnServiceDestroyed.contains(listener)) { return true; }
        return false;
    }

    // Dispatch iterates the live set, like ActivityLifecycleListeners: a listener must not
    // register or unregister from inside a callback.

    public void dispatchServiceCreated(Service service) {
        // An exception thrown by one listener ends the loop, so the listeners after it miss this
        // event.
        for (OnServiceCreated l : mOnServiceCreated) {
            l.onServiceCreated(service);
        }
    }

    public void dispatchServiceStarted(Service service) {
        // No de-duplication happens here, so a service reported as started twice notifies each
        // listener twice.
        for (OnServiceStarted l : mOnServiceStarted) {
            l.onServiceStarted(service);
        }
    }

    public void dispatchServiceBound(Service service) {
        for (OnServiceBound l : mOnServiceBound) {
            l.onServiceBound(service);
        }
    }

    public void dispatchServiceDestroyed(Service service) {
        for (OnServiceDestroyed l : mOnServiceDestroyed) {
            l.onServiceDestroyed(service);
        }
    }
}
