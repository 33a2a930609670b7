// Engine stand-in for cz.dorvezo.ali.Pointer (the handle of an engine object): isMutable, changeThread,
// close, isClosed (whether close() was called) and hashCode. The shadow of every Pointer subclass must extend this class, because Robolectric
// runs these methods on the shadow of the object they are called on.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Pointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.Map;

@Implements(Pointer.class)
public class ShadowPointer {
    @RealObject
    protected Pointer realPointer;

    /** Set by close(); the stand-in keeps the object usable, as nothing is freed. */
    protected boolean closed;

    @Implementation
    public boolean isMutable() {
        return true;
    }

    @Implementation
    protected void changeThread() {
        // One engine thread in the stand-in: nothing to hand over.
    }

    @Implementation
    public void close() {
        closed = true;
    }

    @Implementation
    public boolean isClosed() {
        return closed;
    }

    /** Identity by default; value classes (Json, Xml) override it to match their equals. */
    @Implementation
    @Override
    public int hashCode() {
        return System.identityHashCode(realPointer);
    }

    /** The object that this pointer is part of ({@code Pointer.mOwner}). */
    public static Object getOwner(Pointer pointer) {
        try {
            return ownerField().get(pointer);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets {@code Pointer.mOwner}: the container or parent whose part the pointer is a view of. */
    public static void setOwner(Pointer pointer, Object owner) {
        try {
            ownerField().set(pointer, owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field ownerField() {
        try {
            Field f = Pointer.class.getDeclaredField("mOwner");
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets an attribute of the map; a null value removes it. */
    static void putOrRemove(Map<String, String> attributes, String name, String value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    @SuppressWarnings("unchecked")
    static <T> T shadowOf(Object o) {
        return (T) Shadow.extract(o);
    }
}
