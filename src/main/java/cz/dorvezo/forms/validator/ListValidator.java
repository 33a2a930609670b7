/*
 * Accepts a value equal to any entry of the VALUES array. It wraps each entry in an EqualValidator
 * and checks them in array order, stopping at the first match.
 */
package cz.dorvezo.forms.validator;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

import java.util.ArrayList;

/**
 * Value can be variety of multiple acceptable values
 */
public class ListValidator extends Validator {

    private ArrayList<EqualValidator>mValues;

    public ListValidator(Json.Dict json) {
        super(json);

        if (json != null) {
            Json.Array values = Types.asArray(json.get(Attributes.VALUES));
            if (values != null) {
                mValues = new ArrayList<>(values.size());
                for (Json j : values) {
                    // mCaseSensitive has already been set by super(json), so every child uses this
                    // validator's case setting.
                    mValues.add(new EqualValidator(j, mCaseSensitive));
                }
            }
        }

        // An empty array passes this check but then accepts nothing, because the loop below finds
        // no match.
        if (mValues == null) {
            throw new IllegalArgumentException("List of values required");
        }
    }

    @Override
    public boolean doValidate(Object value) {
        if (mValues == null) {
            return false;
        }

        for (EqualValidator ev : mValues) {
            // Calls doValidate directly rather than validate, so the child validators' own
            // configuration plays no part.
            if (ev.doValidate(value)) {
                return true;
            }
        }

        return false;
    }


    static public class Attributes extends Validator.Attributes {
        public static final String VALUES = "values";
    }
}
