/*
 * Sorts components into background, inactive and active lists driven by LifecycleEvents, and tells
 * an Observer after each update. getHighest and getLast read the lists in active, inactive,
 * background order. The list getters hand out copies, so callers cannot change the tracked lists.
 */
package cz.dorvezo.libsoftphone.support.lifecycle.list;

import android.content.Context;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleEvent;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps components sorted by their lifecycle state into background, inactive and active lists,
 * with the most recently updated component first in each list.
 * @param <E> Component type, e.g. Activity or Service
 */
public abstract class ComponentList<E extends Context> {
    private static final Log LOG = new Log(ComponentList.class);

    public interface Observer {
        void onComponentListChanged();
    }

    private final List<E> mBackground = new LinkedList<>();
    private final List<E> mInactive = new LinkedList<>();
    private final List<E> mActive = new LinkedList<>();
    private Observer mObserver;

    public ComponentList(Observer observer) {
        mObserver = observer;
    }

    /**
     * Returns the state of the highest non-empty list, or None when all three lists are empty.
     */
    public Instance.State getHighest() {
        if (!mActive.isEmpty())
            return Instance.State.Active;
        if (!mInactive.isEmpty())
            return Instance.State.Inactive;
        if (!mBackground.isEmpty())
            return Instance.State.Background;
        return Instance.State.None;
    }

    /**
     * Moves the component according to the event's state. Background takes it from inactive;
     * Inactive takes it from background, or else from active; Active takes it from inactive; None
     * removes it from background. For example, CREATED, STARTED, RESUMED move an activity from
     * background to inactive to active, each time inserting it at index 0. A later PAUSED does not
     * find it in background, so it takes it from active.
     */
    public void update(E component, LifecycleEvent event) {
        switch (event.toState()) {
            case None -> mBackground.remove(component);
            case Background -> {
                mInactive.remove(component); // moving down from inactive
                mBackground.add(0, component); // most recent first
            }
            case Inactive -> {
                // coming up from background
                if (!mBackground.remove(component)) {
                    // otherwise coming down from active
                    mActive.remove(component);
                }
                mInactive.add(0, component);
            }
            case Active -> {
                // coming up from inactive
                mInactive.remove(component);
                mActive.add(0, component);
            }
        }
        // The observer is told after every event, even when no list changed.
        if (mObserver != null)
            mObserver.onComponentListChanged();
    }

    /**
     * Returns the front of the highest non-empty list, which is the most recently updated
     * component at the highest state, or null when all lists are empty.
     */
    public E getLast() {
        if (!mActive.isEmpty())
            return mActive.get(0);
        if (!mInactive.isEmpty())
            return mInactive.get(0);
        if (!mBackground.isEmpty())
            return mBackground.get(0);
        return null;
    }

    /**
     * Uses the same search order as getLast, returning the first component that is an instance of
     * cls, or null.
     */
    public <T extends E> T getLast(Class<T> cls) {
        for (E component : mActive)
            if (cls.isInstance(component))
                return cls.cast(component);
        for (E component : mInactive)
            if (cls.isInstance(component))
                return cls.cast(component);
        for (E component : mBackground)
            if (cls.isInstance(component))
                return cls.cast(component);
        return null;
    }

    public boolean isAnyActive() {
        return !mActive.isEmpty();
    }

    public boolean isEmpty() {
        return mBackground.isEmpty() && mInactive.isEmpty() && mActive.isEmpty();
    }

    private void illegalStateChange(E component) {
        String found =
            mBackground.contains(component) ? "was in background" :
            mInactive.contains(component) ? "was inactive" :
            mActive.contains(component) ? "was active" : "was not created or already destroyed";
        LOG.fail("Component %s changed state in an illegal way; %s", component, found);
    }

    /**
     * Returns a new list on each call, so changes to it don't affect tracking and later updates
     * don't change it.
     */
    public LinkedList<E> getActive() {
        return new LinkedList<>(mActive);
    }

    public LinkedList<E> getInactive() {
        return new LinkedList<>(mInactive);
    }

    public LinkedList<E> getBackground() {
        return new LinkedList<>(mBackground);
    }
}
