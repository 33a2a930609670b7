package cz.dorvezo.softphone.message.mvxview

import cz.dorvezo.softphone.message.data.MediaItem

/**
 * Compresses the image of [state] and returns it as READY with updated metadata,
 * or as ERROR when compression fails.
 */
internal suspend fun MessageMediaPresenter.compressState(state: MessageMediaPresenter.MediaItemState): MessageMediaPresenter.MediaItemState {
    // A null from compressImage falls to the elvis branch, which keeps the original uri and only
    // marks ERROR.
    return compressImage(state.mediaItem.uri)?.let {
        val newMediaItem: MediaItem = state.mediaItem.copy(
                uri = it,
        )
        // Metadata is recomputed for the compressed uri, not carried over.
        state.copy(
                mediaItem = updateMetadata(newMediaItem),
                processState = MessageMediaPresenter.ProcessState.READY
        )
    } ?: state.copy(
            processState = MessageMediaPresenter.ProcessState.ERROR
    )
}
