package cz.dorvezo.softphone.notification.channel

import android.content.Context
import cz.dorvezo.softphone.notification.channel.impl.ChannelManagerImpl
import java.util.function.Consumer

interface ChannelManager {
    /**
     * Returns channel for given intent.
     * Returns null if the channel was not managed.
     */
    fun getChannelFor(intent: ChannelIntent): ChannelInfo?

    /**
     * @inheritDoc getChannelFor
     * @throws IllegalArgumentException When no channel is managed for the intent.
     */
    fun requireChannelFor(intent: ChannelIntent): ChannelInfo {
        // requireNotNull throws IllegalArgumentException when getChannelFor returns null.
        return requireNotNull(getChannelFor(intent))
    }

    /**
     * @inheritDoc getChannelFor
     * On versions below Android O, returns empty string
     * If the channel was not managed, returns empty string.
     */
    fun getChannelIdFor(intent: ChannelIntent): String

    /**
     * Provide [ChannelEditor] to the [action] to edit notification channels
     * Note that channels are not synced with system until the [action] callback is done - when the new list of channels is then applied at once.
     */
    fun edit(action: Consumer<ChannelEditor>)

    /**
     * Attempt remove the channel [channelId] from
     * the list of channels that must be managed by this [ChannelManager]
     * This has immediate effect.
     */
    fun removePersistentChannel(channelId: String)

    /**
     * Adds channel [channelId] to the list of channels that must be managed by this [ChannelManager]
     * Without calling this, [ChannelManager] will delete channels without related [ChannelIntent].
     * This has immediate effect.
     */
    fun addPersistentChannel(channelId: String)

    companion object {
        // Lets Java callers write ChannelManager.create(context) without going through Companion.
        @JvmStatic
        fun create(context: Context): ChannelManager {
            // Every call returns a new instance, and managed channels and persistent ids are held
            // per instance, so two managers do not share them.
            return ChannelManagerImpl(context)
        }
    }
}
