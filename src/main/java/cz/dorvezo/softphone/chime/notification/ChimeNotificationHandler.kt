package cz.dorvezo.softphone.chime.notification

import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.notification.impl.NotificationEmitter

/**
 * Notifications of meeting chat messages.
 */
interface ChimeNotificationHandler {
    /**
     * Shows the chat messages grouped by sender, with [message] as the summary text, under the
     * notification [type].
     */
    fun showChimeChatMessageNotification(
        chatMessages: List<ChimeChatMessage>,
        message: String,
        type: NotificationEmitter.Type
    )

    /** Removes every meeting chat notification. */
    fun cancelAllChimeMessageNotifications()

    companion object {
        /** Notification group of the meeting chat messages. */
        val CHIME_MESSAGE_GROUP_NAME = "cz.dorvezo.softphone.CHIME_MESSAGE_GROUP"
    }
}
