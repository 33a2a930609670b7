/*
 * Keeps an in-memory map from ChannelIntent to ChannelInfo and reconciles it with the system's
 * notification channels. edit lets the caller fill a ChannelEditorImpl, then sync merges its
 * updates and removals into the map. sync then deletes system channels that are neither managed
 * nor persistent, creates missing ones and re-submits any whose localized name changed. Channel
 * ids are a SHA-1 hex digest of the info's describeContents(). Below Android O, sync does nothing
 * and ids are empty strings.
 */
package cz.dorvezo.softphone.notification.channel.impl

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.softphone.notification.channel.ChannelEditor
import cz.dorvezo.softphone.notification.channel.ChannelEditorImpl
import cz.dorvezo.softphone.notification.channel.ChannelInfo
import cz.dorvezo.softphone.notification.channel.ChannelIntent
import cz.dorvezo.softphone.notification.channel.ChannelManager
import cz.dorvezo.util.digestSHA1ToHex
import java.util.function.Consumer

internal class ChannelManagerImpl(private val context: Context) : ChannelManager {
    private val notificationManager: NotificationManager =
        context.getSystemService(NotificationManager::class.java)!!
    /**
     * Replaced wholesale only at the end of sync; the getters and renameChannels read it.
     */
    private val channelStates = mutableMapOf<ChannelIntent, ChannelInfo>()
    /**
     * Ids that sync never deletes, even when no managed intent maps to them; they are never
     * created here.
     */
    private val persistentChannels = mutableSetOf<String>()
    private val handler: Handler = Handler(Looper.getMainLooper())

    init {
        // Posted to the main looper, so renaming runs later against whatever channelStates holds
        // then.
        AndroidUtil.stringsLoader.addOnResetListener {
            if (SDK_INT >= SDK_MIN) {
                // strings reset - renaming channels
                handler.post { renameChannels(channelStates.values.toSet()) }
            }
        }
    }

    override fun getChannelFor(intent: ChannelIntent): ChannelInfo? {
        return channelStates[intent]
    }

    override fun getChannelIdFor(intent: ChannelIntent): String {
        if (SDK_INT < SDK_MIN) return ""
        // An unmanaged intent yields an empty string, the same as on old SDKs.
        return channelStates[intent]?.let { getChannelId(it) }.orEmpty()
    }

    override fun edit(action: Consumer<ChannelEditor>) {
        val editor = ChannelEditorImpl().also(action::accept)
        sync(editor)
    }

    override fun addPersistentChannel(channelId: String) {
        persistentChannels += channelId
    }

    override fun removePersistentChannel(channelId: String) {
        persistentChannels -= channelId
    }

    private fun sync(editorImpl: ChannelEditorImpl) {
        if (SDK_INT < SDK_MIN) return

        // Mutable because the missingInUi filter removes matched ids, leaving only unmanaged ones.
        val existing = notificationManager.notificationChannels.map(NotificationChannel::getId).toMutableSet()
        LOG.debug("Current channels: ${existing.joinToString()}")

        // Editor updates override existing entries, and a removal in the same edit wins over an
        // update for that intent.
        val currentChannels = buildMap {
            putAll(channelStates)
            putAll(editorImpl.updatedChannels)
            editorImpl.removedChannels.forEach { remove(it) }
        }

        LOG.debug("Managed channels: ${currentChannels.values.joinToString { getChannelId(it) }}")
        LOG.debug("Managed persistent channels: ${persistentChannels.joinToString()}")

        // With system ids {a,b,c} and managed ids {a,d}, missingInUi holds d's info and existing
        // is left as {b,c}.
        val missingInUi = currentChannels.values.filterNot { existing.remove(getChannelId(it)) }

        // Besides persistent ids, "miscellaneous" is also filtered out before deletion below.
        val staleInUi = existing.filterNot { persistentChannels.contains(it) }

        // delete stale channels one by one
        staleInUi.filterNot { it == "miscellaneous" }.takeIf { it.isNotEmpty() }?.let { channels ->
            LOG.info("Deleting channels ${channels.joinToString()}")
            // Deleting happens before creating.
            channels.forEach(notificationManager::deleteNotificationChannel)
        }

        // create new channels pushing them to the UI
        missingInUi.map(::buildNotificationChannel).also { channels ->
            if (channels.isNotEmpty()) LOG.info("Creating channels ${channels.joinToString { it.id }}")
        }.let { notificationManager.createNotificationChannels(it) }

        // rename all channels if necessary
        renameChannels(currentChannels.values.toSet())

        // Runs only after the system calls return, so an exception above leaves the previous map
        // in place.
        channelStates.clear()
        channelStates.putAll(currentChannels)
    }

    private fun renameChannels(channels: Set<ChannelInfo>) {
        // Names are read fresh from the system, so channels created just before in sync compare
        // equal and are skipped.
        val existingNames = notificationManager.notificationChannels.associate { channelInfo ->
            channelInfo.id to channelInfo.name
        }

        // Only channels whose resource name differs from the system's name are passed again to
        // createNotificationChannels.
        channels.associateWith { getChannelName(it) }
            .filterNot { (channelInfo, name) -> existingNames[getChannelId(channelInfo)] == name }
            .keys.map(::buildNotificationChannel)
            .also { renamed ->
                if (renamed.isNotEmpty()) LOG.info("Renaming channels ${renamed.joinToString { it.id }}")
            }
            .let { notificationManager.createNotificationChannels(it) }
    }

    private fun buildNotificationChannel(info: ChannelInfo): NotificationChannel {
        return NotificationChannel(
            /* id = */ getChannelId(info),
            /* name = */ getChannelName(info),
            /* importance = */ info.importance
        ).apply {
            enableLights(info.useLights)
            enableVibration(info.useVibration)
            setShowBadge(info.showBadge)
            lockscreenVisibility = info.lockScreenVisibility

            // A null sound gives a silent channel.
            if (info.sound == null) {
                setSound(/* sound = */ null, /* audioAttributes = */ null)
            } else {
                // Any custom sound is played with notification usage and sonification content
                // type.
                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                setSound(info.sound, audioAttributes)
            }
        }
    }

    /**
     * Any difference in describeContents() gives a different id, so the old channel turns stale
     * and is deleted on the next sync.
     */
    private fun getChannelId(info: ChannelInfo): String = info.describeContents().digestSHA1ToHex()

    private fun getChannelName(info: ChannelInfo): String {
        return context.resources.getString(info.nameResId)
    }

    companion object {
        const val SDK_MIN = Build.VERSION_CODES.O
        val LOG = Log(ChannelManagerImpl::class.java)
    }
}
