package cz.dorvezo.mediacompressor

import android.net.Uri

/**
 * Shrinks a media file in place to fit the given limits.
 */
interface MediaCompressor {

    /** Limits of one kind of media. */
    interface Params

    /**
     * @return true when the file at [uri] now fits [params]; false when it could not be read,
     *         written or made small enough
     */
    fun compress(uri: Uri, params: Params): Boolean
}
