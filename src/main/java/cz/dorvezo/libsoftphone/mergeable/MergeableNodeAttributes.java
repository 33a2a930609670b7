/*
 * Pairs a source label with an integer priority, both exposed to native code through JNI-marked
 * public fields, and provides factories for five fixed pairings from defaults at 0 up to system at
 * 100; MergeableXml's merge, mergeValue, canMergeValue and removeAll calls accept an instance of
 * it.
 */
package cz.dorvezo.libsoftphone.mergeable;

import cz.dorvezo.ali.JNI;

public class MergeableNodeAttributes {
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_PROVISIONING = 10;
    public static final int PRIORITY_EXTERNAL_PROVISIONING = 20;
    public static final int PRIORITY_GUI = 40;
    public static final int PRIORITY_SYSTEM = 100;

    /**
     * Both fields are public and mutable, but each factory call builds a new instance, so changing
     * one returned object does not affect later ones.
     */
    @JNI
    public int priority;
    @JNI
    public String source;

    public MergeableNodeAttributes(String source, int priority) {
        this.priority = priority;
        this.source = source;
    }

    public static MergeableNodeAttributes system() {
        return new MergeableNodeAttributes("system", PRIORITY_SYSTEM);
    }

    public static MergeableNodeAttributes gui() {
        return new MergeableNodeAttributes("gui", PRIORITY_GUI);
    }

    public static MergeableNodeAttributes externalProvisioning() {
        return new MergeableNodeAttributes("extProv", PRIORITY_EXTERNAL_PROVISIONING);
    }

    public static MergeableNodeAttributes provisioning() {
        return new MergeableNodeAttributes("provisioning", PRIORITY_PROVISIONING);
    }

    public static MergeableNodeAttributes defaults() {
        return new MergeableNodeAttributes("defaults", PRIORITY_DEFAULT);
    }
}
