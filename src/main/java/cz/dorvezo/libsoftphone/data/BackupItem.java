package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * A part of the app's data that a configuration backup can hold.
 */
@JNI
public enum BackupItem {
    /** Preferences and accounts. */
    AppConfiguration,
    QuickDial,
    EventHistory
}
