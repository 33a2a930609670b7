/*
 * Tests one form value against a Validator. The value is read from storage under "key" on load,
 * and later arrives through onValueChanged from the widget it is bound to. The validator comes
 * from "method"; without one, an EqualValidator is built from "value". If both are given, "method"
 * wins and a warning is logged. The condition holds when an input exists and the validator returns
 * null.
 */
package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.validator.EqualValidator;
import cz.dorvezo.forms.validator.Validator;
import cz.dorvezo.forms.widget.KeyedWidget;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.util.Types;

public class MatchCondition extends Condition implements Widget.OnValueChangedListener {
    private static final Log LOG = createLog(MatchCondition.class);

    protected String   mKey;
    protected String   mRef;
    protected Validator mMethod;
    protected Json mValue;

    /**
     * Null until loaded or changed, and a null input makes evaluate false.
     */
    protected Object mInput;

    public MatchCondition(final Json.Dict graph) {
        super(graph);
        if (graph == null) return;
        mMethod = Validator.inflate(this, graph.get(Attributes.METHOD));
        mKey    = Types.getString(graph.get(Attributes.KEY));
        mRef    = Types.getString(graph.get(Attributes.REF));
        if ((mValue = graph.get(Attributes.VALUE)) != null) {
            if (mMethod == null) {
                mMethod = new EqualValidator(mValue);
            } else {
                LOG.warning("Both value and method specified");
            }
        }
    }

    /**
     * Keyed widgets are matched only by key, and other widgets only by id against ref. A null key
     * or ref means widgets of that kind are never bound, even if the other attribute is set.
     */
    @Override
    public void bind(final Item item) {
        // Do we care?
        if (! (item instanceof Widget)) return;

        // Is it keyed?
        if (item instanceof KeyedWidget) {
            KeyedWidget widget = (KeyedWidget) item;

            // Does our key match?
            String key = mKey;
            if (key == null || ! key.equals(widget.getKey())) return;

            widget.bindListener(this);
        } else {
            Widget widget = (Widget) item;

            // Does our ref match?
            String ref = mRef;
            if (ref == null || ! ref.equals(widget.getId())) return;

            widget.bindListener(this);
        }
    }

    @Override
    public void load(final Storage storage) {
        // Without a key, storage is not read and mInput keeps any value set by onValueChanged.
        if (mKey != null) {
            mInput = storage.load(mKey);
        }

        // The input is loaded first so that super.load evaluates and publishes using it.
        super.load(storage);
    }

    @Override
    protected boolean evaluate() {
        // A null result from the validator counts as a match; any other result means no match.
        return mInput != null && mMethod != null && mMethod.validate(mInput) == null;
    }

    @Override
    public void onValueChanged(final Object value) {
        // Each new widget value is evaluated and published at once.
        mInput = value;
        conditionChanged(evaluate());
    }

    public static class Attributes extends Condition.Attributes {
        public static final String KEY   = "key";
        public static final String METHOD = "method";
        public static final String VALUE = "value";
        public static final String REF = "ref";
    }


}
