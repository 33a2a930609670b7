package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;

import cz.dorvezo.cloudsoftphone.whitelabel.schema.WhitelabelSchema;

/**
 * Reads the values of a white-label build, see {@link WhitelabelSchema}.
 */
public final class WhitelabelUtil {

    private WhitelabelUtil() {
    }

    /**
     * Looks the value up as an app resource of that name, of the type the default has (integer,
     * bool or string).
     *
     * @return the resource value, or {@code def} when the build does not set it
     */
    public static Object getResValue(Context context, String name, Object def) {
        final Resources res = context.getResources();
        final String type = def instanceof Integer ? "integer" : def instanceof Boolean ? "bool" : "string";
        final int id = res.getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            return def;
        }
        switch (type) {
            case "integer":
                return res.getInteger(id);
            case "bool":
                return res.getBoolean(id);
            default:
                return res.getString(id);
        }
    }
}
