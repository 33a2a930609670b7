package cz.dorvezo.ali;

import android.os.Build;

import java.util.function.Supplier;

/**
 * Helpers for values that depend on the API level of the device.
 */
public final class APIUtil {
    private APIUtil() {
    }

    /**
     * @return the supplier's value on API level {@code api} or later, {@code orElse} below it. The
     *         supplier is not called below that level, so it may use newer APIs.
     */
    public static <T> T ifAPIOrElse(int api, Supplier<T> supplier, T orElse) {
        return Build.VERSION.SDK_INT >= api ? supplier.get() : orElse;
    }

    /**
     * Runs {@code action} only on API level {@code api} or later.
     */
    public static void ifAPI(int api, Runnable action) {
        if (Build.VERSION.SDK_INT >= api) {
            action.run();
        }
    }
}
