package cz.dorvezo.softphone.chime.notification.channel

import cz.dorvezo.softphone.notification.channel.ChannelIntent

/** The notification channels of the meeting service. */
enum class ChimeChannelIntent : ChannelIntent {
    Message;

    override val intentName: String
        get() = "chime.$name"
}
