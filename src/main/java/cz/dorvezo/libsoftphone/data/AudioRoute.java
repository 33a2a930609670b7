package cz.dorvezo.libsoftphone.data;

import android.media.AudioDeviceInfo;
import android.telecom.CallAudioState;

import cz.dorvezo.ali.JNI;

/**
 * Output device of call audio.
 */
@JNI
public enum AudioRoute {
    /**
     * No route chosen: the system decides.
     */
    Unselected,

    /**
     * The earpiece.
     */
    Receiver,

    Speaker,

    /**
     * A wired or USB headset or headphones.
     */
    Headset,

    BluetoothSCO,

    BluetoothA2DP;

    /**
     * Maps a communication device to its route. Types with no route of their own give
     * {@link #Unselected}.
     */
    public static AudioRoute fromAudioDeviceInfo(AudioDeviceInfo device) {
        if (device == null)
            return Unselected;

        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return Receiver;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return Speaker;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return Headset;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return BluetoothSCO;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return BluetoothA2DP;
            default:
                return Unselected;
        }
    }

    /**
     * Maps a {@link CallAudioState} route to a route. Telecom has a single Bluetooth route, which
     * maps to {@link #BluetoothSCO}. Unknown values give {@link #Unselected}.
     */
    public static AudioRoute fromAudioStateValue(int route) {
        switch (route) {
            case CallAudioState.ROUTE_EARPIECE:
                return Receiver;
            case CallAudioState.ROUTE_SPEAKER:
                return Speaker;
            case CallAudioState.ROUTE_WIRED_HEADSET:
                return Headset;
            case CallAudioState.ROUTE_BLUETOOTH:
                return BluetoothSCO;
            default:
                return Unselected;
        }
    }

    /**
     * Maps a route to the {@link CallAudioState} route. Both Bluetooth routes map to
     * ROUTE_BLUETOOTH; {@link #Unselected} maps to ROUTE_WIRED_OR_EARPIECE, which lets Telecom
     * pick.
     */
    public static int toAudioStateValue(AudioRoute route) {
        if (route == null)
            return CallAudioState.ROUTE_WIRED_OR_EARPIECE;

        switch (route) {
            case Receiver:
                return CallAudioState.ROUTE_EARPIECE;
            case Speaker:
                return CallAudioState.ROUTE_SPEAKER;
            case Headset:
                return CallAudioState.ROUTE_WIRED_HEADSET;
            case BluetoothSCO:
            case BluetoothA2DP:
                return CallAudioState.ROUTE_BLUETOOTH;
            default:
                return CallAudioState.ROUTE_WIRED_OR_EARPIECE;
        }
    }
}
