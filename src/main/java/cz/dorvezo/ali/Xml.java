/*
 * Wraps an XML node whose storage and most operations live in native code, with Java helpers built
 * on those native calls. Every node is created through the native construct call, and tree
 * building always goes through setChild, which attaches a node and returns the attached one. toXml
 * recursively turns Bundles, Maps, arrays and plain objects into node trees. Parent links are read
 * through mOwner, which getRoot and isRoot both inspect. Path lookups take a '?' suffix to read an
 * attribute instead of a value.
 */
package cz.dorvezo.ali;

import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Map;

/**
 * XML library to manage in-memory XML.
 * <p>
 * The class optimises for idiomatic use in the Java language. That comprises
 * using {@code null} values to determine availability of data instead of
 * an arbitrary or out-of-band values and the usual and convenient exceptions.
 */
public final class Xml extends Pointer implements Cloneable
{
    /**
     * Registered in the shared Log list when the class loads, under the simple name "Xml". Used
     * only for the conversion warnings in toXml.
     */
    private static final Log LOG = new Log(Xml.class);

    public Xml(String name, String value)
    {
        // The native call fills this wrapper; the one-argument constructor passes a null value
        // here.
        construct(name, value);
    }

    public Xml(String name)
    {
        this(name, (String) null);
    }

    /**
     * A clone is attached rather than the given node, so the caller's node keeps its current
     * owner. The result is whatever setChild returns.
     */
    public Xml copyChild(Xml child) throws ReadOnlyException
    {
        return setChild(child.clone());
    }

    @JNI
    private native void construct(String name, String value);

    @JNI
    private Xml()
    {

    }

    @SuppressWarnings("ConstantConditions")
    public static Xml toXml(String name, Object valueToConvert)
    {
        if (valueToConvert == null)
        {
            // A null input does not throw. It yields an empty node under the requested name, after
            // a warning.
            LOG.warning(new Location().up(), "Converting null to XML");
            return new Xml(name);
        }
        if (valueToConvert instanceof Bundle)
        {
            Xml result = new Xml(name);
            Bundle bundle = (Bundle) valueToConvert;
            for (String key : bundle.keySet())
            {
                Object object = bundle.get(key);
                // An array under one key expands into several siblings. For example, key "ids"
                // holding int[]{1,2} gives two children named "ids" with values "1" and "2",
                // because Array.get boxes each element and the last branch calls toString on it.
                if (object != null && object.getClass().isArray())
                {
                    // Each array element becomes a separate child with the same key.
                    int arrayLength = Array.getLength(object);
                    for (int i = 0; i < arrayLength; i++)
                    {
                        result.setChild(toXml(key, Array.get(object, i)));
                    }
                }
                else
                {
                    result.setChild(toXml(key, object));
                }
            }
            return result;
        }
        if (valueToConvert instanceof Map)
        {
            Xml result = new Xml(name);
            Map<?, ?> map = (Map<?, ?>) valueToConvert;
            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                // Keys become node names through toString, so every key must be non-null.
                result.setChild(toXml(entry.getKey().toString(), entry.getValue()));
            }
            return result;
        }
        if (valueToConvert.getClass().isArray())
        {
            int arrayLength = Array.getLength(valueToConvert);
            // An array outside a Bundle collapses. For example, {"a","b"} gives a single node
            // whose value is "b"; an empty array gives a node without a value.
            if (arrayLength == 0)
            {
                LOG.warning(new Location().up(), "Converting an empty array to XML");
                return new Xml(name);
            }

            LOG.warning(new Location().up(), "Converting an array to XML");

            // Only the last element of the array is kept.
            return toXml(name, Array.get(valueToConvert, arrayLength - 1));
        }

