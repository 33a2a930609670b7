package cz.dorvezo.ali;

import android.os.Bundle;

import androidx.annotation.IntDef;

import cz.dorvezo.commons.util.CollectionUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A JSON value.
 * <p>
 * It can be retrieved as {@code long}, {@code double},{@code bool}, or {@code String}.
 */
public final class Json extends Pointer implements Cloneable {

    /**
     * A representation of some kind of data type.
     * <p>
     * This is an enumeration with value type aliases.
     */
    @IntDef({
            NULL,
            STRING,
            DICT,
            ARRAY,
            BOOL,
            INT,
            DOUBLE,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    private static final Log LOG = new Log(Json.class);

    /**
     * No type.
     * <p>
     * A null value.
     */
    public static final int NULL = 0;

    /**
     * String type.
     * <p>
     * Provides one of all the possible data types — a UTF-8 character string.
     */
    public static final int STRING = 1;

    /**
     * Object type.
     * <p>
     * Provides one of all the possible data types —
     * an unordered container (keys being the {@code String}s, values being JSON objects of any type)
     */
    public static final int DICT = 3;

    /**
     * Array type.
     * <p>
     * Provides one of all the possible data types —
     * an ordered container (indexed by non-negative integers {@code 0, 1, 2, ...},
     * values being JSON objects of any type)
     */
    public static final int ARRAY = 2;

    /**
     * Boolean type.
     * <p>
     * Provides one of all the possible data types — a Boolean value ({@code true} or {@code false}).
     */
    public static final int BOOL = 4;

    /**
     * Integer type.
     * <p>
     * Provides one of all the possible data types — a ordinary 64 bit signed integer.
     */
    public static final int INT = 5;

    /**
     * Floating-point type.
     * <p>
     * Provides one of all the possible data types — a 64 bit "double".
     */
    public static final int DOUBLE = 6;

    /**
     * Converts a Java object to JSON.
     * <p>
     * This does automatic conversions for all simple data types,
     * as well as maps and arrays (including {@link Bundle}).
     *
     * @param value the value to convert
     * @return the JSON object
     * @deprecated This will be removed.
     */
    @Deprecated(forRemoval = true)
    public static Json toJson(Object value) {
        // A null input becomes a Json holding the literal null, not a Java null, so callers can
        // always dereference the result.
        if (value == null) {
            return new Json();
        } else if (value instanceof String) {
            return new Json((String) value);
        } else if (value instanceof Boolean) {
            return new Json((Boolean) value);
        } else if (value instanceof Byte) {
            // Byte, Short and Character unbox and widen to int, so they take the Json(int)
            // constructor and get type INT. For example, 'A' is stored as the number 65, not as
            // the string "A".
            return new Json((Byte) value);
        } else if (value instanceof Character) {
            return new Json((Character) value);
        } else if (value instanceof Double) {
            return new Json((Double) value);
        } else if (value instanceof Float) {
            // Float widens to double and is stored as DOUBLE, so 0.1f is kept as the double
            // nearest the float, not as 0.1.
            return new Json((Float) value);
        } else if (value instanceof Integer) {
            return new Json((Integer) value);
        } else if (value instanceof Long) {
            return new Json((Long) value);
        } else if (value instanceof Short) {
            return new Json((Short) value);
        } else if (value instanceof Bundle) {
            // Each Bundle value is converted recursively, so nested Bundles, maps and arrays
            // become nested Dict and Array values.
            Dict o = new Dict();
            for (String key : ((Bundle) value).keySet())
                o.put(key, toJson(((Bundle) value).get(key)));
            return new Json(o);
        } else if (value instanceof Map<?, ?>) {
            Dict o = new Dict();
            // Every key is stored by its toString(), so keys must be non-null. Integer keys 1 and
            // "1" map to the same Dict key, and the later entry overwrites the earlier one.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                o.put(e.getKey().toString(), toJson(e.getValue()));
            return new Json(o);
        } else {
            // isArray() also matches primitive arrays. Reflection boxes each element, so an int[]
            // becomes an Array of INT values.
            if (value.getClass().isArray()) {
                Array a = new Array();
                // The input graph must be acyclic, since each nested element is converted by a
                // recursive call.
                for (int i = 0, count = java.lang.reflect.Array.getLength(value); i < count; ++i)
                    a.add(toJson(java.lang.reflect.Array.get(value, i)));
                return new Json(a);
            }
        }
        // Anything not matched above is stored as text, including a Json passed in, which becomes
        // a STRING holding its toString() output. up() adds one frame to the stack depth that
        // Location skips when it resolves.
        LOG.warning(new Location().up(),
                "Unsupported type %s, converted to string", value.getClass().getName());
        return new Json(value.toString());
    }

    /**
     * Creates a JSON object holding the literal {@code null}.
     */
    public Json() {
        // construct() creates the native value, which starts out as the literal null.
        construct();
    }

    @JNI
    private native void construct();

    /**
     * Create a Bool-type Json with the value set to the parameter {@code value}.
     *
     * @param value the Boolean to set a Bool-type Json to
     */
    public Json(boolean value) {
        // Every value constructor calls construct() first and then set(), which overwrites the
        // initial null.
        construct();
        set(value);
    }

    /**
     * Create a {@code Double}-type Json with the value set to the parameter {@code value}.
     *
     * @param value the {@code double} to set a {@code Double}-type Json to
     */
    public Json(double value) {
        construct();
        set(value);
    }

    /**
     * Create a {@code Int}-type Json with the value set to the parameter {@code value}.
     *
     * @param value the {@code int} to set a {@code Int}-type Json to
     */
    public Json(int value) {
        // There is no set(int), so the int widens to long and the type is INT, the same as for
        // Json(long).
        construct();
        set(value);
    }

    /**
     * Create a {@code Int}-type Json with the value set to the parameter {@code value}.
     *
     * @param value the {@code long} to set a {@code Int}-type Json to
     */
    public Json(long value) {
        construct();
        set(value);
    }

    /**
     * Create a {@code Array}-type Json with the value set to the parameter {@code value}.
     *
     * @param value the {@code Array} to set a {@code Array}-type Json to
     */
    public Json(Array value) {
        construct();
        set(value);
    }

    /**
     * Create a {@code Dict}-type Json with the value set to the parameter {@code value}.
     *
     * @param value the {@code Dict} to set a {@code Dict}-type Json to
     */
    public Json(Dict value) {
        construct();
        set(value);
    }

    /**
     * Create a {@code String}-type Json with the value set to the parameter
     * {@code value}.
     *
     * @param value the {@code String} to set a {@code String}-type Json to
     */
    public Json(String value) {
        construct();
        set(value);
    }

    /**
     * Creates a (non-owning view of the) JSON object that is owned by the arguments holder.
     */
    @JNI
    private Json(Void This) {
    }

    /**
     * Returns the contained value if it is an {@link Array}.
     *
     * @return the array, or {@code null} for any other type
     */
    public Array asArray() {
        // get() returns a Java object whose class matches the type: Long for INT, Double for
        // DOUBLE, Array and Dict for containers.
        Object value = get();
        if (value instanceof Array)
            return (Array) value;
        return null;
    }

    /**
     * Returns the contained value if it is a Boolean.
     *
     * @return the Boolean, or {@code null} for any other type
     */
    public Boolean asBool() {
        Object value = get();
        if (value instanceof Boolean)
            return (Boolean) value;
        return null;
    }

    /**
     * Returns the contained value if it is a Boolean.
     *
     * @param defaultValue the value returned for any other type
     * @return the Boolean, or {@code defaultValue}
     */
    public boolean asBool(boolean defaultValue) {
        // Falls back to defaultValue whenever asBool() yields null, which includes a missing
        // value, the literal null and any other type.
        return CollectionUtil.coalesce(asBool(), Boolean.valueOf(defaultValue)).booleanValue();
    }

    /**
     * Returns the contained value if it is a {@link Dict}.
     *
     * @return the dict, or {@code null} for any other type
     */
    public Dict asDict() {
        Object value = get();
        if (value instanceof Dict)
            return (Dict) value;
        return null;
    }

    /**
     * Returns the contained value if it is a {@code double}.
     *
     * @return the double, or {@code null} for any other type
     */
    public Double asDouble() {
        Object value = get();
        // No numeric conversion is done: an INT value yields null here and does not widen to a
        // double.
        if (value instanceof Double)
            return (Double) value;
        return null;
    }

    /**
     * Returns the contained value if it is a {@code double}.
     *
     * @param defaultValue the value returned for any other type
     * @return the double, or {@code defaultValue}
     */
    public double asDouble(double defaultValue) {
        return CollectionUtil.coalesce(asDouble(), Double.valueOf(defaultValue)).doubleValue();
    }

    /**
     * Returns the contained value, truncated to {@code int}, if it is an integer.
     *
     * @return the integer, or {@code null} for any other type
     */
    public Integer asInt() {
        Object value = get();
        // Only INT values are accepted, and DOUBLE values yield null. The long is cut to its low
        // 32 bits, so 4294967297 (2^32 + 1) becomes 1.
        if (value instanceof Long)
            return ((Long) value).intValue();
        return null;
    }

    /**
     * Returns the contained value, truncated to {@code int}, if it is an integer.
     *
     * @param defaultValue the value returned for any other type
     * @return the integer, or {@code defaultValue}
     */
    public int asInt(int defaultValue) {
        return CollectionUtil.coalesce(asInt(), Integer.valueOf(defaultValue)).intValue();
    }

    /**
     * Returns the contained value if it is an integer.
     *
     * @return the long, or {@code null} for any other type
     */
    public Long asLong() {
        Object value = get();
        // A DOUBLE value such as 3.0 yields null, not 3.
        if (value instanceof Long)
            return (Long) value;
        return null;
    }

    /**
     * Returns the contained value if it is an integer.
     *
     * @param defaultValue the value returned for any other type
     * @return the long, or {@code defaultValue}
     */
    public long asLong(long defaultValue) {
        return CollectionUtil.coalesce(asLong(), Long.valueOf(defaultValue)).longValue();
    }

    /**
     * Returns the contained value if it is a {@link String}.
     *
     * @return the string, or {@code null} for any other type
     */
    public String asString() {
        Object value = get();
        if (value instanceof String)
            return (String) value;
        return null;
    }

    /**
     * Returns the contained value if it is a {@link String}.
     *
     * @param defaultValue the value returned for any other type
     * @return the string, or {@code defaultValue}
     */
    public String asString(String defaultValue) {
        // defaultValue may itself be null, so this overload can still return null.
        return CollectionUtil.coalesce(asString(), defaultValue);
    }

    /**
     * Parses a file.
     *
     * @param file file to parse
     * @return a new Json
     */
    @JNI
    public native static Json parse(File file);

    /**
     * Parses an input stream.
     *
     * @param stream input stream to parse
     * @return a new Json
     */
    @JNI
    public native static Json parse(InputStream stream);

    /**
     * Parses an string.
     *
     * @param string string to parse
     * @return a new Json
     */
    @JNI
    public native static Json parse(String string);

    /**
     * Makes a deep copy.
     *
     * @return a new Json
     */
    @JNI
    @Override
    public native Json clone();

    /**
     * Dumps the value to an output stream
     *
     * @param stream output stream to write into
     */
    @JNI
    public native void dump(OutputStream stream);

    /**
     * Compares if two Json values are equal to each other.
     *
     * @param other the other Json object
     * @return {@code true} if the two Json object are equal to each other; {@code false} otherwise
     */
    @Override
    @JNI
    public native boolean equals(Object other);

    /**
     * Retrieves the contained value as a Java object.
     *
     * @return the contained value
     */
    @JNI
    public native Object get();

    /**
     * Returns the JSON value in an inner path of this value.
     *
     * @param path the inner path
     * @return The value in the path
     */
    @JNI
    public native Json getAtPath(String path);

    /**
     * Retrieves the value of a boolean scalar.
     *
     * @return the value
     */
    @JNI
    public native boolean getBool();

    /**
     * Retrieves the value of a {@code double} scalar.
     *
     * @return the double value
     */
    @JNI
    public native double getDouble();

    /**
     * Retrieves the value of a {@code long} scalar.
     *
     * @return the long value
     */
    @JNI
    public native long getLong();

    /**
     * Retrieves the value of a {@code int} scalar, truncated from {@link #getLong()}.
     *
     * @return the int value
     */
    public int getInt() {
        // The cast keeps the low 32 bits, so 2147483648 (2^31) becomes -2147483648.
        return (int) getLong();
    }

    /**
     * Retrieves the value of a {@link String} scalar.
     *
     * @return a new string created from the value.
     */
    @JNI
    public native String getString();

    /**
     * Returns the {@link Json.Type} of this JSON object.
     *
     * @return datatype as an integer
     * @see Type
     */
    @Type
    @JNI
    public native int getType();

    /**
     * Checks if the contained type is an array
     *
     * @return {@code true} if the type is an array
     */
    public boolean isArray() {
        // The isX checks compare against the constants above, so those numbers must stay equal to
        // what the native getType() returns.
        return getType() == ARRAY;
    }

    /**
     * Checks if the contained type is a Boolean
     *
     * @return {@code true} if the type is a Boolean
     */
    public boolean isBool() {
        return getType() == BOOL;
    }

    /**
     * Checks if the contained type is {@code Dict}
     *
     * @return {@code true} if the type is a {@code Dict}
     */
    public boolean isDict() {
        return getType() == DICT;
    }

    /**
     * Checks if the contained type is a {@code double}
     *
     * @return {@code true} if the type is a {@code double}
     */
    public boolean isDouble() {
        return getType() == DOUBLE;
    }

    /**
     * Checks if the contained type is a {@code Int}
     *
     * @return {@code true} if the type is a {@code Int}
     */
    public boolean isInt() {
        return getType() == INT;
    }

    /**
     * Checks if the contained type is a {@code null}
     *
     * @return {@code true} if the type is a {@code null}
     */
    public boolean isNull() {
        return getType() == NULL;
    }

    /**
     * Checks if the contained type is a String
     *
     * @return {@code true} if the type is a String
     */
    public boolean isString() {
        return getType() == STRING;
    }

    /**
     * Sets the value to a Boolean.
     *
     * @param value the new {@code boolean} value of the contained value
     */
    @JNI
    public native void set(boolean value);

    /**
     * Sets the value to a {@code double}.
     *
     * @param value the new {@code double} value of the contained value
     */
    @JNI
    public native void set(double value);

    /**
     * Sets the value to a {@code long}.
     *
     * @param value the new {@code long} value of the contained value
     */
    @JNI
    public native void set(long value);

    /**
     * Sets the value to {@code Array}.
     *
     * @param value the new {@code Array} value of the contained value
     */
    @JNI
    public native void set(Array value);

    /**
     * Sets the value to {@code Dict}
     *
     * @param value the new {@code Dict} value of the contained value
     */
    @JNI
    public native void set(Dict value);

    /**
     * Resets the value to {@code null} by setting the type to {@link #NULL}.
     */
    public void reset() {
        // setType(NULL) replaces whatever value was held, including a whole container.
        setType(NULL);
    }

    /**
     * Sets the value to {@code String}
     *
     * @param value the new string value of the contained value
     */
    @JNI
    public native void set(String value);

    /**
     * Sets the type of the contained value
     *
     * @param type the type to set the value to
     */
    @JNI
    public native void setType(@Type int type) throws IllegalArgumentException;

    /**
     * Provides a string representation of this {@link Json} object
     * formatted as JSON text and with object keys sorted.
     *
     * @return The JSON representation of the object.
     */
    @Override
    public String toString() {
        // Keys are sorted by default, so Dicts with equal content print as the same text whatever
        // their insertion order.
        return toString(true);
    }

    /**
     * Converts this {@link Json} object to a JSON representation.
     *
     * @param sortObjectKeys Whether to sort sub-object keys alphabetically.
     * @return The JSON representation of the object.
     */
    @JNI
    public native String toString(boolean sortObjectKeys);

    /**
     * A JSON array.
     * <p>
     * See {@link List} for more details about the methods for mutating this array.
     */
    public static final class Array extends Pointer implements Cloneable, List<Json> {
        /**
         * Creates a JSON Array.
         */
        public Array() {
            // construct() creates an empty native array.
            construct();
        }

        @JNI
        private Array(Void This) {
        }

        @JNI
        private native void construct();

        /**
         * Parses a file.
         *
         * @param file file to parse
         * @return a new Array
         */
        @JNI
        public native static Array parse(File file);

        /**
         * Parses an input stream.
         *
         * @param stream input stream to parse
         * @return a new Array
         */
        @JNI
        public native static Array parse(InputStream stream);

        /**
         * Parses an string.
         *
         * @param string string to parse
         * @return a new Array
         */
        @JNI
        public native static Array parse(String string);

        /**
         * Adds a new Boolean at the end of this array. The modifiability of the
         * array must be checked by the caller.
         *
         * @param value the boolean value tobe appended.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public boolean add(boolean value) throws ReadOnlyException {
            // Every append goes through add(size(), value) and returns true, as List.add requires.
            // Note that add(int) appends an INT value; it does not take an index.
            add(size(), value);
            return true;
        }

        /**
         * Adds a new {@code double} at the end of this array. The modifiability of the
         * array must be checked by the caller.
         *
         * @param value the value tobe appended.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public boolean add(double value) throws ReadOnlyException {
            add(size(), value);
            return true;
        }

        /**
         * Adds a new {@code int} at the end of this array. The modifiability of the
         * array must be checked by the caller.
         *
         * @param value the value tobe appended.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public boolean add(int value) throws ReadOnlyException {
            // This is add(int value), which appends a number. Inserting at a position needs the
            // two-argument form.
            add(size(), value);
            return true;
        }

        /**
         * Adds a new {@code long} at the end of this array. The modifiability of the
         * array must be checked by the caller.
         *
         * @param value the value tobe appended.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public boolean add(long value) throws ReadOnlyException {
            add(size(), value);
            return true;
        }

        /**
         * Inserts a new JSON of type Boolean at the given position. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index position to insert the value at
         * @param value the value tobe added.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public void add(int index, boolean value) throws ReadOnlyException {
            // Each typed insert wraps the value in a new Json and forwards to the native add(int,
            // Json), so index checks and read-only checks live only there.
            add(index, new Json(value));
        }

        /**
         * Inserts a new JSON of type {@code double} at the given position. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index position to insert the value at
         * @param value the value tobe added.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public void add(int index, double value) throws ReadOnlyException {
            add(index, new Json(value));
        }

        /**
         * Inserts a new JSON of type {@code int} at the given position. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index position to insert the value at
         * @param value the value tobe added.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public void add(int index, int value) throws ReadOnlyException {
            add(index, new Json(value));
        }

        /**
         * Inserts a new JSON of type {@code long} at the given position. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index position to insert the value at
         * @param value the value tobe added.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public void add(int index, long value) throws ReadOnlyException {
            add(index, new Json(value));
        }

        /**
         * Inserts a new JSON of type Array at the given position. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index position to insert the value at
         * @param value the value tobe added.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public void add(int index, Array value) throws ReadOnlyException {
            add(index, new Json(value));
        }

        /**
         * Inserts a new JSON of type Dict at the given position. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index position to insert the value at
         * @param value the value tobe added.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public void add(int index, Dict value) throws ReadOnlyException {
            add(index, new Json(value));
        }

        /**
         * Inserts a new JSON of type String at the given position. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index position to insert the value at
         * @param value the value tobe added.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public void add(int index, String value) throws ReadOnlyException {
            add(index, new Json(value));
        }

        /**
         * Append the given value at the end of the array. The modifiability of the
         * array must be checked by the caller.
         *
         * @param value the value to be appended
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public boolean add(Array value) throws ReadOnlyException {
            add(size(), value);
            return true;
        }

        /**
         * Append the given value at the end of the array. The modifiability of the
         * array must be checked by the caller.
         *
         * @param value the value to be appended
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public boolean add(Dict value) throws ReadOnlyException {
            add(size(), value);
            return true;
        }

        /**
         * Append the given value at the end of the array. The modifiability of the
         * array must be checked by the caller.
         *
         * @param value the value to be appended
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @Override
        public boolean add(Json value) throws ReadOnlyException {
            add(size(), value);
            return true;
        }

        /**
         * Append the given value at the end of the array. The modifiability of the
         * array must be checked by the caller.
         *
         * @param value the value to be appended
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public boolean add(String value) throws ReadOnlyException {
            add(size(), value);
            return true;
        }


        @Override
        @JNI
        public native void add(int index, Json value) throws ReadOnlyException;

        /**
         * Append all values from the given collection. The modifiability of the
         * array must be checked by the caller.
         *
         * @param collection	 the collection containing the elements to be added to the array
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @Override
        public boolean addAll(Collection<? extends Json> collection) throws ReadOnlyException {
            // Returns true for any non-empty collection, because add(Json) always returns true. An
            // empty collection returns false and changes nothing.
            boolean result = false;
            for (Json e : collection)
                result |= add(e);
            return result;
        }

        /**
         * Inserts all values from the given collection at position {@code index}, in collection order.
         * The modifiability of the array must be checked by the caller.
         *
         * @param index position to insert the first value at
         * @param collection the collection containing the elements to be added to the array
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @Override
        public boolean addAll(int index, Collection<? extends Json> collection) throws ReadOnlyException {
            // Elements are inserted in collection order starting at index. For example,
            // addAll(0, [a, b]) on [x] gives [a, b, x].
            boolean result = false;
            for (Json entry : collection) {
                add(index++, entry);
                result = true;
            }
            return result;
        }

        /**
         * Makes a deep copy.
         *
         * @return a new Array
         */
        @JNI
        @Override
        public native Array clone();

        /**
         * Remove all values from the array. The modifiability of the
         * array must be checked by the caller.
         *
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @Override
        public void clear() throws ReadOnlyException {
            // remove(from, to) excludes "to", so the range 0 to size() removes every element. On
            // an empty array the range is 0 to 0.
            remove(0, this.size());
        }

        /**
         * Checks if the array contains the given value.
         *
         * @param o the value to look for
         * @return {@code true} if the value is found; {@code false} otherwise.
         */
        @Override
        public boolean contains(Object o) {
            // Matching is done by the native indexOf, so contains() follows the same equality that
            // indexOf uses.
            return indexOf(o) >= 0;
        }

        /**
         * Checks if the array contains all values of the given collection.
         *
         * @param collection the values to look for
         * @return {@code true} if every value is found; {@code false} otherwise.
         */
        @Override
        public boolean containsAll(Collection<?> collection) {
            // Stops at the first value that is missing. An empty collection returns true.
            for (Object e : collection) {
                if (!contains(e))
                    return false;
            }
            return true;
        }

        /**
         * Provides a string representation of this {@link Json.Array} object
         * formatted as JSON text.
         *
         * @return The JSON representation of the object.
         */
        @Override
        public String toString() {
            return toString(true);
        }

        /**
         * Converts this {@link Json.Array} object to a JSON representation.
         *
         * @param sortObjectKeys Whether to sort sub-object keys alphabetically.
         * @return The JSON representation of the object.
         */
        @JNI
        public native String toString(boolean sortObjectKeys);

        /**
         * Compares this array to the other array.
         *
         * @param other the object to compare to
         * @return true if other is the same array, false otherwise
         */
        @JNI
        @Override
        public native boolean equals(Object other);

        @JNI
        public native void dump(OutputStream stream);

        /**
         * Retrieves the value of the array at {@code index} position. No check is made for the value's type.
         *
         * @param index 	the index to retrieve the value from
         * @return the value at the given index.
         */
        @Override
        @JNI
        public native Json get(int index);

        /**
         * Returns the JSON value in an inner path of this value.
         *
         * @param path the inner path
         * @return The value in the path
         */
        @JNI
        public native Json getAtPath(String path);

        @Override
        @JNI
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Retrieves the position of the given value.
         *
         * @param o the value to look for
         * @return the position of the value {@code o}, or a negative number if not found
         */
        @Override
        @JNI
        public native int indexOf(Object o);

        /**
         * Checks if the array is empty
         *
         * @return {@code true} if there are no elements in the Array; {@code false} otherwise.
         */
        @Override
        @JNI
        public native boolean isEmpty();

        /**
         * Returns an {@link Iterator} object for accessing the array and being able to modify it.
         *
         * @return a usual iterator for the array
         */
        @Override
        public Iterator iterator() {
            // The iterator is the list iterator starting at 0, so iterator().remove() and set()
            // follow the rules of Iterator below.
            return listIterator();
        }

        /**
         * Retrieves the last position the value {@code o} can be found at.
         *
         * @return the last position of the element.
         */
        @Override
        @JNI
        public native int lastIndexOf(Object o);

        /**
         * Returns an {@link Iterator} for accessing the array and being able to modify it. It extends functionality
         * of {@link Iterator} and can be traversed in either directions.
         *
         * @see ListIterator
         */
        @Override
        public Iterator listIterator() {
            return new Iterator(0);
        }

        @Override
        public Iterator listIterator(int i) {
            return new Iterator(i);
        }

        /**
         * Removes the element at position {@code index}. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index 	the position of the element to be removed
         * @return the removed element
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @Override
        @JNI
        public native Json remove(int index) throws ReadOnlyException;

        /**
         * Removes consecutive elements of the array from {@code from} index to {@code to} index.
         * The modifiability of the array must be checked by the caller.
         *
         * @param from 	the position of the first element to be removed
         * @param to	the position of the first not removed element
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @JNI
        public native void remove(int from, int to) throws ReadOnlyException;

        /**
         * Removes the first occurrence of the value {@code o} from this array. The modifiability of the
         * array must be checked by the caller.
         *
         * @param o the element that will be removed
         * @return {@code true} if the array was modified, {@code false} otherwise.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @Override
        public boolean remove(Object o) throws ReadOnlyException {
            // A null argument returns false without searching the array.
            if (o == null)
                return false;
            int index = indexOf(o);
            if (index < 0)
                return false;
            // Only the first match is removed. remove(Object) finds the index first, then calls
            // remove(int).
            remove(index);
            return true;
        }

        /**
         * Removes the first occurrence of each element of the given collection. The modifiability of the
         * array must be checked by the caller.
         *
         * @param collection 	the collection that has the elements to be removed from this array
         * @return {@code true} if the array was modified, {@code false} otherwise.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @Override
        public boolean removeAll(Collection<?> collection) throws ReadOnlyException {
            // Each element of the collection removes at most one occurrence. For example, [x, x,
            // x] with collection [x] leaves [x, x], and with collection [x, x] leaves [x].
            boolean result = false;
            for (Object e : collection) {
                boolean remove = remove(e);
                result |= remove;
            }
            return result;
        }

        /**
         * Removes any element that is not found in the given collection. The modifiability of the
         * array must be checked by the caller.
         *
         * @param collection 	the collection that has the elements to be retained
         * @return {@code true} if the array was modified, {@code false} otherwise.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @Override
        public boolean retainAll(Collection<?> collection) throws ReadOnlyException {
            boolean result = false;
            // Removal goes through the iterator, which moves its cursor back after each remove, so
            // no element is skipped.
            Iterator iter = iterator();
            while (iter.hasNext())
                if (!collection.contains(iter.next())) {
                    iter.remove();
                    result = true;
                }
            return result;
        }

        /**
         * Sets a new Json Boolean value at position {@code index}. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index 	the position where the new value is to be placed at
         * @param value 	the new Boolean value that is to be placed
         * @return 	the previous value at {@code index}
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public Json set(int index, boolean value) throws ReadOnlyException {
            return set(index, new Json(value));
        }

        /**
         * Sets a new Json {@code double} value at position {@code index}. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index 	the position where the new value is to be placed at
         * @param value 	the new {@code double} value that is to be placed
         * @return 	the previous value at {@code index}
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public Json set(int index, double value) throws ReadOnlyException {
            return set(index, new Json(value));
        }

        /**
         * Sets a new Json {@code int} value at position {@code index}. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index 	the position where the new value is to be placed at
         * @param value 	the new {@code int} value that is to be placed
         * @return 	the previous value at {@code index}
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public Json set(int index, int value) throws ReadOnlyException {
            return set(index, new Json(value));
        }

        /**
         * Sets a new Json Array value at position {@code index}. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index 	the position where the new value is to be placed at
         * @param value 	the new Array value that is to be placed
         * @return 	the previous value at {@code index}
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public Json set(int index, Array value) throws ReadOnlyException {
            return set(index, new Json(value));
        }

        /**
         * Sets a new Json Dict value at position {@code index}. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index 	the position where the new value is to be placed at
         * @param value 	the new Dict value that is to be placed
         * @return 	the previous value at {@code index}
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public Json set(int index, Dict value) throws ReadOnlyException {
            return set(index, new Json(value));
        }

        /**
         * Sets a new Json String value at position {@code index}. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index 	the position where the new value is to be placed at
         * @param value 	the new String value that is to be placed
         * @return 	the previous value at {@code index}
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        public Json set(int index, String value) throws ReadOnlyException {
            return set(index, new Json(value));
        }

        /**
         * Sets a new Json value at position {@code index}. The modifiability of the
         * array must be checked by the caller.
         *
         * @param index 	the position where the value is to be placed at
         * @param value		the value that is to be placed at {@code index}
         * @return 	the previous value at {@code index}
         * @throws ReadOnlyException 	When trying to modify an unmodifiable array
         */
        @Override
        @JNI
        public native Json set(int index, Json value) throws ReadOnlyException;

        /**
         * Provides the number of elements in the array
         *
         * @return number of elements
         */
        @Override
        @JNI
        public native int size();

        /**
         * Get a sublist of the Array, not implemented for this type of list.
         *
         * @param fromIndex index from which elements are to be taken.
         * @param toIndex index to which elements are to be taken.
         *
         * @throws UnsupportedOperationException always
         */
        @Override
        public Array subList(int fromIndex, int toIndex) throws UnsupportedOperationException{
				throw new UnsupportedOperationException();
        }

        @Override
        public <T> T[] toArray(T[] arr) {
            // len is read once, so the array must not change while this runs.
            int len = this.size();
            // A new array of the same component type is made only when the given one is too short.
            // If the given array is longer, the slot right after the last element is set to null
            // to mark the end. For example, size 2 with a length-5 array sets arr[2] to null and
            // leaves arr[3] and arr[4] as they were.
            if (arr.length < len)
                arr = (T[]) java.lang.reflect.Array.newInstance(arr.getClass().getComponentType(), len);
            else if (arr.length > len)
                arr[len] = null;
            // The unchecked cast means a component type that cannot hold Json fails with
            // ArrayStoreException on the first store.
            for (int i = 0; i < len; ++i)
                arr[i] = (T) get(i);
            return arr;
        }

        @Override
        public Object[] toArray() {
            int len = this.size();
            // The array holds the same Json element objects that get(i) returns, not clones made
            // here.
            Object[] arr = new Object[len];
            for (int i = 0; i < len; ++i)
                arr[i] = get(i);
            return arr;
        }

        /**
         * ListIterator for {@link Array}.
         */
        public final class Iterator implements ListIterator<Json> {
            private Iterator(int index) {
                // index is the cursor position between elements. listIterator(i) passes it
                // unchecked, so an index outside 0 to size() is not rejected here.
                mLocation = index;
            }

            /**
             * mLocation is the cursor: next() returns the element at mLocation, and previous()
             * returns the one before it.
             */
            private int mLocation;
            /**
             * mLastLocation is the index of the element last returned by next() or previous(). It
             * is -1 when there is none, or after add() or remove(), and that value blocks remove()
             * and set().
             */
            private int mLastLocation = -1;

            public void add(boolean value) throws ReadOnlyException {
                add(new Json(value));
            }

            public void add(double value) throws ReadOnlyException {
                add(new Json(value));
            }

            public void add(int value) throws ReadOnlyException {
                add(new Json(value));
            }

            public void add(Array value) throws ReadOnlyException {
                add(new Json(value));
            }

            public void add(Dict value) throws ReadOnlyException {
                add(new Json(value));
            }

            @Override
            public void add(Json value) throws ReadOnlyException {
                // The element is inserted at the cursor and the cursor moves past it, so next()
                // then returns the element that was there before. For example, with the cursor at
                // 1 in [a, b], add(x) gives [a, x, b] with the cursor at 2.
                Array.this.add(mLocation++, value);
                mLastLocation = -1;
            }

            public void add(String value) throws ReadOnlyException {
                add(new Json(value));
            }

            @Override
            public boolean hasNext() {
                // size() is read on every call, and no modification count is kept. Changes made
                // directly through the array shift the elements under the cursor without an error.
                return mLocation < size();
            }

            @Override
            public boolean hasPrevious() {
                return mLocation > 0;
            }

            public boolean isMutable() {
                return Array.this.isMutable();
            }

            @Override
            public Json next() throws NoSuchElementException {
                if (!hasNext())
                    throw new NoSuchElementException();
                // The cursor moves forward first, and the returned index is recorded for remove()
                // and set().
                mLastLocation = mLocation++;
                return Array.this.get(mLastLocation);
            }

            @Override
            public int nextIndex() throws NoSuchElementException {
                // At the end of the array this is the array's size.
                return mLocation;
            }

            @Override
            public Json previous() throws NoSuchElementException {
                if (!hasPrevious())
                    throw new NoSuchElementException();
                // The cursor moves back first, so the element returned and the cursor share the
                // same index.
                mLastLocation = --mLocation;
                return Array.this.get(mLastLocation);
            }

            @Override
            public int previousIndex() throws NoSuchElementException {
                return mLocation - 1;
            }

            @Override
            public void remove() throws IllegalStateException, ReadOnlyException {
                // remove() is allowed only once per next() or previous(), and never right after
                // add().
                if (mLastLocation < 0)
                    throw new IllegalStateException();
                Array.this.remove(mLastLocation);
                // After next(), the cursor was mLastLocation + 1. The removal shifts later
                // elements left, so the cursor steps back to mLastLocation. After previous(), the
                // cursor already equals mLastLocation and stays there.
                mLocation = mLastLocation;
                mLastLocation = -1;
            }

            public void set(boolean value) throws IllegalStateException, ReadOnlyException {
                // set() needs a prior next() or previous(). Unlike remove(), it leaves
                // mLastLocation in place, so several set() calls can replace the same element.
                if (mLastLocation < 0)
                    throw new IllegalStateException();
                Array.this.set(mLastLocation, value);
            }

            public void set(int value) throws IllegalStateException, ReadOnlyException {
                if (mLastLocation < 0)
                    throw new IllegalStateException();
                Array.this.set(mLastLocation, value);
            }

            public void set(double value) throws IllegalStateException, ReadOnlyException {
                if (mLastLocation < 0)
                    throw new IllegalStateException();
                Array.this.set(mLastLocation, value);
            }

            public void set(Array value) throws IllegalStateException, ReadOnlyException {
                if (mLastLocation < 0)
                    throw new IllegalStateException();
                Array.this.set(mLastLocation, value);
            }

            public void set(Dict value) throws IllegalStateException, ReadOnlyException {
                if (mLastLocation < 0)
                    throw new IllegalStateException();
                Array.this.set(mLastLocation, value);
            }

            @Override
            public void set(Json value) throws IllegalStateException, ReadOnlyException {
                if (mLastLocation < 0)
                    throw new IllegalStateException();
                Array.this.set(mLastLocation, value);
            }

            public void set(String value) throws IllegalStateException, ReadOnlyException {
                if (mLastLocation < 0)
                    throw new IllegalStateException();
                Array.this.set(mLastLocation, value);
            }
        }
    }

    /**
     * A JSON object.
     * <p>
     * See {@link Map} for more details about the methods for mutating this dictionary.
     */
    public static final class Dict extends Pointer implements Cloneable, Map<String, Json> {
        /**
         * Creates an empty object.
         */
        public Dict() {
            // construct() creates an empty native object.
            construct();
        }

        @JNI
        private Dict(Void This) {
        }

        @JNI
        private native void construct();

        /**
         * Parses a file.
         *
         * @param file a file to parse
         * @return a new Dictionary
         */
        @JNI
        public native static Dict parse(File file);

        /**
         * Parses an input stream.
         *
         * @param stream an input stream to parse
         * @return a new Dictionary
         */
        @JNI
        public native static Dict parse(InputStream stream);

        /**
         * Parses a string.
         *
         * @param string a string to parse
         * @return a new Dictionary
         */
        @JNI
        public native static Dict parse(String string);

        /**
         * Removes all entries from the Dict. The dict must be checked for modifiability before calling this function.
         */
        @Override
        @JNI
        public native void clear() throws ReadOnlyException;

        /**
         * Makes a deep copy
         */
        @Override
        @JNI
        public native Dict clone();

        /**
         * Checks if there is an entry with key {@code key}.
         * <p>
         * If a value with {@code key} is set, returns {@code true}; {@code false} otherwise.
         */
        @JNI
        @Override
        public native boolean containsKey(Object key);

        /**
         * Checks if there is an entry with value {@code value}.
         * <p>
         * If a value {@code value} is set, return {@code true}; {@code false} otherwise.
         */
        @Override
        @JNI
        public native boolean containsValue(Object value);

        @JNI
        public native void dump(OutputStream stream);

        /**
         * Retrieves the set of entries of the dict.
         */
        @Override
        @JNI
        public native Set<Map.Entry<String, Json>> entrySet();

        /**
         * Compares this dict with the other dict.
         *
         * @param other the object to compare to
         * @return true if other is the same dict, false otherwise
         */
        @JNI
        @Override
        public native boolean equals(Object other);

        /**
         *  Retrieves the value with {@code key} as key.
         * <p>
         * The output value is a {@link Json} whose real type can be extracted by utilizing the {@link Json#get()}
         *
         * @param key the  key used
         * @return the value with key {@code key}, {@code null}if not found
         */
        @JNI
        @Override
        public native Json get(Object key);

        /**
         * Returns the JSON value in an inner path of this value.
         *
         * @param path the inner path
         * @return The value in the path
         */
        @JNI
        public native Json getAtPath(String path);

        /**
         * Retrieves the {@link Json} with {@code key} as key from the dict.
         * <p>
         * Contrary to {@link #get(Object)}, the value shall be guaranteed to be a string.
         *
         * @param key the key to look the value for
         * @return an {@link Optional} object with the {@code key} if stored in the dict and is a {@link String}
         * or an empty object otherwise
         */
        public Optional<String> getString(String key) {
            // A missing key and a value of another type both give an empty Optional. get() returns
            // null only for a missing key.
            Json value = this.get(key);
            if (value == null)
                return Optional.empty();
            // There is no conversion: an INT or a number stored as text gives an empty Optional.
            if (value.getType() != Json.STRING)
                return Optional.empty();
            return Optional.of(value.getString());
        }

        /**
         * Retrieves the Boolean with {@code key} as key from the dict.
         * <p>
         * Contrary to {@link #get(Object)}, the value shall be guaranteed to be a bool.
         *
         * @param key the key to look the value for
         * @return an {@link Optional} object with the {@code key} if stored in the dict and is a Boolean
         * or an empty object otherwise
         */
        public Optional<Boolean> getBool(String key) {
            Json value = this.get(key);
            if (value == null)
                return Optional.empty();
            if (value.getType() != Json.BOOL)
                return Optional.empty();
            return Optional.of(value.getBool());
        }

        /**
         * Retrieves the long integer with {@code key} as key from the dict.
         * <p>
         * Contrary to {@link #get(Object)}, the value shall be guaranteed to be a long integer.
         *
         * @param key the key to look the value for
         * @return an {@link Optional} object with the {@code key} if stored in the dict and is a long integer
         * or an empty object otherwise
         */
        public Optional<Long> getLong(String key) {
            Json value = this.get(key);
            if (value == null)
                return Optional.empty();
            if (value.getType() != Json.INT)
                return Optional.empty();
            return Optional.of(value.getLong());
        }

        /**
         * Retrieves the integer with {@code key} as key from the dict.
         * <p>
         * Contrary to {@link #get(Object)}, the value shall be guaranteed to be a integer.
         *
         * @param key the key to look the value for
         * @return an {@link Optional} object with the {@code key} if stored in the dict and is an integer
         * or an empty object otherwise
         */
        public Optional<Integer> getInt(String key) {
            Json value = this.get(key);
            if (value == null)
                return Optional.empty();
            // Only INT values are accepted. The value is cut to 32 bits by getInt(), so 4294967297
            // becomes 1.
            if (value.getType() != Json.INT)
                return Optional.empty();
            return Optional.of(value.getInt());
        }

        /**
         * Retrieves the {@link Json.Array} with {@code key} as key from the dict.
         * <p>
         * Contrary to {@link #get(Object)}, the value shall be guaranteed to be a {@link Json.Array}.
         *
         * @param key the key to look the value for
         * @return an {@link Optional} object with the {@code key} if stored in the dict and is an {@link Json.Array}
         * or an empty object otherwise
         */
        public Optional<Array> getArray(String key) {
            Json value = this.get(key);
            if (value == null)
                return Optional.empty();
            if (value.getType() != Json.ARRAY)
                return Optional.empty();
            // ofNullable guards against asArray() returning null even after the type check passed.
            return Optional.ofNullable(value.asArray());
        }

        /**
         * Retrieves the {@link Json.Dict} with {@code key} as key from the dict.
         * <p>
         * Contrary to {@link #get(Object)}, the value shall be guaranteed to be a {@link Json.Dict}.
         *
         * @param key the key to look the value for
         * @return an {@link Optional} object with the {@code key} if stored in the dict and is an {@link Json.Dict}
         * or an empty object otherwise
         */
        public Optional<Dict> getDict(String key) {
            Json value = this.get(key);
            if (value == null)
                return Optional.empty();
            if (value.getType() != Json.DICT)
                return Optional.empty();
            return Optional.ofNullable(value.asDict());
        }

        @JNI
        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Checks if there are no values on the dict.
         *
         * @return {@code true} if empty; {@code false} otherwise.
         */
        @JNI
        @Override
        public native boolean isEmpty();

        /**
         * Retrieves the set of keys.
         */
        @Override
        @JNI
        public native Set<String> keySet();

        /**
         * Inserts a  key-value entry into the dict. If a value with {@code key} is set,
         * it will be overwritten (otherwise, it adds the {@code key}-entry to the dict).
         *
         * @param key the key to be added
         * @param value the value to be added (it needs to be {@link Json} with your desired value type)
         * @return the previous {@link Json} mapped with {@code key}.
         * @throws ReadOnlyException When trying to modify an unmodifiable dict
         */
        @Override
        @JNI
        public native Json put(String key, Json value) throws ReadOnlyException;

        /**
         * Inserts a  {@code double} key-value entry into the dict. If a value with {@code key} is set,
         * it will be overwritten (otherwise, it adds the {@code key}-entry to the dict).
         *
         * @param key the key to be added
         * @param value the value to be added
         * @return the previous {@link Json} mapped with {@code key}.
         * @throws ReadOnlyException When trying to modify an unmodifiable dict
         */
        public Json put(String key, double value) throws ReadOnlyException {
            return put(key, new Json(value));
        }

        /**
         * Inserts a {@code int} key-value entry into the dict. If a value with {@code key} is set,
         * it will be overwritten (otherwise, it adds the {@code key}-entry to the dict).
         *
         * @param key the key to be added
         * @param value the value to be added
         * @return the previous {@link Json} mapped with {@code key}.
         * @throws ReadOnlyException When trying to modify an unmodifiable dict
         */
        public Json put(String key, int value) throws ReadOnlyException {
            return put(key, new Json(value));
        }

        /**
         * Inserts a {@code long} key-value entry into the dict. If a value with {@code key} is set,
         * it will be overwritten (otherwise, it adds the {@code key}-entry to the dict).
         *
         * @param key the key to be added
         * @param value the value to be added
         * @return the previous {@link Json} mapped with {@code key}.
         * @throws ReadOnlyException When trying to modify an unmodifiable dict
         */
        public Json put(String key, long value) throws ReadOnlyException {
            return put(key, new Json(value));
        }

        /**
         * Inserts a {@code bool} key-value entry into the dict. If a value with {@code key} is set,
         * it will be overwritten (otherwise, it adds the {@code key}-entry to the dict).
         *
         * @param key the key to be added
         * @param value the value to be added
         * @return the previous {@link Json} mapped with {@code key}.
         * @throws ReadOnlyException When trying to modify an unmodifiable dict
         */
        public Json put(String key, boolean value) throws ReadOnlyException {
            return put(key, new Json(value));
        }

        /**
         * Inserts a {@code dict} key-value entry into the dict. If a value with {@code key} is set,
         * it will be overwritten (otherwise, it adds the {@code key}-entry to the dict).
         *
         * @param key the key to be added
         * @param value the value to be added
         * @return the previous {@link Json} mapped with {@code key}.
         * @throws ReadOnlyException When trying to modify an unmodifiable dict
         */
        public Json put(String key, Dict value) throws ReadOnlyException {
            return put(key, new Json(value));
        }

        /**
         * Inserts a {@code array} key-value entry into the dict. If a value with {@code key} is set,
         * it will be overwritten (otherwise, it adds the {@code key}-entry to the dict).
         *
         * @param key the key to be added
         * @param value the value to be added
         * @return the previous {@link Json} mapped with {@code key}.
         * @throws ReadOnlyException When trying to modify an unmodifiable dict
         */
        public Json put(String key, Array value) throws ReadOnlyException {
            return put(key, new Json(value));
        }

        /**
         * Inserts a  {@code string} key-value entry into the dict. If a value with {@code key} is set,
         * it will be overwritten (otherwise, it adds the {@code key}-entry to the dict).
         *
         * @param key the key to be added
         * @param value the value to be added
         * @return the previous {@link Json} mapped with {@code key}.
         * @throws ReadOnlyException When trying to modify an unmodifiable dict
         */
        public Json put(String key, String value) throws ReadOnlyException {
            return put(key, new Json(value));
        }

        /**
         * Inserts consecutively all of the entries of {@code m} into this map. Existing assignments are lost.
         *
         * @param m the entries that will be added
         * @throws ReadOnlyException When trying to modify an unmodifiable dict
         */
        @Override
        public void putAll(Map<? extends String, ? extends Json> m) throws ReadOnlyException {
            // Entries are applied in the order of m's entry set. A key already in this dict takes
            // the value from m.
            for (Map.Entry<? extends String, ? extends Json> e : m.entrySet())
                put(e.getKey(), e.getValue());
        }

        /**
         * Removes the entry with the given key.
         *
         * @param key a key that corresponds to an entry to remove
         * @return the value mapped with {@code key} that was actually removed.
         * @throws ReadOnlyException 	When trying to modify an unmodifiable dict
         */
        @JNI
        @Override
        public native Json remove(Object key) throws ReadOnlyException;

        /**
         * Retrieves the size of this Dict.
         */
        @Override
        @JNI
        public native int size();

        /**
         * Provides a string representation of this {@link Dict} formatted as JSON text and with object keys sorted.
         * @return The JSON representation of the object.
         */
        @Override
        public String toString() {
            return toString(true);
        }

        /**
         * Converts this {@link Dict} object to a JSON representation.
         *
         * @param sortObjectKeys Whether to sort sub-object keys alphabetically.
         * @return The JSON representation of the object.
         */
        @JNI
        public native String toString(boolean sortObjectKeys);

        /**
         * Provides the list of all values found.
         */
        @Override
        @JNI
        public native ArrayList<Json> values();

        /**
         * {@link Map.Entry} for {@link Dict}.
         */
        public static final class Entry extends Pointer implements Map.Entry<String, Json> {
            @JNI
            private Entry() {
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof Entry))
                    return false;
                Entry other = (Entry) o;

                // Entries are equal when they share mOwner and key; the value is not compared.
                // This matches hashCode(), which uses only the key.
                return Objects.equals(mOwner, other.mOwner)
                        && Objects.equals(getKey(), other.getKey());
            }

            @Override
            @JNI
            public native String getKey();

            @Override
            @JNI
            public native Json getValue();

            @Override
            public int hashCode() {
                // getKey() must not be null, since its hash is taken directly.
                return getKey().hashCode();
            }

            /**
             * Sets the value of this entry.
             *
             * @param value the new value
             * @throws ReadOnlyException When trying to modify an unmodifiable dict
             */
            @JNI
            @Override
            public native Json setValue(Json value) throws ReadOnlyException;

            /**
             * Sets the value of this entry.
             *
             * @param value the boolean value to be set
             * @throws ReadOnlyException When trying to modify an unmodifiable dict
             */
            public Json setValue(boolean value) throws ReadOnlyException {
                // Each typed setValue wraps the value in a new Json and forwards to the native
                // setValue(Json).
                return setValue(new Json(value));
            }

            /**
             * Sets the value of this entry.
             *
             * @param value the {@code double} value to be set
             * @throws ReadOnlyException When trying to modify an unmodifiable dict
             */
            public Json setValue(double value) throws ReadOnlyException {
                return setValue(new Json(value));
            }

            /**
             * Sets the value of this entry.
             *
             * @param value the Int value to be set
             * @throws ReadOnlyException When trying to modify an unmodifiable dict
             */
            public Json setValue(int value) throws ReadOnlyException {
                return setValue(new Json(value));
            }

            /**
             * Sets the value of this entry.
             *
             * @param value the Array value to be set
             * @throws ReadOnlyException When trying to modify an unmodifiable dict
             */
            public Json setValue(Array value) throws ReadOnlyException {
                return setValue(new Json(value));
            }

            /**
             * Sets the value of this entry.
             *
             * @param value the Dict value to be set
             * @throws ReadOnlyException When trying to modify an unmodifiable dict
             */
            public Json setValue(Dict value) throws ReadOnlyException {
                return setValue(new Json(value));
            }

            /**
             * Sets the value of this entry.
             *
             * @param value the String value to be set
             * @throws ReadOnlyException When trying to modify an unmodifiable dict
             */
            public Json setValue(String value) throws ReadOnlyException {
                return setValue(new Json(value));
            }
        }
    }
}
