/*
 * Robolectric unit tests for the Json value and its Dict and Array containers. They cover the
 * integer and typed getters, Dict lookups that return Optional, the List operations and iterator
 * of Array, key-sorted serialization, and conversion of Java values, maps, arrays and Bundles
 * through toJson.
 */
package cz.dorvezo.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

    @Test
    public void integerGettersAcceptOnlyIntegersAndCutIntTo32Bits() {
        // 4294967297 is 2^32 + 1, so the long getter keeps it whole, while the int getter keeps
        // only the low 32 bits and yields 1.
        Json big = new Json(4294967297L);
        assertEquals(Long.valueOf(4294967297L), big.asLong());
        assertEquals(Integer.valueOf(1), big.asInt());
        // A whole double still does not count as an integer, and an integer does not count as a
        // double. Across types these getters return null.
        assertNull(new Json(3.0).asLong());
        assertNull(new Json(3.0).asInt());
        assertNull(new Json(3L).asDouble());
    }

    @Test
    public void typedGettersFallBackToTheDefaultForOtherTypes() {
        Json text = new Json("5");
        // The string "5" is not converted, so the int, double and bool getters all fall back to
        // their defaults.
        assertEquals(7, text.asInt(7));
        assertEquals(2.5, text.asDouble(2.5), 0);
        assertTrue(text.asBool(true));
        assertEquals("x", new Json(5).asString("x"));
        assertEquals("5", text.asString("x"));
        // A null Json with a null default gives null.
        assertNull(new Json().asString(null));
    }

    @Test
    public void intConstructorStoresAnInteger() {
        Json json = new Json(42);
        assertTrue(json.isInt());
        // Integers are stored as Long, so get() returns Long 42 even from the int constructor.
        assertEquals(Long.valueOf(42), json.get());
    }

    @Test
    public void resetMakesTheValueNull() {
        Json json = new Json(new Json.Dict());
        json.reset();
        assertTrue(json.isNull());
        assertNull(json.get());
    }

    @Test
    public void dictTypedGettersAreEmptyForMissingKeysAndOtherTypes() {
        Json.Dict dict = new Json.Dict();
        dict.put("name", "alice");
        dict.put("count", 3);
        dict.put("ratio", 0.5);
        dict.put("on", true);

        assertEquals(Optional.of("alice"), dict.getString("name"));
        // The lookup checks the stored type. A number under count is not a string and a double is
        // not a long, so both come back empty, as a missing key does.
        assertEquals(Optional.empty(), dict.getString("count"));
        assertEquals(Optional.empty(), dict.getString("missing"));
        assertEquals(Optional.of(3L), dict.getLong("count"));
        assertEquals(Optional.empty(), dict.getLong("ratio"));
        assertEquals(Optional.of(true), dict.getBool("on"));
        assertEquals(Optional.empty(), dict.getBool("name"));
    }

    @Test
    public void dictGetIntCutsTo32Bits() {
        Json.Dict dict = new Json.Dict();
        dict.put("n", 4294967297L);
        // This is the same 32-bit cut as asInt: 2^32 + 1 keeps only its low bits, which give 1.
        assertEquals(Optional.of(1), dict.getInt("n"));
    }

    @Test
    public void dictGetArrayAndGetDictCheckTheType() {
        Json.Dict dict = new Json.Dict();
        Json.Array array = new Json.Array();
        array.add("a");
        dict.put("list", array);
        dict.put("text", "b");

        assertEquals(1, dict.getArray("list").get().size());
        assertFalse(dict.getArray("text").isPresent());
        // An Array under a key is not a Dict, so getDict is empty.
        assertFalse(dict.getDict("list").isPresent());
    }

    @Test
    public void putAllTakesTheOtherMapsValues() {
        Json.Dict dict = new Json.Dict();
        dict.put("a", 1);
        Map<String, Json> other = new LinkedHashMap<>();
        other.put("a", new Json(2));
        other.put("b", new Json("x"));

        // Existing keys are overwritten: a changes from 1 to 2 and b is added, which leaves two
        // entries.
        dict.putAll(other);

        assertEquals(2, dict.size());
        assertEquals(2, dict.get("a").getInt());
        assertEquals("x", dict.get("b").getString());
    }

    @Test
    public void entriesAreEqualBySameDictAndKey() {
        Json.Dict dict = new Json.Dict();
        dict.put("k", 1);
        Map.Entry<String, Json> first = dict.entrySet().iterator().next();
        Map.Entry<String, Json> second = dict.entrySet().iterator().next();
        // Entries taken from two separate iterators are equal because they refer to the same dict
        // and key. The hash is the key's hash alone.
        assertEquals(first, second);
        assertEquals("k".hashCode(), first.hashCode());
    }

    @Test
    public void arrayAddIntAppendsANumber() {
        Json.Array array = new Json.Array();
        array.add("a");
        array.add(5);
        assertEquals(2, array.size());
        assertEquals(5, array.get(1).getInt());
    }

    @Test
    public void arrayAddAllInsertsAtTheIndex() {
        Json.Array array = new Json.Array();
        array.add("x");
        assertTrue(array.addAll(0, Arrays.asList(new Json("a"), new Json("b"))));
        assertEquals("[\"a\",\"b\",\"x\"]", array.toString());
        // Adding an empty collection changes nothing and returns false.
        assertFalse(array.addAll(Arrays.asList()));
    }

    @Test
    public void arrayRemoveObjectRemovesTheFirstMatchOnly() {
        Json.Array array = new Json.Array();
        array.add("x");
        array.add("y");
        array.add("x");

        // The cast selects remove(Object) rather than remove(int), and only the first x, at index
        // 0, is removed.
        assertTrue(array.remove((Object) new Json("x")));
        assertEquals("[\"y\",\"x\"]", array.toString());
        assertFalse(array.remove((Object) new Json("z")));
        // An absent value and null both return false without throwing.
        assertFalse(array.remove((Object) null));
    }

    @Test
    public void arrayRemoveAllRemovesOneOccurrencePerElement() {
        Json.Array array = new Json.Array();
        array.add("x");
        array.add("x");
        array.add("x");
        // The two x elements in the argument remove two of the three, one per element, instead of
        // every match as the usual Collection contract does.
        array.removeAll(Arrays.asList(new Json("x"), new Json("x")));
        assertEquals(1, array.size());
    }

    @Test
    public void arrayRetainAllKeepsOnlyElementsInTheCollection() {
        Json.Array array = new Json.Array();
        array.add(1);
        array.add(2);
        array.add(1);
        array.add(3);
        // Membership decides, not count, so both 1s stay and only 2 is dropped. The call reports a
        // change.
        assertTrue(array.retainAll(Arrays.asList(new Json(1), new Json(3))));
        assertEquals("[1,1,3]", array.toString());
    }

    @Test
    public void arrayClearAndContains() {
        Json.Array array = new Json.Array();
        array.add(true);
        assertTrue(array.contains(new Json(true)));
        // containsAll of an empty collection is true even before the clear.
        assertTrue(array.containsAll(Arrays.asList()));
        array.clear();
        assertTrue(array.isEmpty());
        assertFalse(array.contains(new Json(true)));
    }

    @Test
    public void iteratorRemoveNeedsAPriorNext() {
        Json.Array array = new Json.Array();
        array.add("a");
        array.add("b");
        Json.Array.Iterator it = array.iterator();
        // remove before any next has no element to remove. After one removal, a second remove is
        // refused again.
        assertThrows(IllegalStateException.class, it::remove);

        assertEquals("a", it.next().getString());
        it.remove();
        assertThrows(IllegalStateException.class, it::remove);
        assertEquals("b", it.next().getString());
        assertFalse(it.hasNext());
        assertEquals("[\"b\"]", array.toString());
    }

    @Test
    public void iteratorAddInsertsAtTheCursorAndBlocksSet() {
        Json.Array array = new Json.Array();
        array.add("a");
        array.add("b");
        Json.Array.Iterator it = array.listIterator(1);
        // add inserts x at cursor 1, before b. set is then refused until next returns an element,
        // and set afterwards replaces that element.
        it.add("x");
        assertThrows(IllegalStateException.class, () -> it.set("y"));
        assertEquals("b", it.next().getString());
        it.set("c");
        assertEquals("[\"a\",\"x\",\"c\"]", array.toString());
    }

    @Test
    public void iteratorWalksBothWays() {
        Json.Array array = new Json.Array();
        array.add(1);
        array.add(2);
        // listIterator(2) starts past the last element, so previous walks back to 2 and then 1. At
        // the start previousIndex is -1 and another previous throws.
        Json.Array.Iterator it = array.listIterator(2);
        assertEquals(2, it.nextIndex());
        assertEquals(1, it.previousIndex());
        assertEquals(2, it.previous().getInt());
        assertEquals(1, it.previous().getInt());
        assertFalse(it.hasPrevious());
        assertEquals(-1, it.previousIndex());
        assertThrows(java.util.NoSuchElementException.class, it::previous);
    }

    @Test
    public void forEachVisitsTheElementsInOrder() {
        Json.Array array = Json.Array.parse("[1,\"two\",true]");
        StringBuilder seen = new StringBuilder();
        for (Json element : array)
            seen.append(element.get()).append(';');
        // get() yields Long 1, the String and Boolean true, and their text forms join to the
        // expected string.
        assertEquals("1;two;true;", seen.toString());
    }

    @Test
    public void toArrayMarksTheEndOfALongerArray() {
        Json.Array array = new Json.Array();
        array.add(1);
        Json marker = new Json("keep");
        Json[] target = {marker, marker, marker};
        // A larger target is filled in place. The slot after the last element is set to null to
        // mark the end, and later slots keep their old content.
        Json[] result = array.toArray(target);
        assertSame(target, result);
        assertEquals(new Json(1), result[0]);
        assertNull(result[1]);
        assertSame(marker, result[2]);
        assertEquals(1, array.toArray().length);
    }

    @Test
    public void subListIsNotSupported() {
        Json.Array array = new Json.Array();
        // Even an empty range throws.
        assertThrows(UnsupportedOperationException.class, () -> array.subList(0, 0));
    }

    @Test
    public void toStringSortsKeys() {
        Json.Dict dict = new Json.Dict();
        dict.put("b", 1);
        dict.put("a", 2);
        assertEquals("{\"a\":2,\"b\":1}", dict.toString());
        assertEquals("{\"a\":2,\"b\":1}", new Json(dict).toString());
        // toString(false) keeps insertion order instead of sorting the keys.
        assertEquals("{\"b\":1,\"a\":2}", dict.toString(false));
    }

    /**
     * Silences removal warnings raised by the calls in this test.
     */
    @SuppressWarnings("removal")
    @Test
    public void toJsonConvertsScalars() {
        assertTrue(Json.toJson(null).isNull());
        // A char becomes its code as a Long ('A' is 65), a byte also becomes a Long, and a float
        // becomes a double.
        assertEquals(Long.valueOf(65), Json.toJson('A').get());
        assertEquals(Long.valueOf(7), Json.toJson((byte) 7).get());
        assertTrue(Json.toJson(0.5f).isDouble());
        assertEquals(Boolean.TRUE, Json.toJson(true).get());
        assertEquals("s", Json.toJson("s").get());
    }

    @SuppressWarnings("removal")
    @Test
    public void toJsonConvertsMapsArraysAndBundles() {
        Map<Object, Object> map = new LinkedHashMap<>();
        // The integer key 1 is read back under the string "1", and the int array becomes an Array
        // of Longs.
        map.put(1, new int[] {4, 5});
        Bundle inner = new Bundle();
        inner.putString("s", "v");
        Bundle bundle = new Bundle();
        bundle.putBundle("inner", inner);
        map.put("b", bundle);

        Json.Dict dict = Json.toJson(map).asDict();

        Json.Array numbers = dict.get("1").asArray();
        assertEquals(2, numbers.size());
        assertEquals(Long.valueOf(5), numbers.get(1).get());
        // A Bundle nested in a Bundle becomes a Dict nested in a Dict.
        assertEquals("v", dict.get("b").asDict().get("inner").asDict().getString("s").get());
    }

    @SuppressWarnings("removal")
    @Test
    public void toJsonStoresUnsupportedTypesAsText() {
        // A type with no mapping is stored as its text form.
        Json json = Json.toJson(new StringBuilder("text"));
        assertTrue(json.isString());
        assertEquals("text", json.getString());
    }
}
