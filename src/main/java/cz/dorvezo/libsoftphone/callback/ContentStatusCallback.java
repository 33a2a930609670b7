package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.JNI;

/**
 * Told when a content download ({@code Instance.Events.downloadContent}) ends.
 */
@JNI
@FunctionalInterface
public interface ContentStatusCallback {
    /**
     * @param contentId the downloaded content
     * @param success   whether the content was stored
     */
    @JNI
    void onContentStatus(long contentId, boolean success);
}
