/*
 * Matches views according to the current value of a named preference, not according to the view.
 * The constructor reads the "key" and "value" entries from a JSON dict. It binds the key through
 * Instance.preferences and converts the expected value to a boxed Boolean, String, Double or
 * Integer. Each match call reads the preference again and compares it with equals.
 */
package cz.dorvezo.theme.matcher;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

/**
 * A {@link Matcher} to match {@link cz.dorvezo.libsoftphone.Preferences.Key preference key} and value.
 */
@SuppressWarnings("WeakerAccess")
public class PrefKeyMatcher implements Matcher{

    private static final Log LOG = Theme.createLog(PrefKeyMatcher.class);

    /**
     * Both fields stay null when the input is not a dict or the key is empty.
     */
    protected Preferences.Key<?> mPrefkey;
    protected Object             mValue;

    public static class Attributes extends Condition.Attributes {
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    public PrefKeyMatcher(@NonNull Json json) {
        Json.Dict dict = json.asDict();
        if (dict != null) {
            final Object key = Types.getString(dict.get(Attributes.KEY));
            // The cast is to String, so the result of Types.getString is used as text.
            if (TextUtils.isEmpty((String) key)) {
                LOG.error("Invalid prefkey name");
                return;
            }
            // Bound only here. If preferences are not initialized yet, mPrefkey stays null and
            // this matcher never matches.
            mPrefkey = tryLoadPrefkey((String) key);
            mValue = getValue(dict.get(Attributes.VALUE));
            if (mValue == null) {
                LOG.error("Invalid matcher value: " + dict.get(Attributes.VALUE));
            }
        }
    }

    /**
     * The type tests run in this order, and the first one that passes decides the boxed type of
     * the result. That type has to equal the preference's own type for match to succeed.
     */
    protected @Nullable Object getValue(@Nullable Json json) {
        if (json == null) {
            return null;
        } else if (json.isBool()) {
            return json.asBool();
        } else if (json.isString()) {
            return json.asString();
        } else if (json.isDouble()) {
            return json.asDouble();
        } else if (json.isInt()) {
            return json.asInt();
        } else {
            return null;
        }
    }

    /**
     * @param key name of a preference key
     * @return null {@link cz.dorvezo.libsoftphone.Preferences.Key} for invalid key or if sdk is not loaded
     */
    private @Nullable Preferences.Key<Object> tryLoadPrefkey(final @Nullable String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Preference keys can only be created after Instance.preferences exists.
        if (Instance.preferences == null) {
            LOG.debug("Cannot load prefkeys before SDK initialization.");
            return null;
        }
        // Key is an inner class, so it is created through the preferences instance.
        return Instance.preferences.new Key<>(key);
    }

    @Override
    public boolean match(@NonNull View view) {
        // equals compares boxed types exactly. For example, an Integer 1 preference does not equal
        // a Double 1.0 value.
        return mPrefkey != null
                && mPrefkey.get().equals(mValue);
    }
}
