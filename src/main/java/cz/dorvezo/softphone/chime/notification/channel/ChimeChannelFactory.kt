package cz.dorvezo.softphone.chime.notification.channel

import android.app.Notification
import android.app.NotificationManager
import android.media.RingtoneManager
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.notification.channel.ChannelInfo

/**
 * Default settings of the meeting-service notification channels.
 */
object ChimeChannelFactory {
    /** Meeting chat messages: heads-up with the default notification tone. */
    @JvmStatic
    fun chimeMessage(): ChannelInfo = ChannelInfo(
        "chimeMessage", R.string.notification_channel_chime_messages, NotificationManager.IMPORTANCE_HIGH,
        useLights = true, useVibration = true, showBadge = true,
        lockScreenVisibility = Notification.VISIBILITY_PRIVATE,
        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    )
}
