package cz.dorvezo.libsoftphone.messaging;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * What a new group chat is created with ({@code Instance.GroupManagement.createGroupChat}).
 */
public final class GroupChatMetadata extends GroupChatProperties {
    @JNI public StreamParty[] members = new StreamParty[0];

    @JNI public GroupChatMetadata() {}

    public GroupChatMetadata(String name, StreamParty[] members) {
        super(name);
        this.members = members;
    }
}
