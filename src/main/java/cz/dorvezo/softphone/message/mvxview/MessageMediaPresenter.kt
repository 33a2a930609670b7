/*
 * Keeps the attachments picked for a message, checks each against size limits and compresses
 * images that exceed them, and publishes every state change through LiveData. Added items enter an
 * insertion-ordered map as PENDING. A coroutine in the owner's lifecycle scope then marks them
 * IN_PROCESS, verifies metadata and size in parallel, and compresses the images still IN_PROCESS.
 * processingJobs holds each item's running job, so deleting an item cancels only its own work.
 * Changing the account recomputes the limits and runs every item through processing again from
 * PENDING.
 */
package cz.dorvezo.softphone.message.mvxview

import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.content.GuiContext
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.libsoftphone.internal.MediaType
import cz.dorvezo.mediacompressor.ImageCompressor
import cz.dorvezo.mediacompressor.MediaCompressor
import cz.dorvezo.softphone.message.data.GalleryItem
import cz.dorvezo.softphone.message.data.MediaItem
import cz.dorvezo.util.Types
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageMediaPresenter(
    owner: LifecycleOwner,
    accountId: String?
) : BaseObservablePresenterMvx<MessageMediaPresenter.Listener>(owner) {

    /**
     * PENDING counts as in process too, so isInProcess is already true before the launched
     * coroutine has run.
     */
    enum class ProcessState {
        PENDING, READY, IN_PROCESS, ERROR;

        val isInProcess: Boolean
            get() = this == PENDING || this == IN_PROCESS

        val isError: Boolean
            get() = this == ERROR

        val isReady: Boolean
            get() = this == READY
    }

    data class MediaItemState(
        val mediaItem: MediaItem,
        val processState: ProcessState
    )

    interface Listener

    companion object {
        private const val KILOBYTE_TO_BYTE = 1024
        private val LOG = Log(MessageMediaPresenter::class.java)
    }

    /**
     * Work started here is tied to the owner's lifecycle and is cancelled when the owner is
     * destroyed.
     */
    private val processingScope = owner.lifecycleScope
    /**
     * Keyed by MediaItem id. An entry is removed when its job completes, or when the item is
     * deleted or the list is cleared.
     */
    private val processingJobs = mutableMapOf<String, Job>()

    private val imageCompressor: MediaCompressor = ImageCompressor()
    /**
     * Holds Params(0, 0) only until the init block calls updateAccount.
     */
    private var imageSizeParams = ImageCompressor.Params(0, 0)

    private var maxImageSize: Int = 0
    var maxUploadSize: Int = 0
        private set

    /**
     * Keeps insertion order, so the published list follows the order items were added. Replacing
     * the value for an existing id keeps its position.
     */
    private val mediaMap = LinkedHashMap<String, MediaItemState>()
    private val mediaItemsInfo = MutableLiveData<List<MediaItemState>>()
    val mediaItemsInfoLiveData: LiveData<List<MediaItemState>>
        get() = mediaItemsInfo

    fun getMediaItemsInfo(): List<MediaItemState> = mediaItemsInfo.value ?: emptyList()

    val maxImageUploadSize: Int
        get() = maxImageSize

    val galleryItems: List<GalleryItem>
        get() = mediaItemsInfo.value?.map { GalleryItem(it.mediaItem.uri) } ?: emptyList()

    fun hasMediaItems(): Boolean = mediaItemsInfo.value.isNullOrEmpty().not()

    init {
        updateAccount(accountId)
    }

    fun updateAccount(accountId: String?) {
        maxUploadSize = 0
        // The global default is in kilobytes. For example, 500 becomes 512000 bytes.
        maxImageSize = GuiContext.instance().mmmsgMaxImageSizeInKilobytes.get() * KILOBYTE_TO_BYTE
        var maxImageResolution = GuiContext.instance().mmmsgImageResolution.get()

        val account =
            if (!TextUtils.isEmpty(accountId)) {
                Instance.Registration.getAccount(accountId)
            } else null

        if (account != null) {
            // An account value overrides the default only when it parses to a positive integer.
            // Missing, unparsable or non-positive values leave the earlier value in place.
            val maxUploadSize = Types.toInt(account.getString("mmmsgMaxUploadSizeInKilobytes"))
            if (maxUploadSize != null && maxUploadSize > 0) {
                this.maxUploadSize = maxUploadSize * KILOBYTE_TO_BYTE
            }

            val maxImageSize = Types.toInt(account.getString("mmmsgMaxImageSizeInKilobytes"))
            if (maxImageSize != null && maxImageSize > 0) {
                this.maxImageSize = maxImageSize * KILOBYTE_TO_BYTE
            }

            val maxResolution = Types.toInt(account.getString("mmmsgImageResolution"))
            if (maxResolution != null && maxResolution > 0) {
                maxImageResolution = maxResolution
            }
        }

        // The effective image limit is the smaller of the image limit and a positive upload limit.
        // With image 1048576 and upload 524288 it is 524288. With upload 0 it stays 1048576,
        // because 0 is not in 1..<limit. If the image limit is 0, the upload limit is used.
        val maxImageSize = if (this.maxImageSize != 0) {
            if (maxUploadSize in 1..<this.maxImageSize) maxUploadSize else this.maxImageSize
        } else maxUploadSize

        imageSizeParams = ImageCompressor.Params(maxImageSize, maxImageResolution)

        // Items already in the list are processed again under the new limits.
        refreshMediaItems()
    }

    fun addMedia(item: GalleryItem) = addMedia(listOf(item))

    /**
     * An empty list does nothing and yields Unit.
     */
    fun addMedia(items: List<GalleryItem>) = if (items.isNotEmpty()) {
        addMediaItems(items.map { createMediaItemState(it) })
    } else Unit

    /**
     * Cancelling the job makes its await in process throw CancellationException. That exception is
     * swallowed there, so the rest of the batch continues.
     */
    fun deleteMediaItem(item: MediaItem) {
        mediaMap.remove(item.id)
        processingJobs.remove(item.id)?.cancel()
        updateMediaItemsData()
    }

    fun clearErrorMediaItems() {
        // filter copies the matching entries into a list first, so the map is not changed while it
        // is being iterated.
        mediaMap.entries.filter { it.value.processState.isError }.forEach {
            deleteMediaItem(it.value.mediaItem)
        }
        updateMediaItemsData()
    }

    fun clearAllMediaItems() {
        cancelMediaItemsProcessing()
        mediaMap.clear()
        updateMediaItemsData()
    }

    private fun addMediaItems(items: List<MediaItemState>) {
        // Items whose id is already present are dropped. If every item is a duplicate, nothing is
        // published or processed.
        val newItems = items.filter {  mediaMap.contains(it.mediaItem.id).not() }
        if (newItems.isEmpty()) {
            return
        }
        mediaMap.putAll(newItems.associateBy { it.mediaItem.id })
        updateMediaItemsData()
        processMediaItems(newItems)
    }

    // When account is changed, all items are reset to pending
    // and need to be verified/compressed according to new account settings
    private fun refreshMediaItems() {
        // Takes the snapshot before clearAllMediaItems empties the map. Each copy keeps its
        // current MediaItem, including a uri that compression replaced.
        val items = mediaMap.values.map { it.copy(processState = ProcessState.PENDING) }
        clearAllMediaItems()
        addMediaItems(items)
    }

    private fun processMediaItems(items: List<MediaItemState>) {
        processingScope.launch {
            // Every item in the batch is shown as IN_PROCESS before verification starts. The list
            // passed on below still carries the PENDING states.
            mediaMap.putAll(items.map { it.copy(processState = ProcessState.IN_PROCESS) }.associateBy { it.mediaItem.id })
            updateMediaItemsData()

            val verifiedItems = verifyMediaItems(items)
            // Only items that verify left IN_PROCESS are compressed. By that rule these are always
            // images.
            compressMediaItems(verifiedItems)
        }
    }

    private suspend fun verifyMediaItems(items: List<MediaItemState>): List<MediaItemState> =
        process(items) { verify(it) }

    private suspend fun compressMediaItems(items: List<MediaItemState>): List<MediaItemState> {
        val imageItems = items.filter {
            // The containsKey check skips items that were deleted while verification was running.
            it.processState == ProcessState.IN_PROCESS && it.mediaItem.mediaType == MediaType.IMAGE &&
                mediaMap.containsKey(it.mediaItem.id)
        }
        if (imageItems.isEmpty()) {
            return emptyList()
        }
        return process(imageItems) { compress(it) }
    }

    // Runs the processor on all items in parallel and finishes once all items are processed
    private suspend fun process(
        items: List<MediaItemState>,
        processor: suspend (MediaItemState) -> MediaItemState
    ): List<MediaItemState> = coroutineScope {
        items.map { item ->
            async {
                val key = item.mediaItem.id
                // The job is started in processingScope, not as a child of the surrounding
                // coroutineScope. Cancelling it therefore does not cancel its siblings. Each
                // finished result is written to the map and published right away.
                val job = processingScope.async {
                    processor(item).apply {
                        mediaMap[this.mediaItem.id] = this
                        updateMediaItemsData()
                    }
                }.also { processingJobs[key] = it }

                try {
                    // A job that finishes normally removes its own entry from processingJobs.
                    job.await().also {
                        processingJobs.remove(key)
                    }
                } catch (e: CancellationException) {
                    // A deleted item's job is cancelled alone; the rest of the batch goes on.
                    if (!job.isCancelled) throw e
                    // If the outer coroutine was itself cancelled, for example by
                    // clearAllMediaItems, this rethrows instead of returning null. Null results
                    // from cancelled items are dropped by filterNotNull.
                    ensureActive()
                    null
                }
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * Runs on Dispatchers.Default. Example: a non-image file of 600000 bytes with an upload limit
     * of 524288 fails the size check and becomes ERROR.
     */
    private suspend fun verify(item: MediaItemState): MediaItemState = withContext(Dispatchers.Default) {
        val mediaItem = updateMetadata(item.mediaItem)
        val itemState = if (isSizeValid(mediaItem).not()) {
            if (mediaItem.mediaType == MediaType.IMAGE) {
                // Image item might need compression, so keep it in-process
                ProcessState.IN_PROCESS
            } else ProcessState.ERROR
        } else ProcessState.READY

        item.copy(
            mediaItem = mediaItem,
            processState = itemState
        )
    }

    private suspend fun compress(item: MediaItemState): MediaItemState = withContext(Dispatchers.Default) {
        LOG.debug("compressMediaItems: onItemIn $item")

        val mediaItem = item.mediaItem
        // Returns null when compression fails, and the item then becomes ERROR with its original
        // uri kept.
        val uri = compressImage(mediaItem.uri)
        val processedItem =
            if (uri != null) {
                val compressedMediaItem = mediaItem.copy(
                    uri = uri,
                    metaData = mediaItem.metaData.copy(
                        fileName = getFileName(uri),
                        fileSize = getFileSize(uri)
                    )
                )

                item.copy(mediaItem = compressedMediaItem, processState = ProcessState.READY)
            } else {
                item.copy(mediaItem = mediaItem, processState = ProcessState.ERROR)
            }

        processedItem.also {
            LOG.debug("compressMediaItems: onItemOut $it")
        }
    }

    internal fun updateMetadata(mediaItem: MediaItem) = mediaItem.copy(
        metaData = mediaItem.metaData.copy(
            fileName = getFileName(mediaItem.uri),
            fileSize = getFileSize(mediaItem.uri)
        )
    )

    internal fun compressImage(original: Uri): Uri? {
        // Copies the original into the cache and compresses that copy using imageSizeParams. The
        // cached uri is returned only when the compressor reports success. It returns null if the
        // name lookup or the cache copy fails.
        val fileName = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), original) ?: return null

        val uri = FileStorageManager.getInstance().saveToCache(original, fileName) ?: return null
        val result = imageCompressor.compress(uri, imageSizeParams)
        return uri.takeIf { result }
    }

    private fun getFileName(uri: Uri): String {
        val name = if (isVirtualFile(uri)) {
            FileUtil.getVirtualFileNameFromUri(AndroidUtil.getContext(), uri)
        } else {
            FileUtil.getFileNameFromUri(AndroidUtil.getContext(), uri)
        }
        // Falls back to a localized placeholder when no name can be resolved.
        return name ?: AndroidUtil.getResources().getString(R.string.unknown_file_name)
    }

    private fun getFileSize(uri: Uri) = FileStorageManager.getInstance().let {
        if (isVirtualFile(uri)) {
            it.getVirtualFileSize(uri)
        } else it.getFileSize(uri)
    }

    /**
     * The virtual-file check is only attempted on API 24 and above. On older versions every uri is
     * treated as a regular file.
     */
    private fun isVirtualFile(uri: Uri) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && FileUtil.isVirtualFile(uri)

    private fun isSizeValid(item: MediaItem): Boolean {
        // Empty metadata counts as invalid. An image then goes on to compression, and any other
        // type becomes ERROR.
        if (item.metaData.isEmpty) {
            return false
        }

        return when (item.mediaType) {
            MediaType.IMAGE -> {
                // Any positive max resolution makes every image invalid, so it is always
                // compressed. Otherwise an image is invalid when its size is at or above the
                // limit; with a limit of 512000, a 512000-byte file is invalid.
                if (   imageSizeParams.maxResolution > 0
                    || (imageSizeParams.maxSize > 0 && imageSizeParams.maxSize <= item.metaData.fileSize)) {
                    false
                } else true
            }
            else -> {
                (maxUploadSize <= 0 || maxUploadSize > item.metaData.fileSize)
            }
        }
    }

    private fun createMediaItemState(item: GalleryItem): MediaItemState = MediaItemState(
        mediaItem = MediaItem(item.uri, item.mediaType),
        processState = ProcessState.PENDING
    )

    private fun updateMediaItemsData() {
        // Publishes a new list snapshot with setValue, which LiveData requires on the main thread.
        mediaItemsInfo.value = mediaMap.values.toList()
    }

    private fun cancelMediaItemsProcessing() {
        // Cancels every child coroutine of the owner's lifecycle scope, not only the ones this
        // class started.
        processingScope.coroutineContext.cancelChildren()
        processingJobs.clear()
    }
}
