package cz.dorvezo.libsoftphone.data.push;

import cz.dorvezo.ali.JNI;

/**
 * Priority a push asks its notification to be shown with; {@code High} means heads-up.
 */
@JNI
public enum NotificationRequestPriority {
    Normal,
    High
}
