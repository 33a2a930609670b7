/*
 * Pins the conversions in Types: numbers and strings to booleans, ints, longs and doubles;
 * booleans written as digits; class-directed conversion; array mapping; and conversion to
 * DialAction, Json and CompositeValue. Input that cannot be read gives null from the one-argument
 * forms, while the overloads taking a default return that default.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.composite.CompositeValue;
import cz.dorvezo.libsoftphone.data.DialAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypesTest {

    @Test
    public void toBoolReadsNumbersAndExactWordsIgnoringCase() {
        // Any nonzero number is true and zero is false, for ints and doubles alike.
        assertEquals(Boolean.TRUE, Types.toBool(2));
        assertEquals(Boolean.FALSE, Types.toBool(0.0));
        assertEquals(Boolean.TRUE, Types.toBool("TRUE"));
        assertEquals(Boolean.TRUE, Types.toBool("1"));
        assertEquals(Boolean.FALSE, Types.toBool("False"));
        // Only exact words count, ignoring case: leading whitespace or another word such as "yes"
        // gives null.
        assertNull(Types.toBool(" true"));
        assertNull(Types.toBool("yes"));
        assertEquals(true, Types.toBool("yes", true));
    }

    @Test
    public void numberConversionsParseStringsAndFallBackToTheDefault() {
        assertEquals(Integer.valueOf(42), Types.toInt("42"));
        // A decimal string is not an integer, but a double such as 3.9 is truncated to 3, not
        // rounded.
        assertNull(Types.toInt("4.2"));
        assertEquals(7, Types.toInt("x", 7));
        assertEquals(Integer.valueOf(3), Types.toInt(3.9));
        // A value beyond int range, such as 5000000000, needs toLong.
        assertEquals(Long.valueOf(5_000_000_000L), Types.toLong("5000000000"));
        assertEquals(1.5, Types.toDouble("1.5", 0), 0);
    }

    @Test
    public void toStringWritesBooleansAsDigitsThatToBoolReadsBack() {
        assertEquals("1", Types.toString(true));
        assertEquals("0", Types.toString(false));
        // Writing false as "0" lets toBool read it back.
        assertEquals(Boolean.FALSE, Types.toBool(Types.toString(false)));
        assertEquals("def", Types.toString(null, "def"));
    }

    @Test
    public void convertToMatchesExactClassesOnly() {
        Object input = "12";
        // A null target class returns the very same input object.
        assertSame(input, Types.convertTo(input, null));
        assertEquals(Integer.valueOf(12), Types.convertTo(input, Integer.class));
        // The primitive int.class is not Integer.class, so the exact match fails and null comes
        // back.
        assertNull(Types.convertTo(input, int.class));
        assertNull(Types.convertTo(null, Integer.class));
    }

    @Test
    public void convertReusesALongEnoughArrayAndPadsItWithNulls() {
        String[] dst = {"a", "b", "c"};
        // Two results fit into the three-slot destination, which is reused, with its extra slot
        // cleared to null.
        String[] same = Types.convert(new Integer[]{1, 2}, dst, String::valueOf);
        assertSame(dst, same);
        assertArrayEquals(new String[]{"1", "2", null}, same);

        // A destination too short is replaced by a new array of the source's length.
        String[] grown = Types.convert(new Integer[]{1, 2}, new String[1], String::valueOf);
        assertNotSame(dst, grown);
        assertArrayEquals(new String[]{"1", "2"}, grown);
    }

    @Test
    public void toDialActionGivesThePredefinedActionForItsId() {
        // Known ids give the shared constant instance; a non-string Json gives null; an unknown id
        // gives a new action carrying that id.
        assertSame(DialAction.VIDEO_CALL, Types.toDialAction("videoCall"));
        assertSame(DialAction.TEXT, Types.toDialAction(new Json("text")));
        assertNull(Types.toDialAction(new Json(3)));
        assertEquals("custom", Types.toDialAction("custom").id);
    }

    @Test
    public void toJsonNarrowsWholeNumbersToInt() {
        // The long 5 becomes INT, the float 2.5 becomes DOUBLE, and an unsupported object gives
        // null.
        assertEquals(Json.INT, Types.toJson(5L).getType());
        assertEquals(Json.DOUBLE, Types.toJson(2.5f).getType());
        assertEquals(Json.BOOL, Types.toJson(true).getType());
        assertNull(Types.toJson(new Object()));
    }

    @Test
    public void onlyJsonArraysBecomeCompositeValues() {
        Json.Array array = Json.Array.parse("[\"a\", 2]");
        // Only a Json holding an array converts, and each element stays readable by Types' own
        // toString and toInt.
        CompositeValue value = Types.toCompositeValue(new Json(array));

        assertEquals(2, value.getValues().size());
        assertEquals("a", Types.toString(value.getValues().get(0)));
        assertEquals(Integer.valueOf(2), Types.toInt(value.getValues().get(1)));
        assertNull(Types.toCompositeValue(new Json("a")));
        // A CompositeValue passes through as the same instance.
        assertSame(value, Types.toCompositeValue(value));
    }
}
