package cz.dorvezo.common.viewmvx;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of a presenter that listeners can observe; it lives as long as its lifecycle owner.
 */
public abstract class BaseObservablePresenterMvx<L> {

    private final LifecycleOwner mOwner;
    private final Set<L> mListeners = new LinkedHashSet<>();

    protected BaseObservablePresenterMvx(@NonNull LifecycleOwner owner) {
        mOwner = owner;
    }

    public LifecycleOwner getOwner() {
        return mOwner;
    }

    public void registerListener(L listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(L listener) {
        mListeners.remove(listener);
    }

    /** The registered listeners, in the order they were registered. */
    protected Set<L> getListeners() {
        return Collections.unmodifiableSet(mListeners);
    }
}
