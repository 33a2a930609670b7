package cz.dorvezo.forms.composite;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

import java.util.ArrayList;

/**
 * The key of a form widget that edits several storage keys at once (a JSON array of key names).
 * Its value is a {@link CompositeValue} with one value per key, in the same order.
 */
public class CompositeKey {
    private final ArrayList<String> mKeys;

    /**
     * @param array the key names; elements that are not strings are left out
     */
    public CompositeKey(Json.Array array) {
        mKeys = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); ++i) {
            final String key = Types.getString(array.get(i));
            if (key != null) {
                mKeys.add(key);
            }
        }
    }

    /**
     * @return the key names themselves, not a copy
     */
    public ArrayList<String> getKeys() {
        return mKeys;
    }

    @Override
    public String toString() {
        return mKeys.toString();
    }
}
