/*
 * Integer codes for the storage states of history objects, from new through stored, dirty, removed
 * and being removed, with a source-retained marker annotation.
 */
package cz.dorvezo.libsoftphone.event.history;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Storage status values of history objects.
 */
public final class StorageStatus {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Value {}

    public static final int NEW = 0;
    public static final int STORED = 1;
    public static final int DIRTY = 2;
    public static final int REMOVED = 3;
    public static final int BEING_REMOVED = 4;
}
