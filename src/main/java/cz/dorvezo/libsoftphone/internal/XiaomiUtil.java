package cz.dorvezo.libsoftphone.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Optional;

/**
 * Helpers for the security centre of Xiaomi (MIUI) devices.
 */
public final class XiaomiUtil {
    private static final ComponentName AUTOSTART_MENU = new ComponentName(
            "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");

    private XiaomiUtil() {}

    /**
     * @return the intent of the autostart settings, only on a Xiaomi device where that screen
     *     exists
     */
    public static Optional<Intent> getIntentForAutostartMenu(Context context) {
        if (!OEMUtil.hasPlatformModOEM("xiaomi")) return Optional.empty();
        Intent intent = new Intent().setComponent(AUTOSTART_MENU);
        PackageManager pm = context.getPackageManager();
        if (intent.resolveActivity(pm) == null) return Optional.empty();
        return Optional.of(intent);
    }
}
