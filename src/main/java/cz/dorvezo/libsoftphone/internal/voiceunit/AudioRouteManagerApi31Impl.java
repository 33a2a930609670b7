/*
 * Manages call audio routing on API 31+ through AudioManager's communication-device API. getRoute
 * maps the current communication device to an AudioRoute. setRoute maps a requested route to a
 * preferred device type and fallback types, tries each through trySetCommunicationDevice, and
 * clears the communication device when none succeeds. A listener, added on the main executor only
 * after the superclass registers its own listeners, logs device changes and calls
 * notifyAudioRouteChanged. A BluetoothWatchDetectorAPI31 steers SCO selection away from watches
 * and is handed out through getBluetoothWatchDetector.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.annotation.SuppressLint;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.internal.OEMUtil;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RequiresApi(Build.VERSION_CODES.S)
public class AudioRouteManagerApi31Impl extends AudioRouteManagerWithDeviceCallback {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioRouteManagerApi31Impl.class);

    /**
     * Kept as one instance so the object removed in unregisterListeners is the one added in
     * registerListeners; a null device means the setting was reset, and both cases notify.
     */
    private final AudioManager.OnCommunicationDeviceChangedListener mListener = audioDeviceInfo -> {
        if (audioDeviceInfo == null) {
            log().info("Communication device setting has been reset.");
        } else {
            log().info("Communication device changed to type %s, name %s",
                    AudioUtil.formatDeviceInfoType(audioDeviceInfo.getType()),
                    AudioUtil.formatAudioDeviceProductName(audioDeviceInfo));
        }
        notifyAudioRouteChanged();
    };

    private final BluetoothWatchDetectorAPI31 mBluetoothWatchDetector;

    public AudioRouteManagerApi31Impl(AudioManager audioManager, AudioRouteManagerApiBase.ApiListener listener) {
        super(audioManager, listener);
        mBluetoothWatchDetector = new BluetoothWatchDetectorAPI31(audioManager);
    }

    @Override
    public AudioRoute getRoute() {
        final AudioDeviceInfo communicationDevice = getAudioManager().getCommunicationDevice();

        // A null communication device reports Unselected rather than any concrete route.
        if (communicationDevice == null) {
            log().info("No communication device is currently set.");
            return AudioRoute.Unselected;
        }

        log().info("Current audio route is: %s, type %s",
                AudioUtil.formatAudioDeviceProductName(communicationDevice),
                AudioUtil.formatDeviceInfoType(communicationDevice.getType()));

        return AudioRoute.fromAudioDeviceInfo(communicationDevice);
    }

    /**
     * Returns true only when AudioManager accepts a device of exactly deviceType; candidates keep
     * the order getAvailableCommunicationDevices reports, and the first is used except in the SCO
     * case below.
     */
    private boolean trySetCommunicationDevice(int deviceType) {
        final List<AudioDeviceInfo> availableCommunicationDevices = getAudioManager().getAvailableCommunicationDevices()
                .stream()
                .filter(device -> device.getType() == deviceType)
                .collect(Collectors.toList());

        if (availableCommunicationDevices.isEmpty()) {
            log().info("Could not set audio route type %s, no such route available",
                    AudioUtil.formatDeviceInfoType(deviceType));
            return false;
        }

        final AudioDeviceInfo selectedCommunicationDevice;

        // With a watch listed first and a headset second, the headset is chosen; if every SCO
        // device is a watch, the first is used, and a lone SCO device is used without the watch
        // check.
        if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && availableCommunicationDevices.size() > 1) {
            // Bluetooth watches may report TYPE_BLUETOOTH_SCO but are not intended to be
            // used as a call device.
            selectedCommunicationDevice = availableCommunicationDevices.stream()
                    .filter(d -> !mBluetoothWatchDetector.isBluetoothWatch(d))
                    .findFirst()
                    .orElseGet(() -> availableCommunicationDevices.get(0));
        } else {
            selectedCommunicationDevice = availableCommunicationDevices.get(0);
        }

        if (getAudioManager().setCommunicationDevice(selectedCommunicationDevice)) {
            // The repeat is posted 200 ms later on AndroidUtil.handler; its result is only logged
            // and does not change this method's return value.
            if (OEMUtil.probablyNeedsDelayedAudioRouteRegistration() && selectedCommunicationDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                // Some devices need the Bluetooth communication device to be set again
                // shortly afterwards to actually activate the SCO connection.
                AndroidUtil.handler.postDelayed(() -> {
                    boolean result = getAudioManager().setCommunicationDevice(selectedCommunicationDevice);
                    log().info("Setting audio route again to type %s, name %s, result %b",
                            AudioUtil.formatDeviceInfoType(deviceType),
                            AudioUtil.formatAudioDeviceProductName(selectedCommunicationDevice),
                            result);
                }, 200);
            }

            log().info("Setting audio route to type %s, name %s",
                    AudioUtil.formatDeviceInfoType(deviceType),
                    AudioUtil.formatAudioDeviceProductName(selectedCommunicationDevice));
            return true;
        } else {
            log().info("Could not set audio route type %s",
                    AudioUtil.formatDeviceInfoType(deviceType));
            return false;
        }
    }

    @Override
    public void setRoute(@NonNull AudioRoute audioRoute, boolean softAttempt) {
        // Unselected always clears the device and returns, without comparing to the current route.
        if (audioRoute == AudioRoute.Unselected) {
            LOG.info("Unselecting audio route");
            getAudioManager().clearCommunicationDevice();
            return;
        }

        // Skips the device scan when already on the requested route; getRoute also logs the
        // current device.
        if (getRoute() == audioRoute) {
            // Save CPU (don't do the scan if not necessary)
            return;
        }

        @AudioDeviceInfo.AudioDeviceType int selectedType;
        // Stays empty for SCO, A2DP and earpiece, so those routes get a single attempt.
        List<Integer> fallbackTypes = Collections.emptyList();

        switch (audioRoute) {
            case BluetoothSCO:
                selectedType = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                break;
            case BluetoothA2DP:
                selectedType = AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
                break;
            case Speaker:
                selectedType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                fallbackTypes = List.of(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE);
                break;
            case Headset:
                selectedType = AudioDeviceInfo.TYPE_WIRED_HEADSET;
                fallbackTypes = List.of(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
                break;
            // Any other route value maps to the built-in earpiece with no fallback.
            default:
                // Revert to earpiece
                selectedType = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                break;
        }
        log().info("Trying to set audio route %s, selected type %s.", audioRoute.name(),
                AudioUtil.formatDeviceInfoType(selectedType));

        @SuppressLint("WrongConstant") // Values are from Audio API
        boolean connected = trySetCommunicationDevice(selectedType);
        if (connected) {
            /// Device was successfully connected
            /// Do nothing else
            return;
        }
        // Fallbacks are tried in list order, so Headset tries wired headset, then wired
        // headphones, then USB headset, stopping at the first success.
        for (Integer fallbackType : fallbackTypes) {
            log().info("...Trying to connect to backup device type %s",
                    AudioUtil.formatDeviceInfoType(fallbackType));
            connected = trySetCommunicationDevice(fallbackType);
            if (connected) {
                return;
            }
        }

        log().info("Setting audio route %s failed, resetting routing configuration",
                audioRoute.name());

        // After every type fails, the communication device is cleared rather than leaving
        // whichever device was set before.
        getAudioManager().clearCommunicationDevice();
    }

    @Override
    protected Log log() {
        return LOG;
    }

    @Override
    public BluetoothWatchDetector getBluetoothWatchDetector() {
        return mBluetoothWatchDetector;
    }

    @Override
    public void deinitialize() {
        // The superclass is deinitialized first, then any chosen communication device is cleared.
        super.deinitialize();
        LOG.info("Unselecting audio route");
        getAudioManager().clearCommunicationDevice();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public boolean unregisterListeners() {
        // Returns false without touching the communication-device listener when the superclass
        // could not unregister.
        if (!super.unregisterListeners()) {
            return false;
        }

        LOG.info("Unregistering audio route listener");
        getAudioManager().removeOnCommunicationDeviceChangedListener(mListener);
        return true;
    }

    @Override
    public boolean registerListeners() {
        // The communication-device listener is added only after the superclass registration
        // succeeds; otherwise false is returned and nothing is added.
        if (!super.registerListeners()) {
            return false;
        }

        LOG.info("Registering audio route listener");
        getAudioManager()
                .addOnCommunicationDeviceChangedListener(AndroidUtil.getContext().getMainExecutor(), mListener);
        return true;
    }
}
