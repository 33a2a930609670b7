package cz.dorvezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Records where the app was installed from, once per installation, for campaign tracking.
 * <p>
 * The Play Install Referrer library is not part of the build, so the source recorded is the
 * installing package (for example {@code com.android.vending}) as the package manager reports it.
 */
public final class CampaignUtil {
    private static final Log LOG = new Log(CampaignUtil.class);

    static final String PREFERENCES_NAME = "campaign";
    static final String KEY_INSTALLER = "installer";

    private CampaignUtil() {
    }

    /**
     * Reads and stores the install source unless it was stored before. Nothing happens without an
     * application context.
     */
    public static void fetchReferrerInfo() {
        if (!AndroidUtil.hasContext()) {
            return;
        }
        final Context context = AndroidUtil.getApplicationContext();
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.contains(KEY_INSTALLER)) {
            return;
        }
        final String installer = getInstaller(context);
        // An unknown source (sideloaded, or not reported) is stored as "" so it is not read again.
        preferences.edit().putString(KEY_INSTALLER, installer == null ? "" : installer).apply();
        LOG.info("Installed from %s", installer);
    }

    @SuppressWarnings("deprecation")
    private static String getInstaller(Context context) {
        final PackageManager pm = context.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(context.getPackageName());
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            LOG.warning("Cannot read the install source: %s", e);
            return null;
        }
    }
}
