package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class EventAttachment extends Pointer implements cz.dorvezo.libsoftphone.data.push.MessageVariant.DorvezoAttachment {

    /**
     * Status codes stored through setStatus. Of these, only INVALID affects isContentValid.
     */
    public static class Status {
        /**
         * Attachment was just added (by user or by network). This is the default.
         */
        public static final int INITIAL = 0;

        /**
         * Attachment is being uploaded to the server.
         * This status value makes sense only for outgoing messages.
         */
        public static final int UPLOADING = 1;
        /**
         * Attachment has been uploaded to the server.
         * This status value makes sense only for outgoing messages.
         */
        public static final int UPLOADED = 2;
        /**
         * Local content is being downloaded from the network.
         */
        public static final int DOWNLOADING = 3;
        /**
         * Local content is in place and the file transfer is over.
         */
        public static final int DOWNLOADED = 4;
        /**
         * Upload is queued.
         */
        public static final int UPLOAD_QUEUED = 5;
        /**
         * Upload failed (temporarily).
         */
        public static final int UPLOAD_FAILED = 6;
        /**
         * Download failed (temporarily).
         */
        public static final int DOWNLOAD_FAILED = 7;
        /**
         * Download is queued.
         */
        public static final int DOWNLOAD_QUEUED = 8;
        /**
         * File transfer was canceled by the user.
         */
        public static final int CANCELLED = 9;
        /**
         * Content is invalid.
         */
        public static final int INVALID = 10;

        @Retention(RetentionPolicy.SOURCE)
        public @interface Value {}
    }


    @JNI private native void construct(String contentName, String path);
    @JNI private native File setLocalThumbnail(String path);
    @JNI private native File setNetworkThumbnail(String path);

    /**
     * Thumbnails go under the %previews% placeholder. For example "thumb.jpg" becomes
     * "%previews%/thumb.jpg" with the Android separator.
     */
    public File createLocalThumbnail(String fileName) {
        return setLocalThumbnail(createPath(EXPANDABLE_ATTACHMENT_THUMBNAIL_PATH, fileName));
    }

    public File createNetworkThumbnail(String fileName) {
        return setNetworkThumbnail(createPath(EXPANDABLE_ATTACHMENT_THUMBNAIL_PATH, fileName));
    }

    /**
     * Only native code can reach this constructor, and it builds no native object.
     */
    @JNI private EventAttachment() { }

    private static final String EXPANDABLE_ATTACHMENT_PATH = "%files%";
    private static final String EXPANDABLE_ATTACHMENT_THUMBNAIL_PATH = "%previews%";

    /**
     * The file path is prefixed with the %files% placeholder before the native object is built. A
     * path that already starts with a separator ends up with two.
     */
    public EventAttachment(String contentType, String filePath) {
        construct(contentType, createPath(EXPANDABLE_ATTACHMENT_PATH, filePath));
    }
    @JNI public native long getId();
    @JNI public native String getDescription();
    @JNI public native void setDescription(String description);
    @JNI public native String getContentType();
    @JNI public native long getContentLength();
    @JNI public native File getContent();
    @JNI public native File getLocalThumbnail();
    @JNI public native File getNetworkThumbnail();

    /**
     * Returns the original filename from the filesystem of the sender.
     */
    @JNI public native String getOriginalFilename();

    @JNI public native void setOriginalFilename(String filename);
    @JNI public native String getAttribute(String name);
    @JNI public native int getStatus();
    @JNI public native void setStatus(int status);
    @JNI public native EventAttachment copyAsNew();

    /**
     * Valid means not marked INVALID and having a content type.
     */
    public boolean isContentValid() {
        return getStatus() != Status.INVALID && getContentType() != null;
    }

    /**
     * Also requires the content file to exist on disk.
     */
    public boolean isContentAvailable() {
        return isContentValid() && getContent() != null && getContent().exists();
    }

    /**
     * Matches on the MIME type prefix. A null content type gives false.
     */
    public boolean isImage() {
        return getContentType() != null && getContentType().startsWith("image/");
    }

    public boolean isVideo() {
        return getContentType() != null && getContentType().startsWith("video/");
    }

    /**
     * Joins a placeholder and a name with the platform file separator and leaves the placeholder
     * unexpanded.
     */
    private String createPath(String expandable, String name) {
        return expandable + File.separator + name;
    }
}
