package cz.dorvezo.libsoftphone.data.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

import java.util.Optional;

/**
 * Push from the Dorvezo messaging service; it may carry a notification to show.
 */
public final class DorvezoMessagingMessage extends MessageVariant {
    @JNI private final NotificationRequest mNotification;

    @JNI
    public DorvezoMessagingMessage(@Nullable NotificationRequest notification) {
        mNotification = notification;
    }

    @NonNull
    public Optional<NotificationRequest> getNotification() {
        return Optional.ofNullable(mNotification);
    }
}
