package cz.dorvezo.util;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.forms.composite.CompositeValue;
import cz.dorvezo.libsoftphone.data.DialAction;

import java.io.File;
import java.lang.reflect.Array;

/**
 * Utility for type conversions
 */
public class Types {

    private static final Log LOG = new Log(Types.class);

    @FunctionalInterface
    public interface Converter<T, R> {
        public R convert(T input);
    }

    /**
     * Reuses dst when it is long enough and otherwise allocates one of the same component type.
     * Slots past src are set to null, so a src of 2 and a dst of 4 leaves dst[2] and dst[3] null.
     * Callers must use the returned array.
     */
    public static <T, R> R[] convert(T[] src, R[] dst, Converter<T, R> converter) {
        if (dst.length < src.length)
            dst = (R[]) Array.newInstance(dst.getClass().getComponentType(), src.length);
        for (int i = 0; i < dst.length; i++) {
            dst[i] = i < src.length ? converter.convert(src[i]) : null;
        }
        return dst;
    }

    /**
     * Same contract as convert. Elements that cannot be converted become null.
     */
    public static <T, R> R[] convertTo(T[] src, R[] dst, Class<R> cls) {
        if (dst.length < src.length)
            dst = (R[]) Array.newInstance(dst.getClass().getComponentType(), src.length);
        for (int i = 0; i < dst.length; i++) {
            dst[i] = i < src.length ? convertTo(src[i], cls) : null;
        }
        return dst;
    }

    /**
     * Converts one type to another. (It can NOT only downcast)
     *
     * @param input input of a generic type
     * @param clazz what we want to convert to
     * @return <code>input</code> if <code>clazz</code> is null, null if <code>input</code> is null
     *     or the conversion is not supported
     */
    public static <T, R> T convertTo(R input, Class<T> clazz) {
        // A null class returns the input through an unchecked cast, with no conversion.
        if (clazz == null)
            return (T) input;
        if (input == null)
            return null;
        // Matches exact classes only, so subclasses and primitive classes such as int.class fall
        // through to the warning and return null.
        if (clazz == String.class)
            return (T) toString(input);
        else if (clazz == Boolean.class)
            return (T) toBool(input);
        else if (clazz == Byte.class)
            return (T) toByte(input);
        else if (clazz == Integer.class)
            return (T) toInt(input);
        else if (clazz == Long.class)
            return (T) toLong(input);
        else if (clazz == Float.class)
            return (T) toFloat(input);
        else if (clazz == Double.class)
            return (T) toDouble(input);
        else if (clazz == Json.class)
            return (T) toJson(input);
        else if (clazz == File.class)
            return (T) toFile(input);
        else if (clazz == DialAction.class)
            return (T) toDialAction(input);
        else if (clazz == CompositeValue.class)
            return (T) toCompositeValue(input);

        LOG.warning("Failed to convert %s to %s", input.getClass().getSimpleName(), clazz.getSimpleName());
        return null;
    }

    /**
     * Attempts to convert an object to Boolean. Numbers are true when non-zero,
     * strings "1"/"true" and "0"/"false" are recognized regardless of case.
     *
     * @return <code>Boolean.TRUE</code>, <code>Boolean.FALSE</code>
     *     or null if the conversion failed.
     */
    @Nullable
    public static Boolean toBool(Object obj) {
        if (obj instanceof Boolean)
            return (Boolean) obj;

        if (obj instanceof Number)
            return ((Number) obj).doubleValue() != 0;

        if (obj instanceof String) {
            String s = (String) obj;
            // Only exact matches, ignoring case, are recognized. Strings such as " true" or "yes"
            // give null.
            if ("1".equalsIgnoreCase(s) || String.valueOf(true).equalsIgnoreCase(s))
                return true;
            else if ("0".equalsIgnoreCase(s) || String.valueOf(false).equalsIgnoreCase(s))
                return false;
        } else if (obj instanceof Json) {
           // Can still be null when the Json holds no boolean.
           return getBool((Json) obj);
        }

        return null;
    }

