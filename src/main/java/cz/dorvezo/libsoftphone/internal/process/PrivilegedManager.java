package cz.dorvezo.libsoftphone.internal.process;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.R;

/**
 * Manages the notification of the engine's foreground service.
 */
public final class PrivilegedManager {
    private static final Log LOG = new Log(PrivilegedManager.class);

    /**
     * Id of the foreground service notification. Other ongoing notifications of the engine use ids
     * offset from it.
     */
    public static final NotificationId DEFAULT_NOTIFICATION_ID = new NotificationId(0x50f7);

    /**
     * A notification id. (A boxed Integer would not do: Kotlin callers cannot call intValue on it.)
     */
    public static final class NotificationId {
        private final int mValue;

        NotificationId(int value) {
            mValue = value;
        }

        public int intValue() {
            return mValue;
        }
    }

    private static final PrivilegedManager INSTANCE = new PrivilegedManager();

    private PrivilegedManager() {}

    public static PrivilegedManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the channel of the engine's ongoing notifications (its foreground service, location
     * sharing), which the app's channel manager keeps; without it nothing posted there is shown.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(Instance.Notifications.CHANNEL_ID) != null)
            return;
        manager.createNotificationChannel(new NotificationChannel(Instance.Notifications.CHANNEL_ID,
                context.getString(R.string.sdk_service_channel), NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Replaces the foreground service notification while it is shown; without a shown
     * notification there is nothing to update.
     */
    public void setNotification(Notification notification) {
        if (notification == null || !AndroidUtil.hasContext())
            return;

        final NotificationManager manager = AndroidUtil.getContext().getSystemService(NotificationManager.class);
        if (manager == null)
            return;
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (shown.getId() == DEFAULT_NOTIFICATION_ID.intValue()) {
                manager.notify(DEFAULT_NOTIFICATION_ID.intValue(), notification);
                return;
            }
        }
        LOG.debug("No foreground notification shown, nothing to update");
    }
}
