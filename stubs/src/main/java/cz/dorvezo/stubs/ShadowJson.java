// Engine stand-in for cz.dorvezo.ali.Json (a JSON value held by the engine): all its natives, over the
// JsonNode value tree. Values handed out by containers are views of the container's own nodes.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Pointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(Json.class)
public class ShadowJson extends ShadowPointer {
    JsonNode node = new JsonNode();

    // ---------------------------------------------------------------------------------------------
    // Helpers shared by the Json, Array, Dict and Entry shadows

    /** A new object of the type, without a native one, whose mOwner is owner. */
    private static <T extends Pointer> T view(Class<T> type, Object owner) {
        T view = ReflectionHelpers.callConstructor(type, ClassParameter.from(Void.class, null));
        setOwner(view, owner);
        return view;
    }

    /** A Json that shows the node; owner becomes its mOwner (null for a free-standing value). */
    static Json wrap(JsonNode node, Object owner) {
        Json json = view(Json.class, owner);
        ((ShadowJson) shadowOf(json)).node = node;
        return json;
    }

    static Json.Array wrapArray(JsonNode node, Object owner) {
        Json.Array array = view(Json.Array.class, owner);
        ((ShadowJsonArray) shadowOf(array)).node = node;
        return array;
    }

    static Json.Dict wrapDict(JsonNode node, Object owner) {
        Json.Dict dict = view(Json.Dict.class, owner);
        ((ShadowJsonDict) shadowOf(dict)).node = node;
        return dict;
    }

    /** The node behind a Json, Json.Array or Json.Dict; null for anything else. */
    static JsonNode nodeOf(Object o) {
        if (o instanceof Json)
            return ((ShadowJson) shadowOf(o)).node;
        if (o instanceof Json.Array)
            return ((ShadowJsonArray) shadowOf(o)).node;
        if (o instanceof Json.Dict)
            return ((ShadowJsonDict) shadowOf(o)).node;
        return null;
    }

    /** A copy of the value to store in a container; a Java null stores the JSON null. */
    static JsonNode copyForStore(Json value) {
        return value == null ? new JsonNode() : nodeOf(value).deepCopy();
    }

    static String read(File file) {
        if (file == null)
            return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static String read(InputStream stream) {
        if (stream == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }

    static void write(OutputStream stream, String text) {
        try {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Json parsed(String text) {
        JsonNode n = JsonNode.parse(text);
        return n == null ? null : wrap(n, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Natives

    @Implementation
    protected void construct() {
        node = new JsonNode();
    }

    @Implementation
    protected static Json parse(File file) {
        return parsed(read(file));
    }

    @Implementation
    protected static Json parse(InputStream stream) {
        return parsed(read(stream));
    }

    @Implementation
    protected static Json parse(String string) {
        return parsed(string);
    }

    @Implementation
    @Override
    protected Json clone() {
        return wrap(node.deepCopy(), null);
    }

    @Implementation
    protected void dump(OutputStream stream) {
        write(stream, node.toJson(false));
    }

    @Implementation
    @Override
    public boolean equals(Object other) {
        return other instanceof Json && node.deepEquals(nodeOf(other));
    }

    @Implementation
    @Override
    public int hashCode() {
        return node.deepHash();
    }

    @Implementation
    protected Object get() {
        switch (node.type) {
            case JsonNode.STRING: return node.string;
            case JsonNode.BOOL: return node.bool;
            case JsonNode.INT: return node.integer;
            case JsonNode.DOUBLE: return node.real;
            case JsonNode.ARRAY: return wrapArray(node, realPointer);
            case JsonNode.DICT: return wrapDict(node, realPointer);
            default: return null;
        }
    }

    @Implementation
    protected Json getAtPath(String path) {
        JsonNode n = node.at(path);
        return n == null ? null : wrap(n, realPointer);
    }

    @Implementation
    protected boolean getBool() {
        switch (node.type) {
            case JsonNode.BOOL: return node.bool;
            case JsonNode.INT: return node.integer != 0;
            case JsonNode.DOUBLE: return node.real != 0;
            case JsonNode.STRING: return "true".equals(node.string) || "1".equals(node.string);
            default: return false;
        }
    }

    @Implementation
    protected double getDouble() {
        switch (node.type) {
            case JsonNode.DOUBLE: return node.real;
            case JsonNode.INT: return node.integer;
            case JsonNode.BOOL: return node.bool ? 1 : 0;
            case JsonNode.STRING:
                try {
                    return Double.parseDouble(node.string.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            default: return 0;
        }
    }

    @Implementation
    protected long getLong() {
        switch (node.type) {
            case JsonNode.INT: return node.integer;
            case JsonNode.DOUBLE: return (long) node.real;
            case JsonNode.BOOL: return node.bool ? 1 : 0;
            case JsonNode.STRING:
                try {
                    return Long.parseLong(node.string.trim());
                } catch (NumberFormatException e) {
                    return (long) getDouble();
                }
            default: return 0;
        }
    }

    @Implementation
    protected String getString() {
        return node.type == JsonNode.STRING ? node.string : null;
    }

    @Implementation
    protected int getType() {
        return node.type;
    }

    @Implementation
    protected void set(boolean value) {
        node.setBool(value);
    }

    @Implementation
    protected void set(double value) {
        node.setDouble(value);
    }

    @Implementation
    protected void set(long value) {
        node.setLong(value);
    }

    @Implementation
    protected void set(Json.Array value) {
        node.assign(value == null ? null : nodeOf(value));
    }

    @Implementation
    protected void set(Json.Dict value) {
        node.assign(value == null ? null : nodeOf(value));
    }

    @Implementation
    protected void set(String value) {
        node.setString(value);
    }

    @Implementation
    protected void setType(int type) throws IllegalArgumentException {
        if (!node.setType(type))
            throw new IllegalArgumentException("Unknown JSON type " + type);
    }

    @Implementation
    protected String toString(boolean sortObjectKeys) {
        return node.toJson(sortObjectKeys);
    }
}
