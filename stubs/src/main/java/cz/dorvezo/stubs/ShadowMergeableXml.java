// Engine stand-in for cz.dorvezo.libsoftphone.mergeable.MergeableXml (the engine's settings tree whose
// values carry a merge priority: accounts, quick-dial items): all 11 natives. Each node of the XmlNode
// tree keeps the priority and source it was written with; a merge wins only with a priority >= that one.
// Whole children of the root are the unit of merging: a leaf value, or a subtree such as <rewriting>.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.mergeable.MergeableFilter;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(MergeableXml.class)
public class ShadowMergeableXml extends ShadowPointer {
    /** Root name of a tree that was written to before any XML was loaded. */
    static final String DEFAULT_ROOT = "xml";

    XmlNode root;

    /** Used when a merge passes no attributes; null means such merges always apply. */
    MergeableNodeAttributes defaultAttributes;

    // ---------------------------------------------------------------------------------------------
    // For the stand-ins of subclasses (AccountXml, QuickDialItem)

    /**
     * Replaces the tree with a copy of plain XML, every node written with the given attributes,
     * which also become the defaults for merges that pass none (null: defaults, priority 0).
     */
    public static void load(MergeableXml target, Xml xml, MergeableNodeAttributes attributes) {
        ShadowMergeableXml shadow = shadowOf(target);
        MergeableNodeAttributes a = attributes != null ? attributes : MergeableNodeAttributes.defaults();
        XmlNode copy = xml == null ? new XmlNode(DEFAULT_ROOT, null) : ShadowXml.nodeOf(xml).deepCopy();
        stamp(copy, a.priority, a.source);
        shadow.root = copy;
        shadow.defaultAttributes = attributes;
    }

    /** Starts an empty tree with the given root name. */
    public static void init(MergeableXml target, String rootName, MergeableNodeAttributes attributes) {
        load(target, new Xml(rootName), attributes);
    }

    /** Makes target an independent copy of source, priorities included (for clone()). */
    public static void copy(MergeableXml source, MergeableXml target) {
        ShadowMergeableXml from = shadowOf(source);
        ShadowMergeableXml to = shadowOf(target);
        to.root = from.root == null ? null : from.root.deepCopy();
        to.defaultAttributes = from.defaultAttributes;
    }

    // ---------------------------------------------------------------------------------------------

    private XmlNode root() {
        if (root == null)
            root = new XmlNode(DEFAULT_ROOT, null);
        return root;
    }

    private static void stamp(XmlNode node, int priority, String source) {
        node.priority = priority;
        node.source = source;
        for (XmlNode c : node.children)
            stamp(c, priority, source);
    }

    private MergeableNodeAttributes effective(MergeableNodeAttributes attributes) {
        return attributes != null ? attributes : defaultAttributes;
    }

    /** Whether a write with these attributes may replace the node (null attributes: always). */
    private static boolean wins(XmlNode existing, MergeableNodeAttributes attributes) {
        return existing == null || attributes == null || attributes.priority >= existing.priority;
    }

    private static boolean passes(MergeableFilter filter, String node) {
        return filter == null || filter.accept(node);
    }

    private static void replaceOrAppend(XmlNode parent, XmlNode existing, XmlNode replacement) {
        if (existing == null) {
            parent.append(replacement);
            return;
        }
        int index = parent.children.indexOf(existing);
        existing.parent = null;
        replacement.parent = parent;
        parent.children.set(index, replacement);
    }

    /**
     * Merges one child of the root. With keep (a merge of another MergeableXml) the child's own
     * priorities count and are kept; otherwise the attributes' priority counts (null: always wins)
     * and is written on the copy.
     */
    private boolean mergeChild(XmlNode add, MergeableNodeAttributes attributes, boolean keep,
            MergeableFilter filter, boolean apply) {
        if (!passes(filter, add.name))
            return false;
        XmlNode parent = root();
        XmlNode existing = parent.child(add.name);
        boolean wins = keep ? existing == null || add.priority >= existing.priority : wins(existing, attributes);
        if (!wins)
            return false;
        if (apply) {
            XmlNode copy = add.deepCopy();
            if (!keep) {
                if (attributes != null)
                    stamp(copy, attributes.priority, attributes.source);
                else
                    stamp(copy, existing == null ? 0 : existing.priority, existing == null ? null : existing.source);
            }
            replaceOrAppend(parent, existing, copy);
        }
        return true;
    }

