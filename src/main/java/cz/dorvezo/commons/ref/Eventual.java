package cz.dorvezo.commons.ref;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A synchronized value that will become available in future. Listeners
 * can be notified when the value becomes available.
 */
public class Eventual<T> implements Consumer<T>, Supplier<T> {

    private final Set<Consumer<T>> mCallbacks = new LinkedHashSet<>();

    /**
     * Kept apart from mValue because null is a valid value.
     */
    private boolean mHasValue = false;

    private T mValue = null;

    /**
     * Registers a callback. If the value is already set, the callback will be called immediately.
     */
    public synchronized void onValue(Consumer<T> callback) {
        if (mHasValue) {
            callback.accept(mValue);
        } else {
            mCallbacks.add(callback);
        }
    }

    public synchronized boolean removeCallback(Consumer<T> onValue) {
        return mCallbacks.remove(onValue);
    }

    /**
     * Sets the value and calls all registered callbacks. If value is already present,
     * calling this method has no effect.
     */
    @Override
    public synchronized void accept(T value) {
        if (mHasValue) {
            return;
        }
        // Set before callbacks run, so a nested accept returns early and a nested onValue runs at
        // once instead of changing the set being iterated.
        mHasValue = true;
        mValue = value;
        // Runs in registration order while holding the lock.
        for (Consumer<T> c : mCallbacks) {
            c.accept(value);
        }
        mCallbacks.clear();
    }

    public synchronized boolean hasValue() {
        return mHasValue;
    }

    @Override
    public synchronized T get() {
        // Null until set; use hasValue to tell unset from null.
        return mValue;
    }

    /**
     * An Eventual of the function's result: it gets its value when this one does (at once when it
     * already has one).
     */
    public <R> Eventual<R> map(Function<? super T, ? extends R> function) {
        Eventual<R> mapped = new Eventual<>();
        onValue(value -> mapped.accept(function.apply(value)));
        return mapped;
    }

    public static <T> MutableEventual<T> create() {
        return new MutableEventual<>();
    }
}
