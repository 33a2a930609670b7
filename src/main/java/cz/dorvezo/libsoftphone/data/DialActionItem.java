package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Xml;

/**
 * A stored dial action ({@code Instance.Storage.DialAction}): the action with the number
 * rewriting rules that apply when it is used.
 */
public final class DialActionItem implements Cloneable {
    @JNI public DialAction action;

    /**
     * Rewriting rules of the action ({@code <rewriting><rule>...}), or null for none.
     */
    @JNI public Xml rewriting;

    @JNI
    public DialActionItem(DialAction action, Xml rewriting) {
        this.action = action;
        this.rewriting = rewriting;
    }

    public DialAction getAction() {
        return action;
    }

    public Xml getRewritingXml() {
        return rewriting;
    }

    /**
     * Copies the item; the rules are copied too, so editing the copy leaves the stored item alone.
     */
    @Override
    public DialActionItem clone() {
        return new DialActionItem(action, rewriting == null ? null : rewriting.clone());
    }
}