    /** Merges a whole tree (same root name) or one subtree into the root. */
    private boolean mergeXml(XmlNode add, MergeableNodeAttributes attributes, MergeableFilter filter,
            boolean apply) {
        if (root == null || add.name.equals(root.name)) {
            XmlNode r = root();
            if (apply && r.children.isEmpty() && r.name.equals(DEFAULT_ROOT))
                r.name = add.name;
            boolean any = false;
            for (Map.Entry<String, String> a : add.attributes.entrySet()) {
                if (wins(r.attributes.containsKey(a.getKey()) ? r : null, attributes)) {
                    any = true;
                    if (apply)
                        r.attributes.put(a.getKey(), a.getValue());
                }
            }
            for (XmlNode c : new ArrayList<>(add.children))
                any |= mergeChild(c, attributes, false, filter, apply);
            return any;
        }
        return mergeChild(add, attributes, false, filter, apply);
    }

    // ---------------------------------------------------------------------------------------------
    // Natives

    @Implementation
    protected String getId() {
        return root == null ? null : root.attributes.get("id");
    }

    @Implementation
    protected void setId(String id) {
        putOrRemove(root().attributes, "id", id);
    }

    @Implementation
    protected Xml getXml() {
        return ShadowXml.wrap(root().deepCopy(), null);
    }

    @Implementation
    protected void merge(MergeableXml second, MergeableFilter filter) {
        if (second == null)
            return;
        ShadowMergeableXml other = shadowOf(second);
        if (other.root == null)
            return;
        XmlNode r = root();
        if (r.children.isEmpty() && r.name.equals(DEFAULT_ROOT))
            r.name = other.root.name;
        // Root attributes (id, type) are identity, not values: only missing ones are taken.
        for (Map.Entry<String, String> a : other.root.attributes.entrySet())
            r.attributes.putIfAbsent(a.getKey(), a.getValue());
        for (XmlNode c : new ArrayList<>(other.root.children))
            mergeChild(c, null, true, filter, true);
    }

    @Implementation
    protected void mergeValue(String node, String value, MergeableNodeAttributes attributes,
            MergeableFilter filter) {
        if (node == null || !passes(filter, node))
            return;
        MergeableNodeAttributes a = effective(attributes);
        XmlNode parent = root();
        String[] steps = node.split("/");
        XmlNode n = null;
        for (int i = 0; i < steps.length; ++i) {
            if (steps[i].isEmpty())
                continue;
            n = parent.child(steps[i]);
            boolean last = i == steps.length - 1;
            if (last && !wins(n, a))
                return;
            if (n == null) {
                n = new XmlNode(steps[i], null);
                if (a != null)
                    stamp(n, a.priority, a.source);
                parent.append(n);
            }
            parent = n;
        }
        if (n == null)
            return;
        n.value = value;
        if (a != null) {
            n.priority = a.priority;
            n.source = a.source;
        }
    }

    @Implementation
    protected void mergeValue(Xml add, MergeableNodeAttributes attributes, MergeableFilter filter) {
        if (add != null)
            mergeXml(ShadowXml.nodeOf(add), effective(attributes), filter, true);
    }

    @Implementation
    protected boolean canMergeValue(String node, String value, MergeableNodeAttributes attributes,
            MergeableFilter filter) {
        if (node == null || !passes(filter, node))
            return false;
        return wins(root == null ? null : root.at(node), effective(attributes));
    }

    @Implementation
    protected boolean canMergeValue(Xml add, MergeableNodeAttributes attributes, MergeableFilter filter) {
        return add != null && mergeXml(ShadowXml.nodeOf(add), effective(attributes), filter, false);
    }

    @Implementation
    protected void removeAll(String node, MergeableNodeAttributes attributes, MergeableFilter filter) {
        if (node == null || root == null || !passes(filter, node))
            return;
        MergeableNodeAttributes a = effective(attributes);
        int slash = node.lastIndexOf('/');
        XmlNode parent = slash < 0 ? root : root.at(node.substring(0, slash));
        String name = node.substring(slash + 1);
        if (parent == null)
            return;
        List<XmlNode> doomed = new ArrayList<>();
        for (XmlNode c : parent.children)
            if (c.name.equals(name) && wins(c, a))
                doomed.add(c);
        for (XmlNode c : doomed)
            parent.remove(c);
    }

    @Implementation
    protected String toString(boolean pretty) {
        return root().toXml(pretty);
    }

    /** The node's value, or an attribute with "node?attribute"; "" when absent. */
    @Implementation
    protected String getString(String node) {
        if (node == null || root == null)
            return "";
        String attribute = null;
        int question = node.indexOf('?');
        if (question >= 0) {
            attribute = node.substring(question + 1);
            node = node.substring(0, question);
        }
        XmlNode n = root.at(node);
        String result = n == null ? null : attribute != null ? n.attributes.get(attribute) : n.value;
        return result == null ? "" : result;
    }
}
