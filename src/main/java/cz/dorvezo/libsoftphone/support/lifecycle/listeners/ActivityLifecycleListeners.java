/*
 * Forwards Android activity lifecycle callbacks to registered listener objects. attach hooks this
 * object into the application once. register places a listener into one set for each callback
 * interface it implements, so a single object can sit in several sets. Each lifecycle callback
 * then walks its own set. A listener can be registered before attach, but it gets no callbacks
 * until attach has run.
 */
package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.support.Counter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Listens to the lifecycle of activities and dispatches the callbacks
 * to the registered activity listeners.
 */
public class ActivityLifecycleListeners implements LifecycleListeners, Application.ActivityLifecycleCallbacks {
    /// Logger
    private static final Log LOG = new Log(ActivityLifecycleListeners.class);

    /// All registered listeners
    private final Set<OnActivityCreated> mOnActivityCreated = new LinkedHashSet<>();
    /**
     * Each set holds the listeners for one callback. LinkedHashSet keeps dispatch in registration
     * order and ignores a second add of the same object.
     */
    private final Set<OnActivityStarted> mOnActivityStarted = new LinkedHashSet<>();
    private final Set<OnActivityResumed> mOnActivityResumed = new LinkedHashSet<>();
    private final Set<OnActivityPaused> mOnActivityPaused = new LinkedHashSet<>();
    private final Set<OnActivityStopped> mOnActivityStopped = new LinkedHashSet<>();
    private final Set<OnActivitySaveInstanceState> mOnActivitySaveInstanceStateSet = new LinkedHashSet<>();
    private final Set<OnActivityDestroyed> mOnActivityDestroyed = new LinkedHashSet<>();

    /// Flag which says if this object is registered with the application or not
    private boolean mAttached = false;

    /**
     * Registers this object with the application behind the given context. The flag stops repeated
     * calls from registering it with the application again.
     */
    public void attach(Context context) {
        if (mAttached) return;
        // Precondition: the application context must be an Application instance, or the cast
        // throws ClassCastException.
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(this);
        mAttached = true;
    }

    @Override
    public void register(Any listener) {
        Counter count = new Counter();

        // Only a warning is logged here. The listener is still stored and starts receiving
        // callbacks once attach is called.
        if (!mAttached) {
            LOG.warning("Registering listener, but ActivityLifecycleListeners is not attached.");
        }

        // These checks are separate ifs, not else-if, so a listener is added to every set whose
        // interface it implements. Each add result goes to the counter, and add is true only when
        // the set did not already hold the listener. For example, a new listener implementing
        // OnActivityStarted and OnActivityStopped gives two true results, while registering it
        // again gives two false ones.
        if (listener instanceof OnActivityCreated) { count.count(mOnActivityCreated.add((OnActivityCreated) listener)); }
        if (listener instanceof OnActivityStarted) { count.count(mOnActivityStarted.add((OnActivityStarted) listener)); }
        if (listener instanceof OnActivityResumed) { count.count(mOnActivityResumed.add((OnActivityResumed) listener)); }
        if (listener instanceof OnActivityPaused) { count.count(mOnActivityPaused.add((OnActivityPaused) listener)); }
        if (listener instanceof OnActivityStopped) { count.count(mOnActivityStopped.add((OnActivityStopped) listener)); }
        if (listener instanceof OnActivitySaveInstanceState) { count.count(mOnActivitySaveInstanceStateSet.add((OnActivitySaveInstanceState) listener)); }
        if (listener instanceof OnActivityDestroyed) { count.count(mOnActivityDestroyed.add((OnActivityDestroyed) listener)); }

        LOG.info("%s(%H): %d callbacks registered", listener.getClass().getSimpleName(), listener, count.success);
    }

    @Override
    public void unregister(Any listener) {
        Counter count = new Counter();

        // No type checks are needed here. Removing an object a set does not contain just returns
        // false, so unregistering an unknown listener leaves every set unchanged.
        count.count(mOnActivityCreated.remove(listener));
        count.count(mOnActivityStarted.remove(listener));
        count.count(mOnActivityResumed.remove(listener));
        count.count(mOnActivityPaused.remove(listener));
        count.count(mOnActivityStopped.remove(listener));
        count.count(mOnActivitySaveInstanceStateSet.remove(listener));
        count.count(mOnActivityDestroyed.remove(listener));

        LOG.info("%s(%H): %d callbacks unregistered", listener.getClass().getSimpleName(), listener, count.success);
    }

    @Override
    public boolean isAlreadyRegistered(Any listener) {
        // Returns true as soon as any one matching set contains the listener. The instanceof test
        // runs first, so contains is only checked in sets the listener could belong to.
        if (listener instanceof OnActivityCreated && mOnActivityCreated.contains(listener)) { return true; }
        if (listener instanceof OnActivityStarted && mOnActivityStarted.contains(listener)) { return true; }
        if (listener instanceof OnActivityResumed && mOnActivityResumed.contains(listener)) { return true; }
        if (listener instanceof OnActivityPaused && mOnActivityPaused.contains(listener)) { return true; }
        if (listener instanceof OnActivityStopped && mOnActivityStopped.contains(listener)) { return true; }
        if (listener instanceof OnActivitySaveInstanceState && mOnActivitySaveInstanceStateSet.contains(listener)) { return true; }
        if (listener instanceof OnActivityDestroyed && mOnActivityDestroyed.contains(listener)) { return true; }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Listeners run one after another on the thread that delivers the callback, in
        // registration order. Each receives the same activity and saved-state bundle.
        for (OnActivityCreated l : mOnActivityCreated) {
            l.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (OnActivityStarted l : mOnActivityStarted) {
            l.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (OnActivityResumed l : mOnActivityResumed) {
            l.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (OnActivityPaused l : mOnActivityPaused) {
            l.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (OnActivityStopped l : mOnActivityStopped) {
            l.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // The same outState bundle is passed to every listener, so each one writes into the single
        // bundle the activity saves.
        for (OnActivitySaveInstanceState l : mOnActivitySaveInstanceStateSet) {
            l.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (OnActivityDestroyed l : mOnActivityDestroyed) {
            l.onActivityDestroyed(activity);
        }
    }
}
