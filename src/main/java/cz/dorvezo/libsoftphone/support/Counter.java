package cz.dorvezo.libsoftphone.support;

/**
 * Counts how many of a series of operations succeeded, e.g. how many listener sets accepted a
 * listener.
 */
public final class Counter {
    /** Number of successful operations counted so far. */
    public int success = 0;

    /**
     * Counts one operation.
     *
     * @param succeeded result of the operation
     * @return the same result, so the call can be chained
     */
    public boolean count(boolean succeeded) {
        if (succeeded) {
            ++success;
        }
        return succeeded;
    }
}
