// Engine stand-in for cz.dorvezo.ali.Xml (an XML element held by the engine): all its natives, over the
// XmlNode tree. Children are handed out as live views whose mOwner is the parent.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(Xml.class)
public class ShadowXml extends ShadowPointer {
    XmlNode node = new XmlNode("", null);

    /** An Xml that shows the node; owner becomes its mOwner (null for a root). */
    static Xml wrap(XmlNode node, Object owner) {
        Xml xml = ReflectionHelpers.callConstructor(Xml.class);
        ShadowXml shadow = shadowOf(xml);
        shadow.node = node;
        setOwner(xml, owner);
        return xml;
    }

    static XmlNode nodeOf(Xml xml) {
        return ((ShadowXml) shadowOf(xml)).node;
    }

    private static Xml parsed(String text) {
        XmlNode n = XmlNode.parse(text);
        return n == null ? null : wrap(n, null);
    }

    private Xml view(XmlNode child) {
        return child == null ? null : wrap(child, realPointer);
    }

    @Implementation
    protected void construct(String name, String value) {
        node = new XmlNode(name == null ? "" : name, value);
    }

    @Implementation
    protected boolean save(String fileName) {
        if (fileName == null)
            return false;
        try {
            Files.write(new File(fileName).toPath(), node.toXml(true).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static Xml load(String path) {
        return path == null ? null : parsed(ShadowJson.read(new File(path)));
    }

    @Implementation
    protected static Xml parse(String text) {
        return parsed(text);
    }

    @Implementation
    protected static Xml parse(InputStream inputStream) {
        return parsed(ShadowJson.read(inputStream));
    }

    @Implementation
    protected void dump(OutputStream out) {
        ShadowJson.write(out, node.toXml(true));
    }

    @Implementation
    protected String getName() {
        return node.name;
    }

    @Implementation
    protected String getValue() {
        return node.value;
    }

    @Implementation
    protected String getAttribute(String key) {
        return node.attributes.get(key);
    }

    @Implementation
    protected void setAttribute(String key, String value) {
        if (key == null)
            throw new NullPointerException("key");
        putOrRemove(node.attributes, key, value);
    }

    @Implementation
    protected Map<String, String> getAttributes() {
        return new LinkedHashMap<>(node.attributes);
    }

    @Implementation
    protected Xml getChild(String abstractNodeName) {
        return abstractNodeName == null ? null : view(node.child(abstractNodeName));
    }

    @Implementation
    protected Xml getChildWithAttribute(String tagName, String attributeName, String attributeValue) {
        for (XmlNode c : node.children) {
            if (c.name.equals(tagName) && attributeValue != null
                    && attributeValue.equals(c.attributes.get(attributeName)))
                return view(c);
        }
        return null;
    }

    @Implementation
    protected Xml getChildAtPath(String s) {
        return view(node.at(s));
    }

    @Implementation
    protected Xml[] getChildren() {
        Xml[] result = new Xml[node.children.size()];
        for (int i = 0; i < result.length; ++i)
            result[i] = view(node.children.get(i));
        return result;
    }

    /**
     * Appends the child. A free-standing child is attached itself and returned; one that is already
     * part of a tree (or an ancestor of this node) is copied, and the copy's view is returned.
     */
    @Implementation
    protected Xml setChild(Xml child) {
        if (child == null)
            throw new NullPointerException("child");
        XmlNode c = nodeOf(child);
        if (c.parent == null && !node.isAncestorOrSelf(c)) {
            node.append(c);
            setOwner(child, realPointer);
            return child;
        }
        XmlNode copy = c.deepCopy();
        node.append(copy);
        return view(copy);
    }

    @Implementation
    protected boolean removeChild(String abstractNodeName) {
        if (abstractNodeName == null)
            return false;
        XmlNode parent = node;
        String name = abstractNodeName;
        int slash = abstractNodeName.lastIndexOf('/');
        if (slash >= 0) {
            parent = node.at(abstractNodeName.substring(0, slash));
            name = abstractNodeName.substring(slash + 1);
        }
        XmlNode c = parent == null ? null : parent.child(name);
        return c != null && parent.remove(c);
    }

    @Implementation
    protected void setValue(String value) {
        node.value = value;
    }

    @Implementation
    @Override
    protected Xml clone() {
        return wrap(node.deepCopy(), null);
    }

    @Implementation
    protected String toString(boolean documentFormat) {
        return node.toXml(documentFormat);
    }

    @Implementation
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Xml && node.deepEquals(nodeOf((Xml) obj));
    }

    @Implementation
    @Override
    public int hashCode() {
        return node.deepHash();
    }
}
