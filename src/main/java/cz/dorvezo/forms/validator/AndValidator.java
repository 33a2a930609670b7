package cz.dorvezo.forms.validator;

import cz.dorvezo.ali.Json;

/**
 * Value is acceptable if all child validators accept it
 */
public class AndValidator extends ValidatorList {

    public AndValidator(Json.Dict json) {
        super(json);

        if (json != null) {
            Json validatorsJson = json.get(Attributes.VALIDATORS);
            inflateChildren(validatorsJson);
        }
    }

    @Override
    public boolean doValidate(Object value) {
        // Without a validators list there is nothing to satisfy, so every value is rejected.
        if (mChildren == null) {
            // can't say yes at all now, can we
            return false;
        }

        for (Validator v : mChildren) {
            // A child accepts by returning null from validate; the first non-null result rejects
            // the value and stops the loop.
            if (v.validate(value) != null) {
                return false;
            }
        }

        return true;
    }

    static public class Attributes extends Validator.Attributes {
        /** List of child validators */
        public static final String VALIDATORS = "validators";
    }
}
