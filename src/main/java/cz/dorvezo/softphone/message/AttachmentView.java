package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

/**
 * The attachment thumbnails of a message bubble, at most two in a row. Tapping one that is not
 * downloaded yet asks the download listener for it; tapping a downloaded one opens the attachment
 * list of the message.
 */
public class AttachmentView extends LinearLayout {

    /** Thumbnails shown at most; the rest are reached through the attachment list. */
    static final int MAX_THUMBNAILS = 2;

    private final ImageLoader mImageLoader;
    @Nullable private ProgressTextView.OnDownloadStartListener mDownloadStartListener;
    private int mPosition = -1;

    public AttachmentView(Context context) {
        this(context, null);
    }

    public AttachmentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mImageLoader = ImageLoader.create(context);
    }

    public void setOnDownloadStartListener(@Nullable ProgressTextView.OnDownloadStartListener listener) {
        mDownloadStartListener = listener;
    }

    /** The adapter position of the message last shown. */
    public int getPosition() {
        return mPosition;
    }

    /** Shows the thumbnails of the message's attachments. */
    public void showAttachment(MessageEvent event, int position) {
        mPosition = position;
        removeAllViews();
        int count = Math.min(event.getAttachmentCount(), MAX_THUMBNAILS);
        for (int i = 0; i < count; i++) {
            final EventAttachment attachment = event.getAttachmentAt(i);
            ImageView thumb = new ImageView(getContext());
            LayoutParams params = new LayoutParams(AttachmentConstant.THUMB_SIZE, AttachmentConstant.THUMB_SIZE);
            params.setMargins(AttachmentConstant.ATTACHMENT_MARGIN / 2, 0, AttachmentConstant.ATTACHMENT_MARGIN / 2, 0);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(thumb, params);
            bindThumbnail(thumb, attachment);
            final long attachmentId = attachment.getId();
            thumb.setOnClickListener(v -> onThumbnailClicked(event, attachment, attachmentId));
        }
    }

    private void bindThumbnail(ImageView thumb, EventAttachment attachment) {
        int placeholder = attachment.isImage() ? R.drawable.image_file
                : attachment.isVideo() ? R.drawable.video_file : R.drawable.ic_file;
        if ((attachment.isImage() || attachment.isVideo()) && attachment.isContentAvailable()) {
            File preview = attachment.getLocalThumbnail() != null ? attachment.getLocalThumbnail() : attachment.getContent();
            mImageLoader.loadPreview(preview, getContext().getDrawable(placeholder), thumb,
                    new Size(AttachmentConstant.THUMB_SIZE, AttachmentConstant.THUMB_SIZE), null, null);
        } else {
            thumb.setImageResource(placeholder);
        }
    }

    private void onThumbnailClicked(MessageEvent event, EventAttachment attachment, long attachmentId) {
        if (!attachment.isContentAvailable()) {
            if (mDownloadStartListener != null)
                mDownloadStartListener.onDownloadRequested(event.getEventId(), new ArrayList<>(Collections.singletonList(attachmentId)), false);
            return;
        }
        Intent intent = new Intent(getContext(), ViewAttachmentActivity.class)
                .putExtra(ViewAttachmentActivity.SELECTED_EVENT_ID, event.getEventId())
                .putExtra(Intent.EXTRA_TITLE, MessageUtil.getChatName(event.getStream()));
        // The list holds the uris that the attachment list makes of the same files (through
        // FileStorage), so it finds the tapped one in it.
        ArrayList<Uri> media = new ArrayList<>();
        for (int i = 0; i < event.getAttachmentCount(); i++) {
            EventAttachment a = event.getAttachmentAt(i);
            Uri uri = (a.isImage() || a.isVideo()) ? FileStorageManager.getInstance().getUri(a.getContent()) : null;
            if (uri != null)
                media.add(uri);
        }
        intent.putParcelableArrayListExtra(ShowMediaActivity.EXTRA_MEDIA_LIST, media);
        getContext().startActivity(intent);
    }

    /** Makes document rows as wide as the bubble. */
    public void adjustDocViewDimensions(int width) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && params.width != width) {
            params.width = width;
            setLayoutParams(params);
        }
    }
}
