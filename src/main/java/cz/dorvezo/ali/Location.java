package cz.dorvezo.ali;

/**
 * Look up location of the caller. Useful for error messages that should warn the user about where the problem is
 * located.
 * <p>
 * This class is fast to initialize, but slow while resolving.
 */
public final class Location {
    private int mBack;
    private String mLocation;

    @JNI
    public Location() {
        // mBack 1 skips the frame of resolve() itself, so by default the caller of resolve() is
        // reported.
        mBack = 1;
        mLocation = null;
    }

    @JNI
    public Location resolve() {
        // The first result is cached, so a later up() has no effect.
        if (mLocation != null)
            return this;
        int back = mBack;
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement e : stack) {
            // Native frames are skipped without counting toward mBack.
            if (e.isNativeMethod())
                continue;
            if (--back >= 0)
                continue;
            mLocation = e.getFileName() + ":" + e.getLineNumber();
            break;
        }
        // A stack shorter than mBack non-native frames gives "unknown".
        if (mLocation == null)
            mLocation = "unknown";
        return this;
    }

    /**
     * Format this as a string.
     *
     * @return a formatted string: {@code file:line} or {@code unknown}
     */
    @Override
    @JNI
    public String toString() {
        if (mLocation == null)
            this.up().resolve();
        return mLocation;
    }

    /**
     * Make the location point one method up the stack.
     *
     * @return this object.
     */
    public Location up() {
        return up(1);
    }

    /**
     * Make the location point {@code d} methods up the stack.
     *
     * @param d number of levels to go up
     * @return this object.
     */
    @JNI
    public Location up(int d) {
        // d is unchecked: mBack of 0 reports resolve() itself.
        mBack += d;
        return this;
    }
}
