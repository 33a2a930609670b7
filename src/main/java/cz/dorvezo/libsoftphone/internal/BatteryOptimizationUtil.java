package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Arrays;

/**
 * Intents of the system screens where the user exempts the app from battery optimisation (Doze
 * and App Standby, API 23 on), so that it keeps its connection for incoming calls.
 */
public class BatteryOptimizationUtil {

    /**
     * The screen that exempts the app: the direct request dialog when the app declares the
     * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission and the system can show that dialog, else
     * the settings list of optimised apps (where the user has to find the app). Below API 23, an
     * intent without action: there is nothing to exempt from.
     */
    public static Intent getIgnoreIntent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new Intent();
        }
        final Context context = AndroidUtil.getContext();
        if (declaresPermission(context, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            final Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.fromParts("package", context.getPackageName(), null));
            if (request.resolveActivity(context.getPackageManager()) != null) {
                return request;
            }
        }
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }

    /**
     * The settings list of optimised apps, where the user may turn the optimisation back on. Below
     * API 23, an intent without action.
     */
    public static Intent getManageIntent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new Intent();
        }
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }

    private static boolean declaresPermission(Context context, String permission) {
        try {
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
