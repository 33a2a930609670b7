package cz.dorvezo.libsoftphone.messaging;

import cz.dorvezo.ali.JNI;

/**
 * Told when a change of a group chat (properties or members) ends.
 */
@JNI
@FunctionalInterface
public interface ModifyGroupChatResultCallback {
    /**
     * @param requestId id returned by the request
     * @param success   whether the server accepted the change; see
     *                  {@code Instance.GroupManagement.getErrorMessage} otherwise
     */
    @JNI
    void onResult(int requestId, boolean success);
}
