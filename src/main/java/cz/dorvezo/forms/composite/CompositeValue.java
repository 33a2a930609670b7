package cz.dorvezo.forms.composite;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a form widget that edits several preference keys at once: one value per key, in
 * the order of the keys.
 */
public class CompositeValue {
    private final ArrayList<Object> mValues;

    /**
     * @param values the values, copied
     */
    public CompositeValue(List<Object> values) {
        mValues = new ArrayList<>(values);
    }

    /**
     * @param array the values as JSON; each element is kept as a copy of its Json
     */
    public CompositeValue(Json.Array array) {
        mValues = new ArrayList<>();
        for (int i = 0; i < array.size(); ++i) {
            final Json element = array.get(i);
            mValues.add(element == null ? null : element.clone());
        }
    }

    /**
     * @return the values themselves, not a copy
     */
    public ArrayList<Object> getValues() {
        return mValues;
    }

    /**
     * @return a JSON array of the values; a value with no JSON form is stored as its text, null
     *         as JSON null
     */
    public Json asJson() {
        final Json.Array array = new Json.Array();
        for (Object value : mValues) {
            Json json = value instanceof Json ? ((Json) value).clone() : Types.toJson(value);
            if (json == null) {
                json = value == null ? new Json() : new Json(value.toString());
            }
            array.add(json);
        }
        return new Json(array);
    }

    /**
     * Equal when the values are equal pair by pair, so a widget loading an unchanged composite
     * value does not turn dirty.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CompositeValue && mValues.equals(((CompositeValue) o).mValues);
    }

    @Override
    public int hashCode() {
        return mValues.hashCode();
    }
}
