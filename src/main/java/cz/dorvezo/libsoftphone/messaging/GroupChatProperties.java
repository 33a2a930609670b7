package cz.dorvezo.libsoftphone.messaging;

import cz.dorvezo.ali.JNI;

/**
 * Properties of a group chat that {@code Instance.GroupManagement.updateGroupChat} changes; a null
 * field is left unchanged.
 */
public class GroupChatProperties {
    @JNI public String name = null;

    @JNI public GroupChatProperties() {}

    public GroupChatProperties(String name) {
        this.name = name;
    }
}
