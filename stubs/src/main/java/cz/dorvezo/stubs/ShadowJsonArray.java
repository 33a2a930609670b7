// Engine stand-in for cz.dorvezo.ali.Json.Array (a JSON array held by the engine): all its natives, over
// the JsonNode value tree. Elements are handed out as views whose mOwner is the array.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Json;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Json.Array.class)
public class ShadowJsonArray extends ShadowPointer {
    JsonNode node = JsonNode.newArray();

    /** The elements; an empty list to read from when the node no longer holds an array. */
    private List<JsonNode> elements() {
        return node.type == JsonNode.ARRAY ? node.array : Collections.emptyList();
    }

    /** The elements to change; a node that holds something else becomes an empty array first. */
    private ArrayList<JsonNode> writable() {
        if (node.type != JsonNode.ARRAY)
            node.setType(JsonNode.ARRAY);
        return node.array;
    }

    /** Throws for an index outside the list; {@code end}: the index just past the last one is inside. */
    private static void checkIndex(int index, List<JsonNode> list, boolean end) {
        if (index < 0 || index > (end ? list.size() : list.size() - 1))
            throw new IndexOutOfBoundsException("Index " + index + ", size " + list.size());
    }

    private static Json.Array parsed(String text) {
        JsonNode n = JsonNode.parse(text);
        return n == null || n.type != JsonNode.ARRAY ? null : ShadowJson.wrapArray(n, null);
    }

    @Implementation
    protected void construct() {
        node = JsonNode.newArray();
    }

    @Implementation
    protected static Json.Array parse(File file) {
        return parsed(ShadowJson.read(file));
    }

    @Implementation
    protected static Json.Array parse(InputStream stream) {
        return parsed(ShadowJson.read(stream));
    }

    @Implementation
    protected static Json.Array parse(String string) {
        return parsed(string);
    }

    @Implementation
    protected void add(int index, Json value) {
        ArrayList<JsonNode> list = writable();
        checkIndex(index, list, true);
        list.add(index, ShadowJson.copyForStore(value));
    }

    @Implementation
    @Override
    protected Json.Array clone() {
        JsonNode copy = node.type == JsonNode.ARRAY ? node.deepCopy() : JsonNode.newArray();
        return ShadowJson.wrapArray(copy, null);
    }

    @Implementation
    protected String toString(boolean sortObjectKeys) {
        return node.toJson(sortObjectKeys);
    }

    @Implementation
    @Override
    public boolean equals(Object other) {
        return other instanceof Json.Array && node.deepEquals(ShadowJson.nodeOf(other));
    }

    @Implementation
    @Override
    public int hashCode() {
        return node.deepHash();
    }

    @Implementation
    protected void dump(OutputStream stream) {
        ShadowJson.write(stream, node.toJson(false));
    }

    @Implementation
    protected Json get(int index) {
        List<JsonNode> list = elements();
        checkIndex(index, list, false);
        return ShadowJson.wrap(list.get(index), realPointer);
    }

    @Implementation
    protected Json getAtPath(String path) {
        JsonNode n = node.at(path);
        return n == null ? null : ShadowJson.wrap(n, realPointer);
    }

    @Implementation
    protected int indexOf(Object o) {
        JsonNode wanted = ShadowJson.nodeOf(o);
        if (wanted == null)
            return -1;
        List<JsonNode> list = elements();
        for (int i = 0; i < list.size(); ++i)
            if (list.get(i).deepEquals(wanted))
                return i;
        return -1;
    }

    @Implementation
    protected int lastIndexOf(Object o) {
        JsonNode wanted = ShadowJson.nodeOf(o);
        if (wanted == null)
            return -1;
        List<JsonNode> list = elements();
        for (int i = list.size() - 1; i >= 0; --i)
            if (list.get(i).deepEquals(wanted))
                return i;
        return -1;
    }

    @Implementation
    protected boolean isEmpty() {
        return elements().isEmpty();
    }

    @Implementation
    protected Json remove(int index) {
        ArrayList<JsonNode> list = writable();
        checkIndex(index, list, false);
        return ShadowJson.wrap(list.remove(index), null);
    }

    @Implementation
    protected void remove(int from, int to) {
        writable();
        node.removeRange(from, to);
    }

    @Implementation
    protected Json set(int index, Json value) {
        ArrayList<JsonNode> list = writable();
        checkIndex(index, list, false);
        JsonNode previous = list.set(index, ShadowJson.copyForStore(value));
        return ShadowJson.wrap(previous, null);
    }

    @Implementation
    protected int size() {
        return elements().size();
    }
}
