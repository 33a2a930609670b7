package cz.dorvezo.libsoftphone.data.push;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

/**
 * Push with a custom text from the provider; it may carry a notification to show.
 */
public final class CustomTextMessage extends MessageVariant {
    @JNI private final NotificationRequest mNotification;

    @JNI
    public CustomTextMessage(@Nullable NotificationRequest notification) {
        mNotification = notification;
    }

    @Nullable
    public NotificationRequest getNotification() {
        return mNotification;
    }
}
