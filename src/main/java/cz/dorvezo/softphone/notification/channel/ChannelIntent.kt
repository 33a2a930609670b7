package cz.dorvezo.softphone.notification.channel

/**
 * What a notification channel is for (messages, incoming calls, ...). Each intent is managed as
 * one channel by [ChannelManager].
 */
interface ChannelIntent {
    /** Stable name of the intent, unique across all intent kinds. */
    val intentName: String
}
