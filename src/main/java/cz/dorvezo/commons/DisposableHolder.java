package cz.dorvezo.commons;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Collects Disposables and disposes all of them at once. The holder can be reused after
 * {@link #dispose()}.
 */
public final class DisposableHolder implements Disposable {
    private final List<Disposable> mDisposables = new ArrayList<>();

    public synchronized void add(Disposable disposable) {
        mDisposables.add(Objects.requireNonNull(disposable, "disposable is null"));
    }

    /**
     * Disposes the held Disposables in the order they were added and forgets them.
     */
    @Override
    public void dispose() {
        final List<Disposable> disposables;
        synchronized (this) {
            disposables = new ArrayList<>(mDisposables);
            mDisposables.clear();
        }
        for (Disposable disposable : disposables) {
            disposable.dispose();
        }
    }
}