        // Any other object becomes a leaf holding its toString text; an Integer 5 becomes "5".
        return new Xml(name, valueToConvert.toString());
    }

    public Xml createChild(String name) throws ReadOnlyException
    {
        return setChild(new Xml(name));
    }

    public Xml createChild(String name, String value) throws ReadOnlyException
    {
        return setChild(new Xml(name, value));
    }

    public Xml createChild(String name, Boolean value) throws ReadOnlyException
    {
        // Booleans are stored as "1" or "0". A null Boolean throws NullPointerException when it is
        // unboxed.
        return createChild(name, value ? "1" : "0");
    }

    public <T> Xml createChild(String name, T value) throws ReadOnlyException
    {
        // String and Boolean arguments select the more specific overloads. Anything else,
        // including a null value, reaches toString here.
        return createChild(name, value.toString());
    }

    public <T> Xml[] createChildren(String name, T[] values) throws ReadOnlyException
    {
        Xml[] children = new Xml[values.length];
        // Each value becomes a sibling with the same name, and the returned array lines up with
        // the input index by index.
        for (int i = 0, valuesLength = values.length; i < valuesLength; i++)
        {
            T value = values[i];
            children[i] = this.createChild(name, value);
        }
        return children;
    }

    public <T> Xml[] createChildren(String name, AbstractCollection<T> items) throws ReadOnlyException
    {
        // toArray yields Object[], so the generic array overload runs with T as Object.
        return createChildren(name, items.toArray());
    }

    /**
     * Returns the value of a child node.
     *
     * @param name The name of the child.
     * @return     {@code null} if the child is not present, its value otherwise.
     */
    public String getChildValue(String name)
    {
        Xml child = getChild(name);
        if (child == null)
            return null;
        return child.getValue();
    }

    /**
     * Returns the root document of the current node.
     *
     * @return The root document of the current node, handy to get
     *         document handles.
     */
    public Xml getRoot()
    {
        Xml result = this;
        // The loop climbs owners for as long as they are Xml nodes. A detached node is therefore
        // its own root, which matches isRoot.
        while (result.mOwner instanceof Xml)
        {
            result = (Xml) result.mOwner;
        }
        return result;
    }

    public String getValueAtPath(String path)
    {
        // The path splits at the first '?'. For "item?id", the code finds child "item" and returns
        // its "id" attribute; for plain "item", it returns that child's value. If the child is
        // missing, the result is null.
        int questionMarkIndex = path.indexOf('?');
        String pathBeforeQuestionMark;
        if (questionMarkIndex >= 0)
        {
            pathBeforeQuestionMark = path.substring(0, questionMarkIndex);
        }
        else
        {
            pathBeforeQuestionMark = path;
        }

        Xml child = getChildAtPath(pathBeforeQuestionMark);
        if (child == null)
        {
            return null;
        }
        if (questionMarkIndex < 0)
        {
            return child.getValue();
        }
        return child.getAttribute(path.substring(questionMarkIndex + 1));
    }

    public boolean hasAttribute(String key)
    {
        return null != getAttribute(key);
    }

    public boolean hasAttribute(String key, String value)
    {
        String getValue = getAttribute(key);
        // A missing attribute never matches, even when the expected value is null.
        return getValue != null && getValue.equals(value);
    }

    public boolean isRoot()
    {
        return !(mOwner instanceof Xml);
    }

    @JNI
    @SuppressWarnings({"ConstantConditions", "UnusedReturnValue"})
    public native boolean save(String fileName);

    @JNI
    @SuppressWarnings("unused")
    public static native Xml load(String path);

    public static Xml load(File file)
    {
        return Xml.load(file.getAbsolutePath());
    }

    public boolean save(File file)
    {
        return save(file.getAbsolutePath());
    }

    @JNI
    @SuppressWarnings("unused")
    public static native Xml parse(String text);

    @JNI
    @SuppressWarnings("unused")
    public static native Xml parse(InputStream inputStream);

    @JNI
    public native void dump(OutputStream out);

    @JNI
    public native String getName();

    @JNI
    public native String getValue();

    @JNI
    public native String getAttribute(String key);

    public void removeAttribute(String key) throws ReadOnlyException
    {
        // Removal is a setAttribute call with a null value.
        setAttribute(key, null);
    }

    @JNI
    public native void setAttribute(String key, String value) throws ReadOnlyException;

    @JNI
    public native Map<String, String> getAttributes();

    @JNI
    public native Xml getChild(String abstractNodeName);

    @JNI
    public native Xml getChildWithAttribute(String tagName, String attributeName, String attributeValue);

    @JNI
    public native Xml getChildAtPath(String s);

    @JNI
    public native Xml[] getChildren();

    @JNI
    public native Xml setChild(Xml child) throws ReadOnlyException;

    @JNI
    public native boolean removeChild(String abstractNodeName) throws ReadOnlyException;

    public boolean replaceChild(String name, String value)
    {
        return replaceChild(new Xml(name, value));
    }

    public boolean replaceChild(final Xml newChild)
    {
        String tagName = newChild.getName();
        // The old child is removed before the new one is attached. The result tells whether a
        // child of that name existed, and the new child is attached either way.
        final boolean exists = removeChild(tagName);
        setChild(newChild);
        return exists;
    }

    @JNI
    public native void setValue(String value) throws ReadOnlyException;

    @JNI
    @Override
    public native Xml clone();

    public void setChildValue(String name, String value)
    {
        Xml item = this.getChild(name);
        // An existing child is reused; otherwise an empty child is created and then given the
        // value.
        if (item == null)
            item = this.createChild(name);
        item.setValue(value);
    }

    @JNI
    public native String toString(boolean documentFormat);

    @Override
    public String toString()
    {
        // Defaults to document format.
        return toString(true);
    }

    @JNI
    @Override
    public native boolean equals(Object obj);
}
