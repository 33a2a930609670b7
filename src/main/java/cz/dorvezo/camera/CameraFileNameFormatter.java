package cz.dorvezo.camera;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Names of captured photos and videos, from the capture time in the device's time zone:
 * "IMG_20240131_235959", "VID_20240131_235959".
 */
public final class CameraFileNameFormatter {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.ROOT);

    private CameraFileNameFormatter() {
    }

    /**
     * The time as "yyyyMMdd_HHmmss".
     */
    public static String formatTemporal(Instant time) {
        return FORMAT.withZone(ZoneId.systemDefault()).format(time);
    }

    public static String getCapturedImageName(Instant time) {
        return "IMG_" + formatTemporal(time);
    }

    public static String getCapturedVideoName(Instant time) {
        return "VID_" + formatTemporal(time);
    }
}
