package cz.dorvezo.commons.ref;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A value computed on first use and then kept. The supplier runs at most once, unless it throws;
 * then the next {@link #get()} tries again.
 */
public final class Lazy<T> implements Supplier<T> {

    private Supplier<T> mSupplier;
    private volatile boolean mHasValue;
    private T mValue;

    private Lazy(Supplier<T> supplier) {
        mSupplier = Objects.requireNonNull(supplier, "supplier is null");
    }

    public static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    @Override
    public T get() {
        if (!mHasValue) {
            synchronized (this) {
                if (!mHasValue) {
                    mValue = mSupplier.get();
                    mHasValue = true;
                    // The supplier is dropped, so what it holds can be collected.
                    mSupplier = null;
                }
            }
        }
        return mValue;
    }
}
