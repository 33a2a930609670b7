package cz.dorvezo.util;

import android.Manifest;
import android.os.Build;

import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * The runtime permission sets the app asks for. A set is empty on system versions where its
 * permissions are granted at install time, so it counts as granted there.
 */
public final class Permissions {

    /** Posting notifications; a runtime permission from Android 13. */
    public static final Permission NOTIFICATION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Permission.fromStrings(Manifest.permission.POST_NOTIFICATIONS)
            : Permission.fromStrings();

    public static final Permission CAMERA = Permission.fromStrings(Manifest.permission.CAMERA);

    /** Reading the address book. */
    public static final Permission CONTACT = Permission.fromStrings(Manifest.permission.READ_CONTACTS);

    /** Precise and approximate location; the precise one comes first. */
    public static final Permission LOCATION = Permission.fromStrings(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);

    public static final Permission MICROPHONE = Permission.fromStrings(Manifest.permission.RECORD_AUDIO);

    /** Phone state and placing calls, for the call integration. */
    public static final Permission PHONE = Permission.fromStrings(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE);

    /** Shared storage; from Android 13 the permission layer reports these as granted. */
    public static final Permission STORAGE = Permission.fromStrings(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /** Connecting to Bluetooth headsets; a runtime permission from Android 12. */
    public static final Permission BLUETOOTH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Permission.fromStrings(Manifest.permission.BLUETOOTH_CONNECT)
            : Permission.fromStrings();

    private Permissions() {
    }
}
