package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.Locale;

/**
 * Detects watches by the Bluetooth class of the device behind an audio device (major class
 * wearable). Reading it needs BLUETOOTH_CONNECT; without it, or without an address, the product
 * name is checked for "watch".
 */
@RequiresApi(Build.VERSION_CODES.S)
public class BluetoothWatchDetectorAPI31 implements BluetoothWatchDetector {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(BluetoothWatchDetectorAPI31.class);

    /**
     * The audio manager is not needed: the Bluetooth class comes from the Bluetooth adapter.
     */
    public BluetoothWatchDetectorAPI31(AudioManager audioManager) {
    }

    @Override
    public boolean isBluetoothWatch(AudioDeviceInfo device) {
        if (device == null) {
            return false;
        }
        final int type = device.getType();
        if (type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO && type != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                && type != AudioDeviceInfo.TYPE_BLE_HEADSET) {
            return false;
        }

        final Boolean byClass = isWearableByClass(device.getAddress());
        if (byClass != null) {
            return byClass;
        }
        final CharSequence name = device.getProductName();
        return name != null && name.toString().toLowerCase(Locale.ROOT).contains("watch");
    }

    /**
     * @return whether the device's Bluetooth class is wearable, or null when it cannot be read
     */
    private Boolean isWearableByClass(String address) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        try {
            BluetoothManager bluetoothManager = AndroidUtil.getContext().getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            if (adapter == null) {
                return null;
            }
            BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(address);
            BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
            if (bluetoothClass == null) {
                return null;
            }
            return bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.WEARABLE;
        } catch (SecurityException e) {
            LOG.info("Cannot read Bluetooth class of %s: %s", address, e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
