package cz.dorvezo.commons.prefs;

import android.content.Context;

import java.util.function.Supplier;

/**
 * Factory of {@link SharedPreferencesContainer}s.
 */
public final class SharedPreferencesUtil {

    private SharedPreferencesUtil() {
    }

    /**
     * @param context supplies the context to open the file with; may throw or give null while
     *                there is none yet
     * @param name    the file name
     */
    public static SharedPreferencesContainer lazyContainer(Supplier<Context> context, String name) {
        return new SharedPreferencesContainer(context, name);
    }
}
