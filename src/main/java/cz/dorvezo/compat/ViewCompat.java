package cz.dorvezo.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * View helpers that work the same on every API level.
 */
public final class ViewCompat {
    private ViewCompat() {
    }

    /**
     * Reads a text attribute. A string resource reference is resolved through the context, so the
     * app's own translations apply; a literal text is returned as it is.
     *
     * @return null when the attribute is not set
     */
    public static CharSequence getText(Context context, TypedArray typedArray, int index) {
        TypedValue value = typedArray.peekValue(index);
        if (value != null && value.type == TypedValue.TYPE_STRING && value.resourceId != 0) {
            return context.getText(value.resourceId);
        }
        return typedArray.getText(index);
    }
}