    /**
     * Converts an object to boolean on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    public static boolean toBool(Object obj, boolean def) {
        return CollectionUtil.coalesce(toBool(obj), def);
    }

    /**
     * Converts an object to byte on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    @Nullable
    public static Byte toByte(Object obj) {
        try {
            if (obj instanceof Number)
                return ((Number) obj).byteValue();

            if (obj instanceof String)
                return Byte.valueOf((String) obj);

            if (obj instanceof Json) {
                // Goes through int, so Json values outside the byte range wrap like numbers do.
                Integer value = getInt((Json) obj);
                if (value != null)
                    return value.byteValue();
            }
        } catch (NumberFormatException ignored) {}

        return null;
    }

    /**
     * Converts an object to byte on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    public static byte toByte(Object obj, byte def) {
        return CollectionUtil.coalesce(toByte(obj), def);
    }

    /**
     * Converts an object to double on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    @Nullable
    public static Double toDouble(Object obj) {
        try {
            if (obj instanceof Number)
                return ((Number) obj).doubleValue();

            if (obj instanceof String)
                return Double.valueOf((String) obj);

            if (obj instanceof Json) {
                return getDouble((Json) obj);
            }
        } catch (NumberFormatException ignored) {}

        return null;
    }

    /**
     * Converts an object to double on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    public static double toDouble(Object obj, double def) {
        return CollectionUtil.coalesce(toDouble(obj), def);
    }

    /**
     * Converts an object to float on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    @Nullable
    public static Float toFloat(Object obj) {
        try {
            if (obj instanceof Number)
                return ((Number) obj).floatValue();

            if (obj instanceof String)
                return Float.valueOf((String) obj);

            if (obj instanceof Json) {
                return getFloat((Json) obj);
            }
        } catch (NumberFormatException ignored) {}

        return null;
    }

    /**
     * Converts an object to float on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    public static float toFloat(Object obj, float def) {
        return CollectionUtil.coalesce(toFloat(obj), def);
    }

    /**
     * Converts an object to int on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    @Nullable
    public static Integer toInt(Object obj) {
        try {
            if (obj instanceof Number)
                return ((Number) obj).intValue();

            if (obj instanceof String)
                return Integer.valueOf((String) obj);

            if (obj instanceof Json) {
                return getInt((Json) obj);
            }
        } catch (NumberFormatException ignored) {}

        return null;
    }

    /**
     * Converts an object to int on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    public static int toInt(Object obj, int def) {
        return CollectionUtil.coalesce(toInt(obj), def);
    }

    /**
     * Converts an object to Json on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    public static Json toJson(Object obj) {
        // Null or unsupported types give null.
        if (obj instanceof Json)
            return (Json) obj;

        if (obj instanceof Boolean)
            return new Json(((Boolean) obj).booleanValue());

        if (obj instanceof Double || obj instanceof Float)
            return new Json(((Number) obj).doubleValue());

        // Every non-floating Number, Long included, is narrowed to int, so large longs wrap.
        if (obj instanceof Number)
            return new Json(((Number) obj).intValue());

        if (obj instanceof String)
            return new Json((String) obj);

        return null;
    }

    /**
     * Converts an object to long on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    @Nullable
    public static Long toLong(Object obj) {
        try {
            if (obj instanceof Number)
                return ((Number) obj).longValue();

            if (obj instanceof String)
                return Long.valueOf((String) obj);

            if (obj instanceof Json) {
                // The Json value is read through getInt, so the result is limited to what that
                // returns.
                Integer value = getInt((Json) obj);
                if (value != null)
                    return value.longValue();
            }
        } catch (NumberFormatException ignored) {}

        return null;
    }

    /**
     * Converts an object to long on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    public static long toLong(Object obj, long def) {
        return CollectionUtil.coalesce(toLong(obj), def);
    }

    /**
     * Converts an object to string on a best-effort basis.
     *
     * @see #toBool(Object)
     */
    @Nullable
    public static String toString(Object obj) {
        if (obj == null)
            return null;

        if (obj instanceof String) {
            return (String) obj;
        } else if (obj instanceof Boolean) {
            // Gives "1" or "0", which toBool reads back to the same value.
            return ((Boolean) obj) ? "1" : "0";
        } else if (obj instanceof Json) {
            final Json json = (Json) obj;
            // Can be null for a Json without a string value, and then toString(obj, def) falls
            // back to def.
            return getString(json);
        } else {
            // Uses the object's own text form, for example "1.0" for a Double.
            return obj.toString();
        }
    }

    public static File toFile(Object obj) {
        if(obj == null)
            return null;

        if(obj instanceof File) {
            return (File) obj;
        } else if(obj instanceof String) {
            return new File((String) obj);
        } else {
            return null;
        }
    }

