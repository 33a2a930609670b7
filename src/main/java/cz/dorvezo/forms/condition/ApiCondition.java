/*
 * True when the device's API level lies in the inclusive range given by the "min" and "max"
 * attributes. A missing attribute or a null graph falls back to 1 and Integer.MAX_VALUE, leaving
 * that side unbounded. For example, min 21 and max 28 gives true on level 26 and false on level
 * 29.
 */
package cz.dorvezo.forms.condition;

import android.os.Build;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.util.Types;

public class ApiCondition extends Condition {
    private int mMinApi;
    private int mMaxApi;

    public ApiCondition(final Json.Dict graph) {
        super(graph);
        mMinApi = (graph != null) ? Types.getInt(graph.get(ApiCondition.Attributes.MIN_API), 1) : 1;
        mMaxApi = (graph != null) ? Types.getInt(graph.get(ApiCondition.Attributes.MAX_API), Integer.MAX_VALUE) : Integer.MAX_VALUE;
    }

    @Override
    protected boolean evaluate() {
        return (Build.VERSION.SDK_INT >= mMinApi) && (Build.VERSION.SDK_INT <= mMaxApi);
    }

    /**
     * Nothing to bind; the result depends only on the device and is taken when load calls
     * evaluate.
     */
    @Override
    public void bind(final Item item) {

    }

    public static class Attributes extends Condition.Attributes {
        public static final String MIN_API = "min";
        public static final String MAX_API = "max";
    }
}
