package cz.dorvezo.libsoftphone.internal;

import cz.dorvezo.ali.Log;

import java.util.concurrent.locks.Lock;

/**
 * A piece of address-book reading run on a background thread. It reports through a
 * {@link Callback}: started, each piece of data collected, complete. Every report is made while
 * holding the callback's cancel lock and only if the work was not cancelled (interrupted) first,
 * so nothing is reported once the work is cancelled.
 */
abstract class ContactsDataCollectionWork implements Runnable {
    private static final Log LOG = new Log(ContactsDataCollectionWork.class);

    interface Callback {
        void onStarted(ContactsDataCollectionWork work);

        void onDataCollected(ContactsDataCollectionWork work, Object data);

        void onComplete(ContactsDataCollectionWork work, boolean success);

        /** Held by the canceller while cancelling, and by the work while reporting. */
        Lock getCancelLock();
    }

    /** Thrown inside {@link #collect()} when the work was cancelled. */
    static final class CancelledException extends RuntimeException {
        CancelledException() {
            super("cancelled");
        }
    }

    private final String mName;
    private final Callback mCallback;

    ContactsDataCollectionWork(String name, Callback callback) {
        mName = name;
        mCallback = callback;
    }

    @Override
    public final void run() {
        final Lock lock = mCallback.getCancelLock();
        lock.lock();
        try {
            if (isCancelled()) {
                return;
            }
            mCallback.onStarted(this);
        } finally {
            lock.unlock();
        }

        boolean success;
        try {
            success = collect();
        } catch (CancelledException e) {
            LOG.debug("%s cancelled", mName);
            return;
        } catch (RuntimeException e) {
            // SecurityException without READ_CONTACTS, or a failing provider.
            LOG.error("%s failed: %s", mName, e.getMessage());
            success = false;
        }

        lock.lock();
        try {
            if (isCancelled()) {
                return;
            }
            mCallback.onComplete(this, success);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the data and reports each piece through {@link #publish(Object)}.
     *
     * @return whether all the data was read
     */
    protected abstract boolean collect();

    /**
     * Reports one piece of data.
     *
     * @throws CancelledException when the work was cancelled
     */
    protected final void publish(Object data) {
        final Lock lock = mCallback.getCancelLock();
        lock.lock();
        try {
            if (isCancelled()) {
                throw new CancelledException();
            }
            mCallback.onDataCollected(this, data);
        } finally {
            lock.unlock();
        }
    }

    /** Cancelling interrupts the thread of the work. */
    protected static boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    @Override
    public String toString() {
        return mName;
    }
}
