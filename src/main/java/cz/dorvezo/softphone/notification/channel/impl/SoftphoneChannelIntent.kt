/*
 * Lists the softphone's own channel intents.
 */
package cz.dorvezo.softphone.notification.channel.impl

import cz.dorvezo.softphone.notification.channel.ChannelIntent

/** The channels of the softphone's own notifications. */
enum class SoftphoneChannelIntent : ChannelIntent {
    Message,
    Info,
    CallIncoming,
    CallInProgress,
    CallMissed,
    CallPush,
    VoiceMail;

    /**
     * The enum name with a prefix, e.g. CallMissed gives "softphone.CallMissed"; renaming a
     * constant changes it.
     */
    override val intentName: String
        get() = "softphone.$name"
}
