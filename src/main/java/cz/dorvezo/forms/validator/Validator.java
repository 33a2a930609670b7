package cz.dorvezo.forms.validator;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Inflater;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.Method;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

/**
 * Base of value validators. {@link #validate(Object)} gives null for an accepted value and the
 * error message for a rejected one.
 */
public abstract class Validator extends Method {
    private static final Inflater<Validator> INFLATER = new Inflater<>(Validator.class);

    /** Message shown for a rejected value; null gives a generic one */
    protected String mMessage;
    /** Whether text comparisons respect case; true unless the JSON says otherwise */
    protected boolean mCaseSensitive = true;

    protected Validator(Json.Dict json) {
        super(json);
        if (json != null) {
            mMessage = Theme.getString(json.get(Attributes.MESSAGE));
            mCaseSensitive = Types.getBool(json.get(Attributes.CASE_SENSITIVE), true);
        }
    }

    public static Validator inflate(Context context, Json json) {
        return (Validator) Item.inflate(context, json, INFLATER);
    }

    /**
     * @return null when the value is accepted, else the error message (never empty)
     */
    public String validate(Object value) {
        if (doValidate(value)) {
            return null;
        }
        if (mMessage == null || mMessage.isEmpty()) {
            return AndroidUtil.getResources().getString(R.string.forms_validator_invalid);
        }
        return mMessage;
    }

    /**
     * @return true when the value is accepted
     */
    protected abstract boolean doValidate(Object value);

    static public class Attributes extends Item.Attributes {
        /** Error message for a rejected value */
        public static final String MESSAGE = "message";
        /** Whether text comparisons respect case (boolean, default true) */
        public static final String CASE_SENSITIVE = "caseSensitive";
    }
}
