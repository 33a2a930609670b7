/*
 * Base for validators that compare input against one configured string, read from the VALUE
 * attribute and kept in mValue for subclasses to use in their checks.
 */
package cz.dorvezo.forms.validator;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

public abstract class AbstractStringValidator extends Validator {

    protected String mValue;

    public AbstractStringValidator(Json.Dict json) {
        super(json);

        if (json != null) {
            mValue = Types.getString(json.get(Attributes.VALUE));
        }

        // Also reached when json is null, so any configuration without a string value fails at
        // construction.
        if (mValue == null) {
            throw new IllegalArgumentException("Value required");
        }
    }

    static public class Attributes extends Validator.Attributes {
        /** String the validated value is compared against */
        public static final String VALUE = "value";
    }
}
