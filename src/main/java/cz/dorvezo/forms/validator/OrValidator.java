package cz.dorvezo.forms.validator;

import cz.dorvezo.ali.Json;

/**
 * Value is acceptable if any child validator accepts it
 */
public class OrValidator extends ValidatorList {

    public OrValidator(Json.Dict json) {
        super(json);

        if (json != null) {
            Json validatorsJson = json.get(Attributes.VALIDATORS);
            inflateChildren(validatorsJson);
        }
    }

    @Override
    public boolean doValidate(Object value) {
        // With no child list there is no alternative that could accept, so the value is rejected.
        if (mChildren == null) {
            // can't say yes at all now, can we
            return false;
        }

        for (Validator v : mChildren) {
            // The first child that returns null accepts the whole value; the remaining children
            // are not checked.
            if (v.validate(value) == null) {
                return true;
            }
        }

        return false;
    }

    static public class Attributes extends Validator.Attributes {
        public static final String VALIDATORS = "validators";
    }


}
