package cz.dorvezo.libsoftphone.support.lifecycle.dispatcher;

import android.app.Service;

/**
 * Entry point through which Android services report their own lifecycle, e.g.
 * {@code LifecycleTracker.getInstance().getServiceStateDispatcher().onServiceCreated(this)} from
 * {@code Service.onCreate()}.
 */
public interface ServiceLifecycleDispatcher {
    void onServiceCreated(Service service);

    void onServiceStarted(Service service);

    void onServiceBound(Service service);

    void onServiceDestroyed(Service service);
}
