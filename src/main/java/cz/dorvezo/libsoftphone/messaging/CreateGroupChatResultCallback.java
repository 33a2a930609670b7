package cz.dorvezo.libsoftphone.messaging;

import cz.dorvezo.ali.JNI;

/**
 * Told when {@code Instance.GroupManagement.createGroupChat} ends.
 */
@JNI
@FunctionalInterface
public interface CreateGroupChatResultCallback {
    /**
     * @param requestId id returned by createGroupChat
     * @param streamKey key of the new group stream, or null when creating failed
     */
    @JNI
    void onResult(int requestId, String streamKey);
}
