package cz.dorvezo.softphone.browser.ipc.data;

import cz.dorvezo.ali.JNI;

/**
 * How capable the device is, reported to web pages (e.g. to choose the video quality).
 */
@JNI
public enum DevicePerformanceProfile {
    Mid,
    High
}
