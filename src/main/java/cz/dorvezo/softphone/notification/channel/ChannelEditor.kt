package cz.dorvezo.softphone.notification.channel

/**
 * Collects channel changes inside [ChannelManager.edit]; they are applied when the edit ends.
 */
interface ChannelEditor {
    /** Adds or replaces the channel of [intent]. */
    fun updateChannel(intent: ChannelIntent, info: ChannelInfo)

    /** Stops managing the channel of [intent]; its system channel is deleted. */
    fun removeChannel(intent: ChannelIntent)
}

internal class ChannelEditorImpl : ChannelEditor {
    val updatedChannels = mutableMapOf<ChannelIntent, ChannelInfo>()
    val removedChannels = mutableSetOf<ChannelIntent>()

    override fun updateChannel(intent: ChannelIntent, info: ChannelInfo) {
        removedChannels -= intent
        updatedChannels[intent] = info
    }

    override fun removeChannel(intent: ChannelIntent) {
        updatedChannels -= intent
        removedChannels += intent
    }
}
