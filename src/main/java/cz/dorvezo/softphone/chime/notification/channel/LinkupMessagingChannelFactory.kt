package cz.dorvezo.softphone.chime.notification.channel

import android.app.Notification
import android.app.NotificationManager
import android.media.RingtoneManager
import android.net.Uri
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.notification.channel.ChannelInfo

/**
 * Default settings of the channel of messages from the web messaging tab ("linkup").
 */
object LinkupMessagingChannelFactory {
    /** Heads-up messages with the given tone (the default notification tone when null). */
    @JvmStatic
    fun linkupMessage(sound: Uri?): ChannelInfo = ChannelInfo(
        "linkupMessage", R.string.notification_channel_linkup_messages, NotificationManager.IMPORTANCE_HIGH,
        useLights = true, useVibration = true, showBadge = true,
        lockScreenVisibility = Notification.VISIBILITY_PRIVATE,
        sound = sound ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    )
}
