package cz.dorvezo.commons;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Objects;

/**
 * A {@link DisposableHolder} that disposes what it holds when its lifecycle owner reaches a given
 * event.
 */
public final class LifecycleDisposableHolder implements Disposable {

    /**
     * What happens after the event has come.
     */
    public enum ReplayPolicy {
        /**
         * The holder is done after the first event: it stops observing, and anything added later
         * is disposed at once.
         */
        OneShot
    }

    private final DisposableHolder mHolder = new DisposableHolder();
    private final LifecycleOwner mOwner;
    private final Lifecycle.Event mEvent;
    private boolean mDone;
    private final LifecycleEventObserver mObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == mEvent)
                dispose();
        }
    };

    private LifecycleDisposableHolder(LifecycleOwner owner, Lifecycle.Event event) {
        mOwner = owner;
        mEvent = event;
    }

    public static LifecycleDisposableHolder create(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event,
                                                   @NonNull ReplayPolicy policy) {
        Objects.requireNonNull(policy, "policy");
        LifecycleDisposableHolder holder = new LifecycleDisposableHolder(owner, event);
        owner.getLifecycle().addObserver(holder.mObserver);
        return holder;
    }

    public void add(@NonNull Disposable disposable) {
        boolean done;
        synchronized (this) {
            done = mDone;
            if (!done)
                mHolder.add(disposable);
        }
        if (done)
            disposable.dispose();
    }

    /**
     * Disposes everything held now and ends the holder, as the event would.
     */
    @Override
    public void dispose() {
        synchronized (this) {
            mDone = true;
        }
        mOwner.getLifecycle().removeObserver(mObserver);
        mHolder.dispose();
    }
}
