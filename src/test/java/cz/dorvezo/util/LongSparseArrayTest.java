/*
 * Checks the ListIterator of LongSparseArray. Values come out sorted by key whatever the insertion
 * order, and remove and set act on the value last returned by next or previous, as
 * java.util.ListIterator requires.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ListIterator;

public class LongSparseArrayTest {

    /**
     * Inserts out of key order, so the tests prove that iteration sorts by key.
     */
    private static LongSparseArray<String> abc() {
        LongSparseArray<String> array = new LongSparseArray<>();
        array.put(30, "c");
        array.put(10, "a");
        array.put(20, "b");
        return array;
    }

    @Test
    public void iteratesValuesInKeyOrderBothWays() {
        ListIterator<String> it = abc().iterator();
        assertEquals("a", it.next());
        assertEquals("b", it.next());
        // previous returns the value just passed, b, again, leaving the cursor at index 1.
        assertEquals("b", it.previous());
        assertEquals(1, it.nextIndex());
    }

    @Test
    public void removeAndSetActOnTheValueLastReturned() {
        LongSparseArray<String> array = abc();
        ListIterator<String> it = array.iterator();
        it.next();
        it.next();
        // Removes key 20, the last value returned, and the iterator then continues with c.
        it.remove();

        assertNull(array.get(20));
        assertEquals("c", it.next());
        assertFalse(it.hasNext());

        // previous returns c again, so set replaces the value under key 30 and leaves key 10
        // alone.
        it.previous();
        it.set("C");
        assertEquals("C", array.get(30));
        assertEquals("a", array.get(10));
    }

    @Test(expected = IllegalStateException.class)
    public void removeBeforeNextIsRefused() {
        // Nothing has been returned yet, so remove has no target and throws.
        abc().iterator().remove();
    }
}
