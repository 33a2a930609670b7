package cz.dorvezo.softphone.message.data

import android.net.Uri
import android.os.Parcelable
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.libsoftphone.internal.MediaType
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
data class GalleryItem(val uri: Uri, val mimeType: String) : Parcelable {
    // Derived from mimeType, so it is not written to the parcel
    @IgnoredOnParcel
    val mediaType: MediaType = MediaType.fromMimeType(mimeType)

    /**
     * Looks up the MIME type from the URI, and mediaType is then derived from that MIME type.
     */
    constructor(uri: Uri) : this(uri, FileUtil.getMimeType(uri))
}
