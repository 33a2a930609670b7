package cz.dorvezo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Keeps weak references to the live instances of a class, so that all of them can be reached
 * (e.g. to destroy every web view) without keeping any alive.
 */
public final class InstanceTracker<T> {
    private final Map<T, Boolean> mInstances = Collections.synchronizedMap(new WeakHashMap<>());

    public void add(T instance) {
        mInstances.put(instance, Boolean.TRUE);
    }

    public void remove(T instance) {
        mInstances.remove(instance);
    }

    /**
     * Calls the action on every live instance; the action may add or remove instances.
     */
    public void accept(Consumer<T> action) {
        List<T> snapshot;
        synchronized (mInstances) {
            snapshot = new ArrayList<>(mInstances.keySet());
        }
        for (T instance : snapshot) {
            if (instance != null)
                action.accept(instance);
        }
    }
}
