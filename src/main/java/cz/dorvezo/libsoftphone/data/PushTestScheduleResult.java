package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Outcome of scheduling a test push notification ({@code Instance.Notifications.Push.scheduleTest}).
 */
@JNI
public enum PushTestScheduleResult {
    Scheduled,
    Failed
}
