package cz.dorvezo.libsoftphone.internal;

import cz.dorvezo.commons.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Listeners of one kind, called in the order they were added. A listener is held once. Calls go
 * over a copy, so a listener may add or remove listeners while it is being called.
 */
public class ListenerHolder<T> {

    private final List<T> mListeners = new ArrayList<>();

    /**
     * Adds the listener (a second add of the same one does nothing).
     *
     * @return removes the listener when disposed
     */
    public synchronized Disposable add(T listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        return Disposable.fromRunnable(() -> remove(listener));
    }

    public synchronized boolean remove(T listener) {
        return mListeners.remove(listener);
    }

    public synchronized void clear() {
        mListeners.clear();
    }

    /**
     * Calls the action on every listener.
     */
    public void apply(Consumer<T> action) {
        for (T listener : snapshot()) {
            action.accept(listener);
        }
    }

    /**
     * The results of the function for every listener, lazily, in listener order.
     */
    public <R> Stream<R> map(Function<T, R> function) {
        return snapshot().stream().map(function);
    }

    private synchronized List<T> snapshot() {
        return new ArrayList<>(mListeners);
    }
}
