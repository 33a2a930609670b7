/*
 * Logs an error message from a string resource in the root locale, and shows the same resource to
 * the user as a short toast in the current locale.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Configuration;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;

import java.util.Locale;

public class LogUtil {
    /**
     * Created when the class first loads, so the application context must already be available at
     * the first logging call.
     */
    private static final Api API = new Api();

    public static void error(Log log, int messageId, Object... params) {
        error(new Location().up(), log, messageId, params);
    }

    public static void error(Location location, Log log, int messageId, Object... params) {
        // always need to log it in root language
        String message = API.getRootString(messageId);
        log.error(location.up(), message, params);
        // this will display message according to current locale
        ToastUtil.shortToast(messageId, params);
    }

    /**
     * Resolves string resources in the root locale.
     */
    private static class Api {
        protected Context mContext = AndroidUtil.getApplicationContext();

        public Api() {
            // The configuration is copied before setLocale so the application's own resources keep
            // their locale.
            Configuration configuration = new Configuration(mContext.getResources().getConfiguration());
            configuration.setLocale(Locale.ROOT);
            mContext = mContext.createConfigurationContext(configuration);
        }

        public String getRootString(int messageId) {
            return mContext.getString(messageId);
        }
    }
}
