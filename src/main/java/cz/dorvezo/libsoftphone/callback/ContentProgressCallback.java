package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.JNI;

/**
 * Told about the progress of content uploads or downloads.
 */
@JNI
@FunctionalInterface
public interface ContentProgressCallback {
    /**
     * @param contentId the content being transferred
     * @param done      bytes transferred so far
     * @param total     size of the content in bytes, or -1 when unknown
     */
    @JNI
    void onContentProgress(long contentId, long done, long total);
}
