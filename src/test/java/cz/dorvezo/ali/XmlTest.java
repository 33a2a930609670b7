/*
 * Robolectric unit tests for the Xml tree. They cover parent and root links, child lookup and
 * replacement, path queries with an attribute suffix, and attribute checks. They also cover
 * building children from arrays, lists, maps and Bundles through toXml, and the round trip between
 * text and parse, including escaping and failure.
 */
package cz.dorvezo.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XmlTest {

    @Test
    public void childrenKnowTheirRoot() {
        Xml root = new Xml("account");
        // createChild returns the new child, so the calls chain two levels down, and getRoot walks
        // back up to the top node.
        Xml rule = root.createChild("rewriting").createChild("rule");

        assertTrue(root.isRoot());
        assertFalse(rule.isRoot());
        assertSame(root, rule.getRoot());
        assertSame(root, root.getRoot());
    }

    @Test
    public void childValueIsNullForAMissingChild() {
        Xml root = new Xml("account");
        root.createChild("username", "alice");
        assertEquals("alice", root.getChildValue("username"));
        assertNull(root.getChildValue("password"));
    }

    @Test
    public void copyChildAttachesAClone() {
        Xml root = new Xml("root");
        Xml original = new Xml("item", "1");

        Xml copy = root.copyChild(original);
        // Changing the original after the copy shows the child is a separate clone, and the
        // original stays unattached.
        original.setValue("2");

        assertEquals("1", copy.getValue());
        assertEquals("1", root.getChildValue("item"));
        assertTrue(original.isRoot());
    }

    @Test
    public void replaceChildReportsWhetherOneExisted() {
        Xml root = new Xml("root");
        root.createChild("title", "old");

        // When a child of that name exists, replaceChild replaces it in place and returns true,
        // which leaves one child. Otherwise it returns false but still adds the child.
        assertTrue(root.replaceChild("title", "new"));
        assertEquals(1, root.getChildren().length);
        assertEquals("new", root.getChildValue("title"));

        assertFalse(root.replaceChild("domain", "example.org"));
        assertEquals("example.org", root.getChildValue("domain"));
    }

    @Test
    public void setChildValueCreatesTheChildWhenMissing() {
        Xml root = new Xml("root");
        // The second call updates the existing child instead of adding another one.
        root.setChildValue("name", "a");
        root.setChildValue("name", "b");
        assertEquals(1, root.getChildren().length);
        assertEquals("b", root.getChildValue("name"));
    }

    @Test
    public void valueAtPathReadsTheNodeOrAnAttribute() {
        Xml root = Xml.parse("<account><sip><proxy port=\"5060\">pbx</proxy></sip></account>");

        assertEquals("pbx", root.getValueAtPath("sip/proxy"));
        // The part after ? names an attribute of the node the path reaches. A missing attribute or
        // a missing node gives null.
        assertEquals("5060", root.getValueAtPath("sip/proxy?port"));
        assertNull(root.getValueAtPath("sip/proxy?host"));
        assertNull(root.getValueAtPath("sip/missing?port"));
    }

    @Test
    public void hasAttributeWithAValueNeedsAnEqualValue() {
        Xml node = new Xml("condition");
        node.setAttribute("type", "1");

        assertTrue(node.hasAttribute("type"));
        assertTrue(node.hasAttribute("type", "1"));
        assertFalse(node.hasAttribute("type", "2"));
        // A null value does not match an absent attribute.
        assertFalse(node.hasAttribute("param", null));

        node.removeAttribute("type");
        assertFalse(node.hasAttribute("type"));
    }

    @Test
    public void createChildrenWritesEachValueAsText() {
        Xml root = new Xml("root");
        Xml[] children = root.createChildren("flag", new Boolean[] {true, false});
        // A Boolean array and a list are handled alike, with each value written as text. The
        // returned array holds only that call's children.
        root.createChildren("n", new ArrayList<>(Arrays.asList(1, 2)));

        assertEquals(2, children.length);
        assertEquals("true", children[0].getValue());
        assertEquals("false", children[1].getValue());
        // Two flags plus two numbers give four children, and the last one holds "2".
        assertEquals(4, root.getChildren().length);
        assertEquals("2", root.getChildren()[3].getValue());
    }

    @Test
    public void toXmlBuildsChildrenFromMapsAndBundles() {
        Bundle bundle = new Bundle();
        // A String array in a Bundle becomes one child per entry under the Bundle's node.
        bundle.putStringArray("codec", new String[] {"opus", "pcma"});
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("codecs", bundle);
        map.put("last", new int[] {1, 2, 3});
        // A null map value still gives a child, only one with no value.
        map.put("none", null);

        Xml xml = Xml.toXml("settings", map);

        Xml[] codecs = xml.getChild("codecs").getChildren();
        assertEquals(2, codecs.length);
        assertEquals("pcma", codecs[1].getValue());
        assertEquals("3", xml.getChildValue("last"));
        assertNotNull(xml.getChild("none"));
        assertNull(xml.getChildValue("none"));
    }

    @Test
    public void toXmlOfAnEmptyArrayIsAnEmptyNode() {
        // An empty array gives a node with the given name, no value and no children.
        Xml xml = Xml.toXml("list", new String[0]);
        assertEquals("list", xml.getName());
        assertNull(xml.getValue());
        assertEquals(0, xml.getChildren().length);
    }

    @Test
    public void textRoundTripsThroughParse() {
        Xml root = new Xml("rewriting");
        Xml condition = root.createChild("rule").createChild("conditions").createChild("condition");
        condition.setAttribute("type", "1");
        // The attribute and the note hold &, <, > and quotes, so the round trip exercises escaping
        // in both attributes and text.
        condition.setAttribute("param", "00 & \"<+>\"");
        root.createChild("note", "a < b & c");

        assertEquals(root, Xml.parse(root.toString()));
        // The compact form also parses to an equal tree, and reparsing the default form gives
        // identical text.
        assertEquals(root, Xml.parse(root.toString(false)));
        assertEquals(root.toString(), Xml.parse(root.toString()).toString());
    }

    @Test
    public void parseGivesNullForBadText() {
        // Mismatched tags, empty text and a missing file all yield null without an exception
        // reaching the test.
        assertNull(Xml.parse("<a><b></a>"));
        assertNull(Xml.parse(""));
        assertNull(Xml.load("/nonexistent/file.xml"));
    }
}
