package cz.dorvezo.softphone.browser.linkupmessaging

import cz.dorvezo.softphone.notification.channel.ChannelIntent

/** The channels of the notifications of the web messaging tab ("linkup"). */
enum class LinkupMessagingChannelIntent : ChannelIntent {
    Message;

    override val intentName: String
        get() = "linkupMessaging.$name"
}
