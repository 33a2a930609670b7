/*
 * Accepts a value whose string form ends with the configured string. Null or non-convertible input
 * is rejected, and the comparison ignores case unless mCaseSensitive is set.
 */
package cz.dorvezo.forms.validator;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

/**
 * Value is acceptable if ends with specific string
 *
 */
public class EndValidator extends AbstractStringValidator {

    public EndValidator(Json.Dict json) {
        super(json);
    }

    @Override
    public boolean doValidate(Object value) {

        final String s = Types.toString(value);

        if (s == null) {
            return false;
        }

        if (mCaseSensitive) {
            return s.endsWith(mValue);
        } else {
            // Both the upper-cased and the lower-cased forms are tried in the default format
            // locale, and a match in either one accepts. For example, "Test" with value "st"
            // upper-cases to "TEST", which ends with "ST".
            return s.toUpperCase(LocaleUtil.getDefaultFormatLocale()).endsWith(mValue.toUpperCase(LocaleUtil.getDefaultFormatLocale()))
                    || s.toLowerCase(LocaleUtil.getDefaultFormatLocale()).endsWith(mValue.toLowerCase(LocaleUtil.getDefaultFormatLocale()));
        }
    }

}
