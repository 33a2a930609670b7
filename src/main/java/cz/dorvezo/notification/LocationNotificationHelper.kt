/*
 * Builds and posts an ongoing notification that lists which location use cases are currently
 * sharing location, and cancels it again. updateNotification turns the set of use cases into one
 * label string through getNotificationText, picks a layout by Android version and posts under the
 * fixed NOTIFICATION_ID. Because the ID is fixed, each call replaces the existing notification
 * instead of adding another. removeNotification cancels that same ID.
 */
package cz.dorvezo.notification

import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.internal.location.LocationUseCase
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager
import cz.dorvezo.util.Permissions

/**
 * Helper utility that shows the ongoing location sharing notification.
 */
object LocationNotificationHelper {

    /** Notification ID dedicated to location sharing. */
    @JvmField
    val NOTIFICATION_ID = PrivilegedManager.DEFAULT_NOTIFICATION_ID.intValue() + 1000

    @JvmStatic
    fun updateNotification(
        context: Context,
        useCases: Set<LocationUseCase>
    ) {
        // Without the notification permission, the call returns quietly: nothing is posted and no
        // error is raised.
        if (!AndroidUtil.checkPermission(Permissions.NOTIFICATION)) {
            return
        }

        // The joined use-case labels fill the placeholder of the sharing string; an empty set
        // gives an empty string there, because joinToString on an empty collection returns "".
        val message = context.getString(
            R.string.notification_location_sharing,
            getNotificationText(context, useCases)
        )

        val notificationBuilder = NotificationCompat.Builder(
            context,
            "SDKForegroundServiceRepository"
        )

        notificationBuilder.setTicker(message)

        // Below API 24 the message is the body text, the app name is the title and priority is
        // low. From API 24 on, the message itself is the title and priority is high.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationBuilder.setContentText(message)
            notificationBuilder.setContentTitle(AndroidUtil.getApplicationName())
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
        } else {
            notificationBuilder.setContentTitle(message)
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }

        notificationBuilder.setSmallIcon(R.drawable.icon_notification)
        notificationBuilder.setLargeIcon(AndroidUtil.getBitmap(R.drawable.icon_notification))
        // An ongoing notification cannot be swiped away by the user, so it stays until
        // removeNotification cancels it.
        notificationBuilder.setOngoing(true)

        NotificationManagerCompat.from(context)
            .notify(NOTIFICATION_ID, notificationBuilder.build())
    }

    @JvmStatic
    fun removeNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * Maps each use case to its label and joins them with ", " in set iteration order; for example
     * {Call, Registration} gives "<call label>, <registration label>". The when has no else
     * branch, so a new LocationUseCase value will not compile here until it gets a label.
     */
    private fun getNotificationText(
        context: Context,
        useCases: Set<LocationUseCase>
    ): String = useCases
        .joinToString(", ") { useCase ->
            when (useCase) {
                LocationUseCase.Call -> context.getString(R.string.notification_location_sharing_for_call)
                LocationUseCase.Registration ->
                    context.getString(
                        R.string.notification_location_sharing_for_registration
                    )
            }
        }
}
