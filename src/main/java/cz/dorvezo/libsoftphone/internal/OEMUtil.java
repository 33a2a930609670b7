package cz.dorvezo.libsoftphone.internal;

import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Device and vendor quirks: call integration support, audio routing workarounds and vendor
 * platform modifications.
 */
public final class OEMUtil {
    private static final Log LOG = new Log(OEMUtil.class);

    /** Call integration works. */
    public static final int CI_SUPPORTED = 0;
    /** Call integration does not work; it must stay off. */
    public static final int CI_UNSUPPORTED = 1;
    /** Call integration works, but is used only when the user confirmed it. */
    public static final int CI_CONFIRMATION_REQUIRED = 2;

    /**
     * System properties that only the vendors' modified platforms define (MIUI, EMUI, ColorOS,
     * Funtouch OS, Flyme), each of which restricts background work beyond stock Android.
     */
    private static final String[] MODIFIED_PLATFORM_PROPERTIES = {
            "ro.miui.ui.version.name",
            "ro.build.version.emui",
            "ro.build.version.opporom",
            "ro.vivo.os.version",
            "ro.build.flyme.version",
    };

    private OEMUtil() {
    }

    /**
     * Whether this device supports call integration (self-managed and managed ConnectionService
     * calls), judged by the platform: it needs API 26.
     *
     * @return {@link #CI_SUPPORTED}, {@link #CI_UNSUPPORTED} or {@link #CI_CONFIRMATION_REQUIRED}
     */
    public static int considerCISupport() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return CI_UNSUPPORTED;
        }
        return CI_SUPPORTED;
    }

    /**
     * Like {@link #considerCISupport()}, but also checks that the telecom service can be reached
     * right now.
     */
    public static int considerCISupportNow() {
        int support = considerCISupport();
        if (support == CI_UNSUPPORTED) {
            return support;
        }
        if (!AndroidUtil.hasContext() || AndroidUtil.getTelecomManager() == null) {
            LOG.info("Telecom service is not available, call integration unsupported now");
            return CI_UNSUPPORTED;
        }
        return support;
    }

    /**
     * Whether setting the Bluetooth communication device should be repeated shortly afterwards.
     * Stock Android (Google devices) activates SCO on the first request; vendor audio stacks may
     * need the repeat, which is harmless where it is not needed.
     */
    public static boolean probablyNeedsDelayedAudioRouteRegistration() {
        return !"google".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Whether the device comes from the given vendor (e.g. "xiaomi"), by manufacturer or brand.
     */
    public static boolean hasPlatformModOEM(String oem) {
        if (oem == null) {
            return false;
        }
        return oem.equalsIgnoreCase(Build.MANUFACTURER) || oem.equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Whether the device runs a vendor-modified platform (see {@link #MODIFIED_PLATFORM_PROPERTIES}).
     */
    public static boolean isDeviceWithModifications() {
        for (String property : MODIFIED_PLATFORM_PROPERTIES) {
            String value = getSystemProperty(property);
            if (value != null && !value.isEmpty()) {
                LOG.debug("Modified platform detected: %s=%s", property, value);
                return true;
            }
        }
        return false;
    }

    /** Reads a system property through the hidden SystemProperties class; null when unreadable. */
    private static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? null : value.toString().trim().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            LOG.debug("Cannot read system property %s: %s", key, e.getMessage());
            return null;
        }
    }
}
