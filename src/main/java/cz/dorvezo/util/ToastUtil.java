package cz.dorvezo.util;

import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Shows toasts from any thread; the text is resolved in the current locale.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void longToast(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    /**
     * @param params format arguments of the string; none leaves the string unformatted
     */
    public static void longToast(int resId, Object... params) {
        show(getText(resId, params), Toast.LENGTH_LONG);
    }

    public static void shortToast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    /**
     * @param params format arguments of the string; none leaves the string unformatted
     */
    public static void shortToast(int resId, Object... params) {
        show(getText(resId, params), Toast.LENGTH_SHORT);
    }

    private static String getText(int resId, Object... params) {
        return params == null || params.length == 0
                ? AndroidUtil.getResources().getString(resId)
                : AndroidUtil.getResources().getString(resId, params);
    }

    /**
     * Toasts need a looper, so a call from another thread is posted to the main thread.
     */
    private static void show(String text, int duration) {
        final Runnable show = () -> Toast.makeText(AndroidUtil.getApplicationContext(), text, duration).show();
        if (AndroidUtil.isMainThread()) {
            show.run();
        } else {
            AndroidUtil.handler.post(show);
        }
    }
}
