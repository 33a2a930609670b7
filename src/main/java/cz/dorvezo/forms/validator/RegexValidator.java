/*
 * Compiles the VALUE attribute once at construction and accepts input whose string form contains a
 * match anywhere.
 */
package cz.dorvezo.forms.validator;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

import java.util.regex.Pattern;

/**
 * Value is acceptable if it contains a match of a regular expression
 */
public class RegexValidator extends Validator {

    private Pattern mPattern;

    public RegexValidator(Json.Dict json) {
        super(json);

        if (json != null) {
            String regex = Types.getString(json.get(Attributes.VALUE));
            if (regex != null) {
                // An invalid expression throws PatternSyntaxException here, so bad configuration
                // fails when the validator is built, not when it is used.
                mPattern = Pattern.compile(regex);
            }
        }

        if (mPattern == null) {
            throw new IllegalArgumentException("Value required");
        }
    }

    @Override
    public boolean doValidate(Object value) {
        final String s = Types.toString(value);
        if (s == null) {
            return false;
        }

        // find() matches a substring: with pattern "\d", input "ab1" is accepted. A whole-value
        // check needs ^ and $ in the pattern.
        return mPattern.matcher(s).find();
    }

    static public class Attributes extends Validator.Attributes {
        public static final String VALUE = "value";
    }
}
