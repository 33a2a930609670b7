/*
 * Combines activity and service lifecycle tracking into one app-wide state and reports it to the
 * SDK. Lifecycle listener groups feed an ActivityList and a ServiceList. Each list change calls
 * onComponentListChanged, which schedules run on AndroidUtil's handler when the combined state
 * differs from the last reported one. run then updates Instance.State and dispatches the state to
 * the process listeners. The single tracker is created on the first init call and held in an
 * Eventual.
 */
package cz.dorvezo.libsoftphone.support.lifecycle;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.commons.ref.MutableEventual;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.lifecycle.dispatcher.ServiceLifecycleDispatcher;
import cz.dorvezo.libsoftphone.support.lifecycle.dispatcher.ServiceLifecycleListenersDispatcher;
import cz.dorvezo.libsoftphone.support.lifecycle.list.ActivityList;
import cz.dorvezo.libsoftphone.support.lifecycle.list.ComponentList;
import cz.dorvezo.libsoftphone.support.lifecycle.list.ServiceList;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.ActivityLifecycleListeners;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.ProcessLifecycleListeners;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.ServiceLifecycleListeners;

public class LifecycleTracker  implements Runnable, ComponentList.Observer {
    private static final Log LOG = new Log(LifecycleTracker.class);

    private static final MutableEventual<LifecycleTracker> sInstance = Eventual.create();

    /**
     * The state last passed to Instance.State.update. onComponentListChanged compares against it,
     * and getUpdateDelay uses it to pick the delay.
     */
    private Instance.State mLastReportedState = Instance.State.None;
    private final ActivityLifecycleListeners mActivityLifecycleListeners = new ActivityLifecycleListeners();
    private final ServiceLifecycleListeners mServiceLifecycleListeners = new ServiceLifecycleListeners();
    private final ProcessLifecycleListeners mProcessLifecycleListeners = new ProcessLifecycleListeners();
    private final ServiceLifecycleDispatcher mServiceStateDispatcher = new ServiceLifecycleListenersDispatcher(mServiceLifecycleListeners);

    private final ActivityList mActivityList;
    private final ServiceList mServiceList;

    public static LifecycleTracker getInstance() {
        return sInstance.get();
    }

    public static Eventual<LifecycleTracker> getEventualInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        if(!AndroidUtil.hasContext()) {
            AndroidUtil.setContext(context.getApplicationContext());
        }
        if (!sInstance.hasValue())
            sInstance.accept(new LifecycleTracker());
        // attach runs on every init, including calls that reuse the existing tracker, so each call
        // passes its context to the activity listeners.
        sInstance.get().attach(context);
    }

    public void attach(Context context){
        mActivityLifecycleListeners.attach(context);
    }

    private LifecycleTracker() {
        // The tracker observes both lists; the activity listener group feeds the activity list,
        // and the service listener group feeds the service list.
        mActivityList = new ActivityList(this);
        mActivityList.attach(mActivityLifecycleListeners);
        mServiceList = new ServiceList(this);
        mServiceList.attach(mServiceLifecycleListeners);
    }

    @Override
    public void onComponentListChanged() {
        // First makes the most recently updated activity the current context in AndroidUtil, or
        // the application context when no activity is tracked.
        AndroidUtil.setContext(CollectionUtil.coalesce(mActivityList.getLast(), AndroidUtil.getApplicationContext()));
        // Until Instance.preferences is set, list changes are still tracked, but no report is
        // scheduled.
        if (Instance.preferences == null) {
            return;
        }
        // Post an update only if the last reported state is not the same as current state
        Instance.State next = getHighest();
        if (mLastReportedState == next) {
            LOG.debug("Last reported state (%s) did not change, ignoring update.", next);
            return;
        }
        post();
    }
    
    public Instance.State getHighest() {
        Instance.State activityState = mActivityList.getHighest();
        Instance.State serviceState = mServiceList.getHighest();

        // Picks whichever of the activity and service states has the larger ordinal, preferring
        // the activity state on a tie.
        if (activityState.ordinal() >= serviceState.ordinal())
            return activityState;
        return serviceState;
    }

    private void post() {
        Instance.State nextState = getHighest();
        // Removing pending runs first merges a burst of changes into one run. run reads the state
        // again when it fires, so it reports the latest state rather than the one seen here.
        AndroidUtil.handler.removeCallbacks(this);
        AndroidUtil.handler.postDelayed(this, getUpdateDelay(mLastReportedState, nextState));
    }

    @Override
    public void run() {
        Instance.State currentState = getHighest();
        if (Instance.preferences != null) {
            Instance.State sdkState = Instance.State.get();
            LOG.info("GUI:%s, SDK:%s", currentState, sdkState);
            mLastReportedState = currentState;
            Instance.State.update(currentState);
        }
        // Process listeners get the state even when preferences are unset and the SDK is not
        // updated.
        mProcessLifecycleListeners.dispatch(currentState);
    }

    private int getUpdateDelay(Instance.State lastReported, Instance.State nextState) {
        // Returns 50 ms when the next state's ordinal exceeds both the last reported state's and
        // Background's, and 2000 ms otherwise. For example, if Active ranks above Background,
        // going from Background to Active posts after 50 ms and the reverse waits 2000 ms.
        if (nextState.ordinal() > lastReported.ordinal() &&
            nextState.ordinal() >  Instance.State.Background.ordinal()) {
            // Update SDK foreground state ASAP
            return 50;
        } else {
            // Application is switching back to the background - be patient
            return 2000;
        }
    }

    /**
     * Registers the listener with the activity, service and process groups;
     * unregisterLifecycleListener removes it from all three.
     */
    public void registerLifecycleListener(LifecycleListeners.Any any) {
        mActivityLifecycleListeners.register(any);
        mServiceLifecycleListeners.register(any);
        mProcessLifecycleListeners.register(any);
    }

    public boolean isAlreadyRegistered(LifecycleListeners.Any any) {
        return mActivityLifecycleListeners.isAlreadyRegistered(any) || mServiceLifecycleListeners.isAlreadyRegistered(any) || mProcessLifecycleListeners.isAlreadyRegistered(any);
    }

    public void unregisterLifecycleListener(LifecycleListeners.Any any) {
        mActivityLifecycleListeners.unregister(any);
        mServiceLifecycleListeners.unregister(any);
        mProcessLifecycleListeners.unregister(any);
    }

    public ActivityList getActivityList() {
        return mActivityList;
    }

    public ServiceLifecycleDispatcher getServiceStateDispatcher() {
        return mServiceStateDispatcher;
    }
}
