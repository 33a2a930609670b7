package cz.dorvezo.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Converts density-independent sizes to pixels.
 */
public final class Units {

    private Units() {
    }

    /**
     * Uses the app's display metrics, or the system's before the app context is bound (static
     * initialisers may run that early).
     *
     * @return the size in whole pixels, rounded to the nearest
     */
    public static int dp(float dp) {
        final DisplayMetrics metrics = AndroidUtil.hasContext()
                ? AndroidUtil.getApplicationContext().getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return dp(metrics, dp);
    }

    public static int dp(DisplayMetrics metrics, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }
}
