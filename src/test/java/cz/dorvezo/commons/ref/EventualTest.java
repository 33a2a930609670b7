/*
 * Tests a value holder that is set only once. Callbacks registered before the value run once each,
 * in registration order, when the first value is accepted, and later accepts are ignored.
 * Callbacks registered after the value exists run at once with the stored value.
 */
package cz.dorvezo.commons.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventualTest {
    @Test
    public void callbacksRunOnceInOrderAndOnlyTheFirstValueCounts() {
        MutableEventual<String> eventual = Eventual.create();
        List<String> seen = new ArrayList<>();
        eventual.onValue(v -> seen.add("a:" + v));
        eventual.onValue(v -> seen.add("b:" + v));
        assertFalse(eventual.hasValue());

        eventual.accept("first");
        // Ignored: the first accepted value is kept and no callback runs again.
        eventual.accept("second");
        // Registered after the value exists, so it runs immediately.
        eventual.onValue(v -> seen.add("late:" + v));

        assertEquals(List.of("a:first", "b:first", "late:first"), seen);
        assertEquals("first", eventual.get());
    }

    @Test
    public void nullIsAValueAndRemovedCallbacksAreNotCalled() {
        MutableEventual<Object> eventual = Eventual.create();
        List<Object> seen = new ArrayList<>();
        java.util.function.Consumer<Object> removed = seen::add;
        eventual.onValue(removed);
        assertTrue(eventual.removeCallback(removed));

        // Null counts as a value: hasValue turns true even though get returns null.
        eventual.accept(null);

        assertTrue(eventual.hasValue());
        assertNull(eventual.get());
        assertTrue(seen.isEmpty());
    }
}
