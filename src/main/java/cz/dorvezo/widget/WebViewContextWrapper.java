package cz.dorvezo.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Gives a WebView a context it can be created with: on Android 5.x, WebView fails to find its
 * own resources through an AppCompat-themed context, so a plain configuration context is used
 * there.
 */
public final class WebViewContextWrapper {
    private WebViewContextWrapper() {
    }

    public static Context wrap(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
