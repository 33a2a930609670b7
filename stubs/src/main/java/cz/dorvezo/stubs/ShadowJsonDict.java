// Engine stand-in for cz.dorvezo.ali.Json.Dict (a JSON object held by the engine): all its natives, over
// the JsonNode value tree. Keys keep insertion order; values are views whose mOwner is the dict.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Json;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@Implements(Json.Dict.class)
public class ShadowJsonDict extends ShadowPointer {
    JsonNode node = JsonNode.newDict();

    /** The entries; an empty map to read from when the node no longer holds an object. */
    private Map<String, JsonNode> entries() {
        return node.type == JsonNode.DICT ? node.dict : Collections.emptyMap();
    }

    /** The entries to change; a node that holds something else becomes an empty object first. */
    private LinkedHashMap<String, JsonNode> writable() {
        if (node.type != JsonNode.DICT)
            node.setType(JsonNode.DICT);
        return node.dict;
    }

    private static Json.Dict parsed(String text) {
        JsonNode n = JsonNode.parse(text);
        return n == null || n.type != JsonNode.DICT ? null : ShadowJson.wrapDict(n, null);
    }

    @Implementation
    protected void construct() {
        node = JsonNode.newDict();
    }

    @Implementation
    protected static Json.Dict parse(File file) {
        return parsed(ShadowJson.read(file));
    }

    @Implementation
    protected static Json.Dict parse(InputStream stream) {
        return parsed(ShadowJson.read(stream));
    }

    @Implementation
    protected static Json.Dict parse(String string) {
        return parsed(string);
    }

    @Implementation
    protected void clear() {
        writable().clear();
    }

    @Implementation
    @Override
    protected Json.Dict clone() {
        JsonNode copy = node.type == JsonNode.DICT ? node.deepCopy() : JsonNode.newDict();
        return ShadowJson.wrapDict(copy, null);
    }

    @Implementation
    protected boolean containsKey(Object key) {
        return key instanceof String && entries().containsKey(key);
    }

    @Implementation
    protected boolean containsValue(Object value) {
        JsonNode wanted = ShadowJson.nodeOf(value);
        if (wanted == null)
            return false;
        for (JsonNode n : entries().values())
            if (n.deepEquals(wanted))
                return true;
        return false;
    }

    @Implementation
    protected void dump(OutputStream stream) {
        ShadowJson.write(stream, node.toJson(false));
    }

    @Implementation
    protected Set<Map.Entry<String, Json>> entrySet() {
        Set<Map.Entry<String, Json>> set = new LinkedHashSet<>();
        for (String key : entries().keySet()) {
            Json.Dict.Entry entry = ReflectionHelpers.callConstructor(Json.Dict.Entry.class);
            ShadowJsonDictEntry shadow = shadowOf(entry);
            shadow.dict = (Json.Dict) realPointer;
            shadow.key = key;
            setOwner(entry, realPointer);
            set.add(entry);
        }
        return set;
    }

    @Implementation
    @Override
    public boolean equals(Object other) {
        return other instanceof Json.Dict && node.deepEquals(ShadowJson.nodeOf(other));
    }

    @Implementation
    @Override
    public int hashCode() {
        return node.deepHash();
    }

    @Implementation
    protected Json get(Object key) {
        JsonNode n = key instanceof String ? entries().get(key) : null;
        return n == null ? null : ShadowJson.wrap(n, realPointer);
    }

    @Implementation
    protected Json getAtPath(String path) {
        JsonNode n = node.at(path);
        return n == null ? null : ShadowJson.wrap(n, realPointer);
    }

    @Implementation
    protected boolean isEmpty() {
        return entries().isEmpty();
    }

    @Implementation
    protected Set<String> keySet() {
        return new LinkedHashSet<>(entries().keySet());
    }

    @Implementation
    protected Json put(String key, Json value) {
        if (key == null)
            throw new NullPointerException("key");
        JsonNode previous = writable().put(key, ShadowJson.copyForStore(value));
        return previous == null ? null : ShadowJson.wrap(previous, null);
    }

    @Implementation
    protected Json remove(Object key) {
        JsonNode previous = key instanceof String ? writable().remove(key) : null;
        return previous == null ? null : ShadowJson.wrap(previous, null);
    }

    @Implementation
    protected int size() {
        return entries().size();
    }

    @Implementation
    protected String toString(boolean sortObjectKeys) {
        return node.toJson(sortObjectKeys);
    }

    @Implementation
    protected ArrayList<Json> values() {
        ArrayList<Json> list = new ArrayList<>();
        for (JsonNode n : entries().values())
            list.add(ShadowJson.wrap(n, realPointer));
        return list;
    }
}
