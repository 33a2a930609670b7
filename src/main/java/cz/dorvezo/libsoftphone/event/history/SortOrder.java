/*
 * Integer codes for ascending or descending result order, with a source-retained marker annotation
 * for values that take them.
 */
package cz.dorvezo.libsoftphone.event.history;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines ordering for query results.
 */
public final class SortOrder {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Value {}

    public static final int ASCENDING = 0;
    public static final int DESCENDING = 1;
}
