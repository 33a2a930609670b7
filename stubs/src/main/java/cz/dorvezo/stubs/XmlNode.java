// Engine stand-in: the element tree behind cz.dorvezo.ali.Xml (the engine's XML documents) and the
// values of MergeableXml, with parsing (the JDK's SAX parser) and printing.
package cz.dorvezo.stubs;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

/**
 * One element: name, text value (null when none), attributes in document order and child elements.
 * {@link #priority} and {@link #source} are used only by the MergeableXml stand-in.
 */
final class XmlNode {
    String name;
    String value;
    final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
    final ArrayList<XmlNode> children = new ArrayList<>();
    XmlNode parent;

    int priority;
    String source;

    XmlNode(String name, String value) {
        this.name = name;
        this.value = value;
    }

    XmlNode deepCopy() {
        XmlNode n = new XmlNode(name, value);
        n.attributes.putAll(attributes);
        n.priority = priority;
        n.source = source;
        for (XmlNode c : children)
            n.append(c.deepCopy());
        return n;
    }

    void append(XmlNode child) {
        child.parent = this;
        children.add(child);
    }

    boolean remove(XmlNode child) {
        if (!children.remove(child))
            return false;
        child.parent = null;
        return true;
    }

    boolean isAncestorOrSelf(XmlNode other) {
        for (XmlNode n = this; n != null; n = n.parent)
            if (n == other)
                return true;
        return false;
    }

    XmlNode child(String childName) {
        for (XmlNode c : children)
            if (c.name.equals(childName))
                return c;
        return null;
    }

    /** The descendant at a '/'-separated path of child names; the empty path is this node. */
    XmlNode at(String path) {
        if (path == null)
            return null;
        XmlNode n = this;
        for (String step : path.split("/")) {
            if (step.isEmpty())
                continue;
            n = n.child(step);
            if (n == null)
                return null;
        }
        return n;
    }

    /** The value for comparing: no text and empty text read the same in XML. */
    private String text() {
        return value == null ? "" : value;
    }

    boolean deepEquals(XmlNode o) {
        if (o == this)
            return true;
        if (o == null || !name.equals(o.name) || !text().equals(o.text())
                || !attributes.equals(o.attributes) || children.size() != o.children.size())
            return false;
        for (int i = 0; i < children.size(); ++i)
            if (!children.get(i).deepEquals(o.children.get(i)))
                return false;
        return true;
    }

    int deepHash() {
        int h = name.hashCode() * 31 + text().hashCode();
        h = h * 31 + attributes.hashCode();
        for (XmlNode c : children)
            h = h * 31 + c.deepHash();
        return h;
    }

    // ---------------------------------------------------------------------------------------------
    // Printing

    /**
     * XML text. With {@code document} the text has an XML declaration and one element a line,
     * indented; without it, it is one compact element.
     */
    String toXml(boolean document) {
        StringBuilder sb = new StringBuilder();
        if (document)
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        write(sb, document ? 0 : -1);
        if (document)
            sb.append('\n');
        return sb.toString();
    }

    /** Writes the element; depth -1 means compact. */
    void write(StringBuilder sb, int depth) {
        indent(sb, depth);
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"");
            escape(sb, a.getValue(), true);
            sb.append('"');
        }
        if (children.isEmpty() && value == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (value != null)
            escape(sb, value, false);
        if (!children.isEmpty()) {
            for (XmlNode c : children) {
                if (depth >= 0)
                    sb.append('\n');
                c.write(sb, depth < 0 ? -1 : depth + 1);
            }
            if (depth >= 0)
                sb.append('\n');
            indent(sb, depth);
        }
        sb.append("</").append(name).append('>');
    }

    private static void indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; ++i)
            sb.append("  ");
    }

    private static void escape(StringBuilder sb, String s, boolean attribute) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                    sb.append(attribute ? "&#10;" : "\n");
                    break;
                case '\r': sb.append("&#13;"); break;
                case '\t':
                    sb.append(attribute ? "&#9;" : "\t");
                    break;
                default:
                    // Characters that XML 1.0 does not allow are dropped.
                    if (c >= 0x20 || c == '\t' || c == '\n')
                        sb.append(c);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Parsing

    /** Parses XML text into its root element; null when the text is not well-formed XML. */
    static XmlNode parse(String text) {
        if (text == null)
            return null;
        // White space or a byte-order mark before an XML declaration is tolerated.
        int start = 0;
        while (start < text.length() && (Character.isWhitespace(text.charAt(start)) || text.charAt(start) == '\uFEFF'))
            start++;
        text = text.substring(start);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            try {
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // A parser without these features parses with its defaults.
            }
            Builder builder = new Builder();
            factory.newSAXParser().parse(new InputSource(new StringReader(text)), builder);
            return builder.root;
        } catch (Exception e) {
            return null;
        }
    }

    /** Builds the tree from SAX events; attributes keep their document order. */
    private static final class Builder extends DefaultHandler {
        XmlNode root;
        private XmlNode current;
        private final ArrayList<StringBuilder> texts = new ArrayList<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            XmlNode n = new XmlNode(qName, null);
            for (int i = 0; i < attrs.getLength(); ++i)
                n.attributes.put(attrs.getQName(i), attrs.getValue(i));
            if (current == null)
                root = n;
            else
                current.append(n);
            current = n;
            texts.add(null);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (current == null)
                return;
            int top = texts.size() - 1;
            if (texts.get(top) == null)
                texts.set(top, new StringBuilder());
            texts.get(top).append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            StringBuilder text = texts.remove(texts.size() - 1);
            if (text != null) {
                String value = text.toString();
                // Text between child elements is layout, unless there is more than white space.
                if (!current.children.isEmpty())
                    value = value.trim().isEmpty() ? null : value.trim();
                current.value = value;
            }
            current = current.parent;
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            throw e;
        }
    }
}
