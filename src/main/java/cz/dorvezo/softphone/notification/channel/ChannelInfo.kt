package cz.dorvezo.softphone.notification.channel

import android.net.Uri
import androidx.annotation.StringRes

/**
 * The settings of one notification channel. The system channel id is derived from
 * [describeContents], so changing any setting makes a new channel.
 */
data class ChannelInfo(
    /** The base name of the channel, part of its id. */
    val key: String,
    @StringRes val nameResId: Int,
    /** One of the NotificationManager.IMPORTANCE_* values. */
    val importance: Int,
    val useLights: Boolean,
    val useVibration: Boolean,
    val showBadge: Boolean,
    /** One of the Notification.VISIBILITY_* values. */
    val lockScreenVisibility: Int,
    /** Null makes the channel silent. */
    val sound: Uri?,
) {
    /** Every setting in one string; equal settings give an equal string. */
    fun describeContents(): String =
        "$key|$importance|$useLights|$useVibration|$showBadge|$lockScreenVisibility|${sound ?: ""}"
}
