package cz.dorvezo.commons;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Something that can be released, such as a registered listener.
 */
public interface Disposable {
    /**
     * Releases it.
     */
    void dispose();

    /**
     * @return a Disposable that runs {@code runnable} on its first dispose; later calls do nothing
     */
    static Disposable fromRunnable(Runnable runnable) {
        Objects.requireNonNull(runnable, "runnable is null");
        final AtomicBoolean disposed = new AtomicBoolean(false);
        return () -> {
            if (!disposed.getAndSet(true)) {
                runnable.run();
            }
        };
    }
}