    public static DialAction toDialAction(@Nullable Object object) {
        if (object == null)
            return null;

        if (object instanceof DialAction) {
            return (DialAction) object;
        } else if (object instanceof Json) {
            Json json = (Json) object;
            // Non-string Json gives null.
            if (json.isString())
                return DialAction.from(json.asString());
        } else if (object instanceof String) {
            String action = (String) object;
            return DialAction.from(action);
        }

        return null;
    }

    public static CompositeValue toCompositeValue(@Nullable Object object) {
        if (object == null)
            return null;

        if (object instanceof CompositeValue) {
            return (CompositeValue) object;
        } else if (object instanceof Json) {
            Json json = (Json) object;
            // Only Json arrays convert. Other Json gives null.
            if (json.isArray()) {
                Json.Array array = json.asArray();
                return new CompositeValue(array);
            }
        }

        return null;
    }

    public static String toString(Object obj, String def) {
        return CollectionUtil.coalesce(toString(obj), def);
    }

    public static Json clone(Json json) {
        return json == null ? null : json.clone();
    }

    public static Json.Array asArray(Json value) {
        return value == null ? null : value.asArray();
    }
    public static Boolean asBool(Json value) {
        return value == null ? null : value.asBool();
    }
    public static boolean asBool(Json value, boolean defaultValue) {
        return CollectionUtil.coalesce(asBool(value), defaultValue);
    }

    public static Json.Dict asDict(Json value) {
        return value == null ? null : value.asDict();
    }
    public static Double asDouble(Json value) {
        return value == null ? null : value.asDouble();
    }
    public static double asDouble(Json value, double defaultValue) {
        return CollectionUtil.coalesce(asDouble(value), defaultValue);
    }
    public static Float asFloat(Json value) {
        // The double is narrowed to float.
        Double d = asDouble(value);
        return d == null ? null : d.floatValue();
    }
    public static float asFloat(Json value, float defaultValue) {
        return CollectionUtil.coalesce(asFloat(value), defaultValue);
    }

    public static Integer asInt(Json value) {
        return value == null ? null : value.asInt();
    }
    public static int asInt(Json value, int defaultValue) {
        return CollectionUtil.coalesce(asInt(value), defaultValue);
    }

    public static String asString(Json value) {
        return value == null ? null : value.asString();
    }
    public static String asString(Json value, String defaultValue) {
        return CollectionUtil.coalesce(asString(value), defaultValue);
    }

    /**
     * Gets Boolean
     */
    public static Boolean getBool(Json value) {
        // The get* helpers below only add null handling to the matching Json getters. A null Json
        // gives null.
        return value == null ? null : value.getBool();
    }
    public static boolean getBool(Json json, boolean defaultValue) {
        return CollectionUtil.coalesce(getBool(json), defaultValue);
    }

    /**
     * Gets Double
     */
    public static Double getDouble(Json value) {
        return value == null ? null : value.getDouble();
    }
    public static double getDouble(Json value, double defaultValue) {
        return CollectionUtil.coalesce(getDouble(value), defaultValue);
    }
    public static Float getFloat(Json value) {
        Double d = getDouble(value);
        return d == null ? null : d.floatValue();
    }
    public static float getFloat(Json value, float defaultValue) {
        return CollectionUtil.coalesce(getFloat(value), defaultValue);
    }

    /**
     * Gets Integer
     */
    public static Integer getInt(Json value) {
        return value == null ? null : value.getInt();
    }
    public static int getInt(Json json, int defaultValue) {
        return CollectionUtil.coalesce(getInt(json), defaultValue);
    }

    /**
     * Gets String
     */
    public static String getString(Json value) {
        return value == null ? null : value.getString();
    }
    public static String getString(Json json, String defaultValue) {
        return CollectionUtil.coalesce(getString(json), defaultValue);
    }

    /**
     * Gets type. It is simply a static method form {@link Json#getType()}
     * that has a type of argument which is nullable.
     * @param json to get type of (can be null)
     * @return type of <code>json</code> or 0 for null
     */
    public static int getType(Json json) {
        // 0 stands for a null Json.
        return json == null ? 0 : json.getType();
    }

    /**
     * Gets class of any object
     *
     * @param any instance
     * @return class of <code>any</code> or null if <code>any</code> is null
     */
    public static Class<?> getClass(Object any) {
        return any == null ? null : any.getClass();
    }
}
