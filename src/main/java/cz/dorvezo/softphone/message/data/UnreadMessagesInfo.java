/*
 * Copies a list of unread messages and counts the distinct stream keys among them, so a
 * notification can tell one conversation from several.
 */
package cz.dorvezo.softphone.message.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * The unread messages to notify about, with the number of conversations they belong to.
 */
public class UnreadMessagesInfo {

    private final List<MessageEvent> mUnreadMessageList;
    private final int mConversationCount;

    public UnreadMessagesInfo(List<MessageEvent> unreadMessages) {
        mUnreadMessageList = new ArrayList<>(unreadMessages);
        // Duplicate keys collapse in the set: messages from streams A, A and B give a count of 2,
        // and an empty list gives 0.
        Set<String> keys = new HashSet<>();
        for (MessageEvent event : unreadMessages) {
            keys.add(event.getStreamKey());
        }
        mConversationCount = keys.size();
    }

    public List<MessageEvent> getUnreadMessageList() { return mUnreadMessageList; }

    public int getConversationCount() { return mConversationCount; }

    public boolean isOnlyOneConversationUnread() {
        return mConversationCount == 1;
    }
}
