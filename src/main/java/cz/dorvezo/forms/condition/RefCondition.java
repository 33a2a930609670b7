/*
 * Mirrors the condition whose id equals its "ref" attribute. bind registers it as a listener on
 * that Condition, and each onConditionChanged passes the status through conditionChanged, where
 * this condition's own negate applies. It never evaluates or loads by itself, so its result stays
 * true until the referenced condition reports a change.
 */
package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.util.Types;

import java.util.Set;

/**
 * Represents another condition that we act as proxy for
 */
public class RefCondition extends Condition implements Condition.Listener {
    private static final Log LOG = createLog(RefCondition.class);

    protected String mRef;

    public RefCondition(final Json.Dict graph) {
        super(graph);
        if (graph != null) {
            mRef = Types.getString(graph.get(Attributes.REF));
        }
        // A missing ref is only logged; bind and collectListeners then do nothing, and the result
        // keeps its default of true.
        if (mRef == null) LOG.error("Reference required");
    }

    @Override
    public void bind(final Item item) {
        String ref = mRef;
        if (ref == null) return;

        if (! (item instanceof Condition)) return;
        Condition condition = (Condition) item;
        if (! ref.equals(condition.getId())) return;

        condition.bindListener(this);
    }

    @Override
    protected boolean evaluate() {
        // Not reached here, because load is overridden to do nothing and values only arrive
        // through onConditionChanged.
        throw new UnsupportedOperationException();
    }

    @Override
    public void collectListeners(final Set<Item.BindingListener> listeners) {
        // Joins the set of binding listeners only when a ref exists, so a ref-less instance binds
        // to nothing.
        if (mRef != null) listeners.add(this);
    }

    /**
     * Proxying the condition
     */
    @Override
    public void onConditionChanged(final boolean status) {
        conditionChanged(status);
    }

    /**
     * Do not do anything - the condition gets loaded by the parent in which it is
     * nested
     */
    @Override
    public void load(final Storage storage) {}

    public static class Attributes extends Condition.Attributes {
        public static final String REF = "ref";
    }
}
