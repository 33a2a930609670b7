/*
 * Wraps a native mergeable XML object: the class extends Pointer, and every operation that reads
 * or changes content is a native method. Content arrives by merging another MergeableXml, or
 * through mergeValue with either a node name and value or an Xml fragment. canMergeValue takes the
 * same inputs so a caller can ask first, and removeAll drops nodes by name; each of these accepts
 * optional MergeableNodeAttributes and a MergeableFilter.
 */
package cz.dorvezo.libsoftphone.mergeable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;

public class MergeableXml extends Pointer {

    /**
     * The plain toString returns the pretty-printed form by passing true to the native
     * toString(boolean).
     */
    public String toString() {
        return this.toString(true);
    }

    /**
     * Each Java overload in this block only supplies null for the attributes and/or filter it
     * omits and delegates to the matching native method; what null means is decided on that native
     * side.
     */
    public void merge(MergeableXml second) {
        this.merge(second, null);
    }

    public void mergeValue(String node, String value) {
        this.mergeValue(node, value, null, null);
    }

    public void mergeValue(String node, String value, MergeableNodeAttributes attributes) {
        this.mergeValue(node, value, attributes, null);
    }

    public void mergeValue(Xml add) {
        this.mergeValue(add, null, null);
    }

    public void mergeValue(Xml add, MergeableNodeAttributes attributes) {
        this.mergeValue(add, attributes, null);
    }

    /**
     * Takes exactly the arguments of the matching mergeValue overload, so a caller can ask with
     * the same inputs before merging.
     */
    public boolean canMergeValue(String node, String value) {
        return this.canMergeValue(node, value, null, null);
    }

    public boolean canMergeValue(String node, String value, MergeableNodeAttributes attributes) {
        return this.canMergeValue(node, value, attributes, null);
    }

    public boolean canMergeValue(Xml add) {
        return this.canMergeValue(add, null, null);
    }

    public boolean canMergeValue(Xml add, MergeableNodeAttributes attributes) {
        return this.canMergeValue(add, attributes, null);
    }

    public void removeAll(String node) {
        this.removeAll(node, null, null);
    }

    public void removeAll(String node, MergeableNodeAttributes attributes) {
        this.removeAll(node, attributes, null);
    }

    @JNI
    public native String getId();

    @JNI
    public native void setId(String id);

    @JNI
    public native Xml getXml();

    @JNI
    public native void merge(MergeableXml second, MergeableFilter filter);

    @JNI
    public native void mergeValue(String node, String value, MergeableNodeAttributes attributes, MergeableFilter filter);

    @JNI
    public native void mergeValue(Xml add, MergeableNodeAttributes attributes, MergeableFilter filter);

    @JNI
    public native boolean canMergeValue(String node, String value, MergeableNodeAttributes attributes, MergeableFilter filter);

    @JNI
    public native boolean canMergeValue(Xml add, MergeableNodeAttributes attributes, MergeableFilter filter);

    @JNI
    public native void removeAll(String node, MergeableNodeAttributes attributes, MergeableFilter filter);

    @JNI
    public native String toString(boolean pretty);

    @JNI
    public native String getString(String node);
}
