/*
 * Shows a bottom sheet listing media attachments whose processing failed, each with a preview, a
 * type icon, a name, a size and a reason. When the view is created it asks the parent for a
 * MessageMediaPresenter and reads its general and image upload limits. It dismisses itself when
 * neither limit is positive. When the general limit is positive it observes the presenter's item
 * states and hands those in ERROR to the inner adapter, which uses the stored limits to word each
 * size error. Every dismissal, including a tap on the sheet root, is reported back to the parent.
 */
package cz.dorvezo.softphone.message

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MessageMediaErrorDialogBinding
import cz.dorvezo.gui.softphone.databinding.MessageMediaErrorItemBinding
import cz.dorvezo.libsoftphone.internal.MediaType
import cz.dorvezo.softphone.message.data.MediaItem
import cz.dorvezo.softphone.message.mvxview.MessageMediaPresenter
import cz.dorvezo.softphone.util.MediaUtils

class MessageMediaErrorDialog : BottomSheetDialogFragment(), ClientFragment<MessageMediaErrorDialog.DialogInterface> {
    /**
     * Upload limits copied from the presenter. A value of -1 means no positive limit was received,
     * and the adapter reads these values when it builds the error text.
     */
    private var maxFileSize = -1
    private var maxImageSize = -1
    private lateinit var binding: MessageMediaErrorDialogBinding

    interface DialogInterface {
        fun onShowMediaErrorDialog(): MessageMediaPresenter?
        fun onMediaErrorDialogDismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = MessageMediaErrorDialogBinding.inflate(inflater, container, false)
        binding.dialogItems.adapter = FilesAdapter(binding.root.context)
        binding.root.setOnClickListener { dismiss() }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter comes from the parent, so a missing parent or presenter yields null
        // limits, and the check below then closes the dialog.
        val presenter = getParentInterface()?.onShowMediaErrorDialog()
        val maxUploadSize = presenter?.maxUploadSize
        val maxImageUploadSize = presenter?.maxImageUploadSize

        // Null and non-positive limits are treated alike: when both are missing or at most 0,
        // there is no limit to report.
        if (maxUploadSize == null && maxImageUploadSize == null || (maxUploadSize ?: 0 <= 0 && (maxImageUploadSize ?: 0) <= 0)) {
            dismiss()
        }

        if (maxUploadSize != null && maxUploadSize > 0) {
            maxFileSize = maxUploadSize
            binding.dialogTitle.text = AndroidUtil.getResources().getString(R.string.message_media_error_dialog_title)
            // Item states are observed only when the general limit is positive; an image limit on
            // its own just sets maxImageSize.
            presenter!!.mediaItemsInfoLiveData.observe(viewLifecycleOwner) { onMediaItemsUpdate(it) }
        }

        if (maxImageUploadSize != null && maxImageUploadSize > 0) {
            maxImageSize = maxImageUploadSize
        }
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        // The parent is told on every dismissal, whether it comes from a tap on the root or from
        // the limit check in onViewCreated.
        getParentInterface()?.onMediaErrorDialogDismiss()
    }

    private fun onMediaItemsUpdate(updatedItems: List<MessageMediaPresenter.MediaItemState>) {
        // Only items in ERROR state are listed; for example, three item states of which one is
        // ERROR produce a single row.
        val errorItems = updatedItems
            .filter { it.processState == MessageMediaPresenter.ProcessState.ERROR }
            .map { it.mediaItem }

        (binding.dialogItems.adapter as FilesAdapter).refreshData(errorItems)
    }

    override fun getParentInterface(): DialogInterface? {
        return getParentInterface(DialogInterface::class.java, this)
    }

    private inner class FilesAdapter(private val context: Context) : RecyclerView.Adapter<FilesViewHolder>() {

        private val items: ArrayList<MediaItem> = arrayListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilesViewHolder {
            return FilesViewHolder(MessageMediaErrorItemBinding.inflate(LayoutInflater.from(context), parent, false))
        }

        override fun onBindViewHolder(holder: FilesViewHolder, position: Int) {
            val mediaItem = items[position]

            val itemContext = holder.itemView.context

            // Holders are recycled, so any preview load still pending or shown from an earlier
            // item is cleared before this one is bound.
            Glide.with(itemContext).clear(holder.binding.mediaPreview)

            val isPreviewVisible = mediaItem.mediaType == MediaType.IMAGE || mediaItem.mediaType == MediaType.VIDEO

            holder.binding.apply {
                // Empty metadata gets an unavailable message in place of the size message, since
                // there is nothing to compare with a limit.
                errorText.text = if (mediaItem.metaData.isEmpty) {
                    itemContext.getString(R.string.message_media_unavailable_error_title)
                } else {
                    // Images are checked against the image limit when one was received, and
                    // everything else against the general file limit.
                    val maxSize = if (mediaItem.mediaType == MediaType.IMAGE && maxImageSize > 0) maxImageSize else maxFileSize

                    // For example, a VIDEO item always reports maxFileSize even when maxImageSize
                    // is positive, and that value stays -1 when no general limit arrived.
                    itemContext.getString(R.string.message_media_size_error_title, MediaUtils.getSizeInMb(maxSize.toLong()))
                }

                // Only images and videos get a thumbnail, which Glide loads from the item's URI
                // and shows with a placeholder until it is ready.
                if (isPreviewVisible) {
                    mediaPreview.visibility = View.VISIBLE
                    Glide.with(itemContext)
                        .load(mediaItem.uri)
                        .placeholder(R.drawable.image_placeholder)
                        .into(mediaPreview)
                } else {
                    mediaPreview.visibility = View.GONE
                }

                mediaTypeIcon.setImageResource(
                    when (mediaItem.mediaType) {
                        MediaType.IMAGE -> R.drawable.image_file
                        MediaType.VIDEO -> R.drawable.video_file
                        MediaType.AUDIO -> R.drawable.audio_file
                        MediaType.TEXT -> R.drawable.ic_text_file
                        else -> R.drawable.ic_file
                    }
                )

                // An empty file name, or a file size of 0 or less, falls back to an unknown label
                // instead of showing a blank or zero.
                fileName.text = mediaItem.metaData.fileName.ifEmpty {
                    itemContext.getString(R.string.unknown_file_name)
                }

                fileSize.text = if (mediaItem.metaData.fileSize > 0) {
                    itemContext.getString(R.string.file_size_format, MediaUtils.getSizeInMb(mediaItem.metaData.fileSize))
                } else {
                    itemContext.getString(R.string.unknown_file_size)
                }
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Items are copied into the adapter's own list and the whole list is redrawn, because no
         * per-row change information is passed in.
         */
        fun refreshData(items: List<MediaItem>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }
    }

    private class FilesViewHolder(val binding: MessageMediaErrorItemBinding) : RecyclerView.ViewHolder(binding.root)

}
