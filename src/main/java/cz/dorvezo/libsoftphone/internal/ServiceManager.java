/*
 * Holds one service instance per registered class and drives the services through a one-way
 * registration phase. register and unregister work only while Initialized;
 * concludeRegistrationAndStart then attaches a context and creates and starts every service;
 * release stops, destroys and forgets them so registration can begin again. Each RuntimeService
 * keeps a back-reference to its manager for getService, plus an AndroidX lifecycle that the
 * manager advances, so observers on a service see create, start, stop and destroy in step with the
 * callbacks.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager<ServiceBase extends ServiceManager.Service> {
    private static final Log LOG = new Log(ServiceManager.class);

    public interface Service {
        void onServiceCreated();

        default void onServiceStarted() {
        }

        default void onServiceStopped() {
        }
    }

    /**
     * Starts without a base context so instances can be built before any Context exists; the
     * manager attaches one in concludeRegistrationAndStart.
     */
    public static abstract class RuntimeService<ServiceBase extends Service> extends ContextWrapper implements Service, LifecycleOwner {
        private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);
        private final DisposableHolder mDisposeWhenStopped = new DisposableHolder();
        private ServiceManager<ServiceBase> mServiceManager;

        public RuntimeService() {
            super(null);//start with null base context

            // Disposables collected through disposeWhenStopped are disposed when ON_STOP is
            // handled, which in release happens before onServiceStopped runs.
            mLifecycleRegistry.addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onStop(LifecycleOwner owner) {
                    mDisposeWhenStopped.dispose();
                }
            });
        }

        void setBaseContext(Context base) {
            // ContextWrapper allows attachBaseContext only once, so a context already present is
            // kept and the new one is ignored.
            if (getBaseContext() == null) {
                attachBaseContext(base);
            }
        }

        protected final <T extends ServiceBase> T getService(Class<T> clazz) throws RuntimeException {
            // Goes through getInternal, so services can look each other up from onServiceCreated
            // and onServiceStarted, while the public get refuses until Started.
            return mServiceManager.getInternal(clazz);
        }

        @Override
        public Lifecycle getLifecycle() {
            return mLifecycleRegistry;
        }

        protected final void disposeWhenStopped(Disposable disposable) {
            mDisposeWhenStopped.add(disposable);
        }
    }

    /**
     * ConcurrentHashMap does not keep insertion order, so services are created, started and
     * stopped in no fixed order relative to each other.
     */
    private final Map<java.lang.Class<?>, RuntimeService<?>> mInstances = new ConcurrentHashMap<>();
    private State mState = State.Initialized;


    public <T extends ServiceBase> T get(Class<T> clazz) throws RuntimeException {
        if (!mState.isAtLeast(State.Started)) {
            throw new RuntimeException("Cannot get service before services are started");
        }

        return getInternal(clazz);
    }

    private <T extends ServiceBase> T getInternal(Class<T> clazz) throws RuntimeException {
        if (!mState.isAtLeast(State.Registered)) {
            throw new RuntimeException("Cannot get service before registration is concluded");
        }

        // A missing class yields a null instance, which cast passes through as null, leading to
        // the exception below.
        Service instance = mInstances.get(clazz);
        try {
            T service = clazz.cast(instance);

            if (service != null) {
                return service;
            }
        } catch (ClassCastException e) {
            // ignore
        }

        throw new RuntimeException("Failed to find service " + clazz.getName());
    }

    public <T extends ServiceBase> void register(Class<T> clazz, RuntimeService<ServiceBase> service) throws RuntimeException {
        if (mState.isAtLeast(State.Registered)) {
            throw new RuntimeException("Cannot register service after registration has concluded");
        }

        if (mInstances.containsKey(clazz)) {
            throw new RuntimeException("Service already registered");
        }

        // The instance must be of the key class, which getInternal relies on when it casts.
        if (!clazz.isInstance(service)) {
            throw new RuntimeException("Service has invalid instance");
        }

        service.mServiceManager = this;
        mInstances.put(clazz, service);
        LOG.debug("Registered service %s", clazz.getSimpleName());
    }

    public <T extends ServiceBase> void unregister(Class<T> clazz) throws RuntimeException {
        if (mState.isAtLeast(State.Registered)) {
            throw new RuntimeException("Cannot unregister service after registration has concluded");
        }

        if (!mInstances.containsKey(clazz)) {
            throw new RuntimeException("Service not found");
        }

        mInstances.remove(clazz);
        LOG.debug("Unregistered service %s", clazz.getSimpleName());
    }

    public void concludeRegistrationAndStart(Context context) {
        if (mState.isAtLeast(State.Registered)) {
            throw new RuntimeException("Registration already concluded");
        }

        // State moves to Registered before any callback runs; this blocks further register calls
        // and enables getService lookups inside the callbacks.
        mState = State.Registered;

        mInstances.values().stream().forEach(runtimeService -> runtimeService.setBaseContext(context));

        Instant start = Instant.now();
        // All services are created before any is started, so in onServiceStarted every other
        // service has already run onServiceCreated. The lifecycle filters skip services already
        // past each step.
        mInstances.values().stream()
                .filter(runtimeService -> !runtimeService.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
                .forEach(runtimeService -> {
                    runtimeService.onServiceCreated();
                    runtimeService.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
                });

        mInstances.values().stream()
                .filter(runtimeService -> !runtimeService.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                .forEach(runtimeService -> {
                    runtimeService.onServiceStarted();
                    runtimeService.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                });
        Instant end = Instant.now();

        // Started is set only after all callbacks return; if one throws, the state stays
        // Registered and get keeps failing.
        mState = State.Started;
        LOG.debug("Service initialization took %s ms", Duration.between(start, end).toMillis());
    }

    public State getState() {
        return mState;
    }

    public void release() {
        if (mState.isAtLeast(State.Registered)) {
            // Only services that reached STARTED are torn down: paused if resumed, then stopped,
            // given the stop callback, and destroyed.
            mInstances.values().stream()
                    .filter(runtimeService -> runtimeService.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                    .forEach(runtimeService -> {
                        if (runtimeService.mLifecycleRegistry.getCurrentState() ==  Lifecycle.State.RESUMED){
                            runtimeService.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                        }
                        runtimeService.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                        runtimeService.onServiceStopped();
                        runtimeService.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
                    });
        }
        // Runs in any state, so calling release while Initialized just drops the registrations.
        mInstances.clear();
        mState = State.Initialized;
        LOG.debug("Released");
    }

    public enum State {
        Initialized,
        Registered,
        Started;

        public boolean isAtLeast(State lower) {
            // Compares declaration order, so reordering the constants changes every state check;
            // e.g. Started.isAtLeast(Registered) is 2 >= 1, which is true.
            return compareTo(lower) >= 0;
        }
    }
}
