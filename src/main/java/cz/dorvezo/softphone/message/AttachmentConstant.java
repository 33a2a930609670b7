package cz.dorvezo.softphone.message;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * Sizes of attachment thumbnails in message bubbles, in pixels.
 */
public final class AttachmentConstant {

    /** Side of one thumbnail. */
    public static final int THUMB_SIZE = AndroidUtil.getResources().getDimensionPixelSize(R.dimen.attachment_thumb_size);

    /** Space around the thumbnails. */
    public static final int ATTACHMENT_MARGIN = AndroidUtil.getResources().getDimensionPixelSize(R.dimen.attachment_margin);

    private AttachmentConstant() {
    }
}
