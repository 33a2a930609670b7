package cz.dorvezo.libsoftphone.mergeable;

import cz.dorvezo.ali.JNI;

/**
 * Limits a merge or removal of {@link MergeableXml} to some nodes. A null filter lets every node
 * through.
 */
@JNI
@FunctionalInterface
public interface MergeableFilter {
    /**
     * @param node name of the node
     * @return whether the operation may touch the node
     */
    @JNI
    boolean accept(String node);
}
