/*
 * Static helpers that turn audio devices and call-audio routes into log text. The device callback
 * in this layer uses the type and product-name formatters when it logs added or removed devices.
 * The route formatter hands its work to the platform's CallAudioState.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.telecom.CallAudioState;

/**
 * Formatting of audio devices and routes for the log.
 */
public final class AudioUtil {

    private AudioUtil() {
    }

    /** Name of an {@code AudioDeviceInfo.TYPE_*} constant, e.g. "BLUETOOTH_SCO"; unknown types as "UNKNOWN(n)". */
    public static String formatDeviceInfoType(int type) {
        // Only the listed constants get names. Any other value v, including platform types not
        // listed here, becomes "UNKNOWN(v)". TYPE_UNKNOWN itself prints as plain "UNKNOWN", so the
        // two cases stay apart.
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE: return "BUILTIN_SPEAKER_SAFE";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB_HEADSET";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "USB_ACCESSORY";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "BLE_HEADSET";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER: return "BLE_SPEAKER";
            case AudioDeviceInfo.TYPE_HEARING_AID: return "HEARING_AID";
            case AudioDeviceInfo.TYPE_HDMI: return "HDMI";
            case AudioDeviceInfo.TYPE_LINE_ANALOG: return "LINE_ANALOG";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: return "LINE_DIGITAL";
            case AudioDeviceInfo.TYPE_TELEPHONY: return "TELEPHONY";
            case AudioDeviceInfo.TYPE_DOCK: return "DOCK";
            case AudioDeviceInfo.TYPE_AUX_LINE: return "AUX_LINE";
            case AudioDeviceInfo.TYPE_IP: return "IP";
            case AudioDeviceInfo.TYPE_BUS: return "BUS";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX: return "REMOTE_SUBMIX";
            case AudioDeviceInfo.TYPE_UNKNOWN: return "UNKNOWN";
            default: return "UNKNOWN(" + type + ")";
        }
    }

    /** The product name of the device, or "unknown" when it has none. */
    public static String formatAudioDeviceProductName(AudioDeviceInfo deviceInfo) {
        // A null device is read as a null name, so it falls into the same "unknown" branch.
        CharSequence name = deviceInfo == null ? null : deviceInfo.getProductName();
        // An empty name counts as none as well, so the log never shows a blank name.
        return name == null || name.length() == 0 ? "unknown" : name.toString();
    }

    /** A {@code CallAudioState.ROUTE_*} value (or a combination) as text, e.g. "[SPEAKER]". */
    public static String formatCallAudioStateRoute(int route) {
        // Delegates to the platform's CallAudioState.audioRouteToString, which handles route
        // values that combine several flags.
        return CallAudioState.audioRouteToString(route);
    }
}
