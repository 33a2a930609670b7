package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;

/**
 * Tells Bluetooth watches apart from headsets. Watches may offer a SCO (call audio) profile but are
 * not meant to carry a call.
 */
public interface BluetoothWatchDetector {
    boolean isBluetoothWatch(AudioDeviceInfo device);
}
