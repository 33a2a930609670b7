package cz.dorvezo.softphone.message.data

import android.net.Uri
import cz.dorvezo.libsoftphone.internal.MediaType

/**
 * One attachment picked for sending. [id] stays that of the original uri, so a compressed copy
 * keeps its place in the presenter's map.
 */
data class MediaItem(
    val uri: Uri,
    val mediaType: MediaType,
    val id: String = uri.toString(),
    val metaData: MetaData = MetaData()
) {
    data class MetaData(
        val fileName: String = "",
        val fileSize: Long = 0
    ) {
        /** Nothing known about the file yet. */
        val isEmpty: Boolean
            get() = fileName.isEmpty() && fileSize <= 0
    }
}
