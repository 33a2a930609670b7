package cz.dorvezo.softphone.browser.ipc.mediator;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.browser.ipc.data.DevicePerformanceProfile;

/**
 * Heuristic classification that returns only High or Mid, never anything lower.
 */
public class DefaultDeviceInfo implements IPCCapability.DeviceInfo {
    /**
     * 1024^3 * 5 = 5,368,709,120 bytes, compared against total RAM in bytes.
     */
    private static final long RAM_THRESH_HOLD = (long) Math.pow(1024, 3) * 5; // 5gb
    private static final int WIDTH_THRESH_HOLD = 1440;
    private static final int HEIGHT_THRESH_HOLD = 1920;
    private static final String MANUFACTURER_GOOGLE = "google";
    private static final String MANUFACTURER_ONEPLUS = "oneplus";

    private final Context mContext;

    public DefaultDeviceInfo(Context context) {
        mContext = context;
    }

    @Override
    public DevicePerformanceProfile getPerformanceProfile() {
        // Lower-casing lets the lower-case constants match regardless of how the platform cases
        // the name.
        final String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.equals(MANUFACTURER_GOOGLE) && getCameraCount() >= 3) {
            // N of cameras indicates that is most likely multi cam phone
            return DevicePerformanceProfile.High;
        }
        // Screen height and RAM must both exceed their thresholds; equal values do not count.
        if (manufacturer.equals(MANUFACTURER_ONEPLUS)
                && AndroidUtil.getScreenHeight() > HEIGHT_THRESH_HOLD
                && getTotalMemory() > RAM_THRESH_HOLD) {
            // OnePlus devices with large screen and high ram are high end phones
            return DevicePerformanceProfile.High;
        }
        // Needs Android P or newer and an NFC adapter, plus either more than 5 GiB RAM or a width
        // of at least 1440.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && NfcAdapter.getDefaultAdapter(mContext) != null
                && (getTotalMemory() > RAM_THRESH_HOLD
                || AndroidUtil.getScreenWidth() >= WIDTH_THRESH_HOLD)
        ) {
            // Most devices with new OS support and NFC are guaranteed to be >=high end device
            // but we also want to check screen or memory threshold to prevent assigning
            // too many "mid" end devices to "high" range
            return DevicePerformanceProfile.High;
        }
        return DevicePerformanceProfile.Mid;
    }

    /**
     * Returns 0 when the camera service is missing or access fails, so the Google check falls
     * through.
     */
    private int getCameraCount() {
        final CameraManager cameraManager = ContextCompat.getSystemService(
                mContext, CameraManager.class);
        if (cameraManager == null) {
            return 0;
        }
        try {
            return cameraManager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns 0 without an ActivityManager, so no RAM threshold can pass.
     */
    private long getTotalMemory() {
        final ActivityManager activityManager = ContextCompat.getSystemService(
                mContext, ActivityManager.class);
        if (activityManager == null) {
            return 0;
        }
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        return info.totalMem;
    }
}
