/*
 * Builds the default ChannelInfo settings for each softphone channel and derives variants by
 * copying them. Presets that use a sound read the system's default notification tone at call time.
 * silent and headsUp return changed copies and leave their input untouched, so they can be
 * chained. headsUp with false always picks DEFAULT importance, so headsUp(info(), false) raises
 * LOW to DEFAULT.
 */
package cz.dorvezo.softphone.notification.channel.impl

import android.app.Notification
import android.app.NotificationManager
import android.media.RingtoneManager
import android.net.Uri
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.notification.channel.ChannelInfo

/**
 * Default settings of the softphone's notification channels.
 */
class SoftphoneChannelFactory {
    companion object {
        /**
         * A getter rather than a stored value, so each preset asks RingtoneManager again and picks
         * up a changed default tone.
         */
        private val defaultSound: Uri
            get() = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        /** Messages: heads-up, with the given tone (the default tone when null). */
        @JvmStatic
        fun message(sound: Uri?): ChannelInfo = ChannelInfo(
            "message", R.string.notification_channel_messages, NotificationManager.IMPORTANCE_HIGH,
            useLights = true, useVibration = true, showBadge = true,
            lockScreenVisibility = Notification.VISIBILITY_PRIVATE, sound = sound ?: defaultSound
        )

        /**
         * Low importance, public on the lock screen, and without sound, lights, vibration or
         * badge; isSilent returns true for it.
         */
        @JvmStatic
        fun info(): ChannelInfo = ChannelInfo(
            "info", R.string.notification_channel_info, NotificationManager.IMPORTANCE_LOW,
            useLights = false, useVibration = false, showBadge = false,
            lockScreenVisibility = Notification.VISIBILITY_PUBLIC, sound = null
        )

        /** Incoming calls ring through the app itself, so the channel is silent but heads-up. */
        @JvmStatic
        fun callIncoming(): ChannelInfo = ChannelInfo(
            "callIncoming", R.string.notification_channel_call_incoming, NotificationManager.IMPORTANCE_HIGH,
            useLights = true, useVibration = false, showBadge = false,
            lockScreenVisibility = Notification.VISIBILITY_PUBLIC, sound = null
        )

        /**
         * Same settings as info() apart from key and name. Because describeContents leaves out
         * nameResId, only the key keeps the two channel ids apart.
         */
        @JvmStatic
        fun callInProgress(): ChannelInfo = ChannelInfo(
            "callInProgress", R.string.notification_channel_call_in_progress, NotificationManager.IMPORTANCE_LOW,
            useLights = false, useVibration = false, showBadge = false,
            lockScreenVisibility = Notification.VISIBILITY_PUBLIC, sound = null
        )

        /**
         * Example: silent(callMissed()) keeps the lights, badge and DEFAULT importance but drops
         * sound and vibration, so isSilent then returns true.
         */
        @JvmStatic
        fun callMissed(): ChannelInfo = ChannelInfo(
            "callMissed", R.string.notification_channel_call_missed, NotificationManager.IMPORTANCE_DEFAULT,
            useLights = true, useVibration = true, showBadge = true,
            lockScreenVisibility = Notification.VISIBILITY_PRIVATE, sound = defaultSound
        )

        @JvmStatic
        fun callPush(): ChannelInfo = ChannelInfo(
            "callPush", R.string.notification_channel_call_push, NotificationManager.IMPORTANCE_HIGH,
            useLights = true, useVibration = true, showBadge = true,
            lockScreenVisibility = Notification.VISIBILITY_PRIVATE, sound = defaultSound
        )

        /**
         * Same settings as callMissed() except key and name, so their describeContents strings
         * differ only in the key.
         */
        @JvmStatic
        fun voiceMail(): ChannelInfo = ChannelInfo(
            "voiceMail", R.string.notification_channel_voice_mail, NotificationManager.IMPORTANCE_DEFAULT,
            useLights = true, useVibration = true, showBadge = true,
            lockScreenVisibility = Notification.VISIBILITY_PRIVATE, sound = defaultSound
        )

        /** The same channel without sound and vibration. */
        @JvmStatic
        fun silent(info: ChannelInfo): ChannelInfo =
            info.copy(sound = null, useVibration = false)

        /**
         * Checks only the sound, so a copy of callPush() with a null sound but vibration still on
         * counts as silent.
         */
        @JvmStatic
        fun isSilent(info: ChannelInfo): Boolean = info.sound == null

        /** The same channel popping up (high importance) or not (default importance). */
        @JvmStatic
        fun headsUp(info: ChannelInfo, headsUp: Boolean): ChannelInfo =
            info.copy(
                importance = if (headsUp) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            )
    }
}
