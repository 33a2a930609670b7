/*
 * Keeps one insertion-ordered set per process-state callback and passes a reported process state
 * to the matching set. A listener object goes into every set whose interface it implements, so one
 * object may receive several states. Register, unregister and the registration check work across
 * the sets, while each dispatch call reaches exactly one set.
 */
package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.Counter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Dispatches the state of the whole process (as reported to the SDK by LifecycleTracker) to the
 * registered process listeners.
 */
public class ProcessLifecycleListeners implements LifecycleListeners {
    private static final Log LOG = new Log(ProcessLifecycleListeners.class);

    private final Set<OnProcessBecomeActive> mOnProcessBecomeActive = new LinkedHashSet<>();
    private final Set<OnProcessBecomeInactive> mOnProcessBecomeInactive = new LinkedHashSet<>();
    private final Set<OnProcessBecomeBackground> mOnProcessBecomeBackground = new LinkedHashSet<>();

    @Override
    public void register(Any listener) {
        // Counts how many sets actually took the listener, for the log; a listener that is already
        // registered, or implements none of the interfaces, logs 0.
        Counter count = new Counter();

        // Registering twice adds nothing; LinkedHashSet keeps dispatch in registration order.
        if (listener instanceof OnProcessBecomeActive) { count.count(mOnProcessBecomeActive.add((OnProcessBecomeActive) listener)); }
        if (listener instanceof OnProcessBecomeInactive) { count.count(mOnProcessBecomeInactive.add((OnProcessBecomeInactive) listener)); }
        if (listener instanceof OnProcessBecomeBackground) { count.count(mOnProcessBecomeBackground.add((OnProcessBecomeBackground) listener)); }

        LOG.info("%s(%H): %d callbacks registered", listener.getClass().getSimpleName(), listener, count.success);
    }

    @Override
    public void unregister(Any listener) {
        Counter count = new Counter();

        // Removal is tried on every set without a type check; a set that does not hold the
        // listener returns false and adds nothing to the count.
        count.count(mOnProcessBecomeActive.remove(listener));
        count.count(mOnProcessBecomeInactive.remove(listener));
        count.count(mOnProcessBecomeBackground.remove(listener));

        LOG.info("%s(%H): %d callbacks unregistered", listener.getClass().getSimpleName(), listener, count.success);
    }

    @Override
    public boolean isAlreadyRegistered(Any listener) {
        // True if at least one set matching the listener's interfaces already holds it; a listener
        // implementing none of the interfaces gives false.
        if (listener instanceof OnProcessBecomeActive && mOnProcessBecomeActive.contains(listener)) { return true; }
        if (listener instanceof OnProcessBecomeInactive && mOnProcessBecomeInactive.contains(listener)) { return true; }
        if (listener instanceof OnProcessBecomeBackground && mOnProcessBecomeBackground.contains(listener)) { return true; }
        return false;
    }

    /**
     * Notifies the listeners of the given process state. None (no component left) is reported as
     * background. Iterates over a copy, so a listener may unregister itself.
     */
    public void dispatch(Instance.State state) {
        switch (state) {
            case Active:
                // The copy is taken before the first callback, so a listener registered during
                // this loop waits for the next dispatch, and one unregistered by an earlier
                // listener is still called in this pass.
                for (OnProcessBecomeActive l : new ArrayList<>(mOnProcessBecomeActive)) {
                    l.onProcessBecomeActive();
                }
                break;
            case Inactive:
                for (OnProcessBecomeInactive l : new ArrayList<>(mOnProcessBecomeInactive)) {
                    l.onProcessBecomeInactive();
                }
                break;
            // Catches every value other than Active and Inactive, such as None; a null state
            // throws from the switch before any listener runs.
            default:
                for (OnProcessBecomeBackground l : new ArrayList<>(mOnProcessBecomeBackground)) {
                    l.onProcessBecomeBackground();
                }
                break;
        }
    }
}
