package cz.dorvezo.libsoftphone.data.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

import java.util.Optional;

/**
 * A notification that a push asks the app to show: optional title, text and tap action, and a
 * priority (Normal when none is given).
 */
public final class NotificationRequest {
    @JNI private final String mTitle;
    @JNI private final String mMessage;
    @JNI private final ActionRequest mAction;
    @JNI private final NotificationRequestPriority mPriority;

    @JNI
    public NotificationRequest(@Nullable String title, @Nullable String message,
            @Nullable ActionRequest action, @Nullable NotificationRequestPriority priority) {
        mTitle = title;
        mMessage = message;
        mAction = action;
        mPriority = priority == null ? NotificationRequestPriority.Normal : priority;
    }

    @NonNull
    public Optional<String> getTitle() {
        return Optional.ofNullable(mTitle);
    }

    @NonNull
    public Optional<String> getMessage() {
        return Optional.ofNullable(mMessage);
    }

    @NonNull
    public Optional<ActionRequest> getAction() {
        return Optional.ofNullable(mAction);
    }

    @NonNull
    public NotificationRequestPriority getPriority() {
        return mPriority;
    }
}
