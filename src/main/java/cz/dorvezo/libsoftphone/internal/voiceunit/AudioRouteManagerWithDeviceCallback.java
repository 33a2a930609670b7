/*
 * Adds audio device watching to the routing base. A single AudioDeviceCallback logs each added or
 * removed device by type and product name, then tells the listener once through
 * notifyAudioDevicesChanged. registerListeners and unregisterListeners flip mListenersRegistered,
 * so a repeated call is a no-op that returns false. Subclasses still supply log() and the routing
 * itself.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Audio routing that also watches audio devices being connected and disconnected (headsets,
 * Bluetooth), available from API 23.
 */
@RequiresApi(Build.VERSION_CODES.M)
public abstract class AudioRouteManagerWithDeviceCallback extends AudioRouteManagerApiBase {

    /**
     * Kept in a field so unregisterListeners removes the very object that was registered.
     */
    private final AudioDeviceCallback mDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            for (AudioDeviceInfo device : addedDevices) {
                log().info("Audio device added: type %s, name %s",
                        AudioUtil.formatDeviceInfoType(device.getType()),
                        AudioUtil.formatAudioDeviceProductName(device));
            }
            // Called once per batch, after every device is logged, however many devices arrived.
            notifyAudioDevicesChanged();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            for (AudioDeviceInfo device : removedDevices) {
                log().info("Audio device removed: type %s, name %s",
                        AudioUtil.formatDeviceInfoType(device.getType()),
                        AudioUtil.formatAudioDeviceProductName(device));
            }
            // As on add: one notification per removal batch.
            notifyAudioDevicesChanged();
        }
    };

    /**
     * Guards against registering the callback twice or unregistering it when it is not registered.
     */
    private boolean mListenersRegistered = false;

    protected AudioRouteManagerWithDeviceCallback(AudioManager audioManager, ApiListener listener) {
        super(audioManager, listener);
    }

    @Override
    public boolean registerListeners() {
        if (mListenersRegistered) {
            return false;
        }
        log().info("Registering audio device callback");
        // The callback runs on the main thread. Registering reports the devices present now as
        // added.
        getAudioManager().registerAudioDeviceCallback(mDeviceCallback, AndroidUtil.handler);
        // Set only after the registration call returns, so a throwing call leaves the flag false.
        mListenersRegistered = true;
        return true;
    }

    @Override
    public boolean unregisterListeners() {
        if (!mListenersRegistered) {
            return false;
        }
        log().info("Unregistering audio device callback");
        getAudioManager().unregisterAudioDeviceCallback(mDeviceCallback);
        // Cleared so a later registerListeners registers again.
        mListenersRegistered = false;
        return true;
    }
}
