/*
 * Accepts a value equal to one stored Json value, which can come from a config dict or be passed
 * in directly. Input is first unwrapped to Boolean, String, Double or Integer and then compared
 * with the matching getter of mValue; strings compare ignoring case unless mCaseSensitive is set.
 * Directly built instances share DUMMY_DICT as their configuration.
 */
package cz.dorvezo.forms.validator;

import cz.dorvezo.ali.Json;

public class EqualValidator extends Validator {

    /** Configuration used by validators created directly from a value */
    private static final Json.Dict DUMMY_DICT = new Json.Dict();
    static {
        DUMMY_DICT.put("message", "Value not equal");
    }

    private Json mValue;

    public EqualValidator(Json.Dict json) {
        super(json);

        if (json != null) {
            mValue = json.get(Attributes.VALUE);
        }

        if (mValue == null) {
            throw new IllegalArgumentException("Value required");
        }
    }

    /**
     * Stores a clone of value, so later changes to the caller's Json do not affect this validator.
     */
    public EqualValidator(Json value) {
        super(DUMMY_DICT);
        mValue = value.clone();
    }

    /**
     * Keeps value by reference, and caseSensitive replaces whatever flag the super constructor
     * set. ListValidator builds its per-entry validators with this constructor.
     */
    public EqualValidator(Json value, boolean caseSensitive) {
        super(DUMMY_DICT);
        this.mValue = value;
        this.mCaseSensitive = caseSensitive;
    }

    static public class Attributes extends Validator.Attributes {
        /** Value the validated value must be equal to */
        public static final String VALUE = "value";
    }

    @Override
    protected boolean doValidate(Object value) {
        // Unwrapping lets a Json string "abc" and a plain String "abc" take the same comparison
        // path below.
        if (value instanceof Json) {
            final Json json = (Json) value;
            if (json.isBool()) {
                value = json.asBool();
            } else if (json.isString()) {
                value = json.asString();
            } else if (json.isDouble()) {
                value = json.asDouble();
            } else if (json.isInt()) {
                value = json.asInt();
            }
        }

        if (value instanceof Boolean) {
            return (mValue.getBool() == (Boolean) value);
        } else if (value instanceof String) {
            if (mCaseSensitive) {
                return value.equals(mValue.getString());
            }
            return ((String) value).equalsIgnoreCase(mValue.getString());
        } else if (value instanceof Double) {
            return (mValue.getDouble() == (Double) value);
        } else if (value instanceof Integer) {
            return (mValue.getInt() == (Integer) value);
        } else {
            // Any other type, including null, is never equal.
            return false;
        }
    }

}
