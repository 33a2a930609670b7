package cz.dorvezo.ali;

import java.io.Closeable;

/**
 * Base of the classes whose state the engine holds: a Java object that points at an engine object.
 * <p>
 * {@link #mOwner} is the object that this one is part of (the parent node of an XML child, the
 * container of a JSON value), or null when this one owns itself.
 */
public class Pointer implements Closeable {
    @JNI
    private long mPointer;

    @JNI
    protected Object mOwner;

    /**
     * @return whether the engine object may be changed through this pointer
     */
    @JNI
    public native boolean isMutable();

    /**
     * Hands the engine object over to the calling thread.
     */
    @JNI
    protected native void changeThread();

    /**
     * Releases the engine object. Further calls on this pointer are not allowed.
     */
    @Override
    @JNI
    public native void close();

    /**
     * @return whether {@link #close()} released the engine object already
     */
    @JNI
    public native boolean isClosed();

    @Override
    @JNI
    public native int hashCode();
}
