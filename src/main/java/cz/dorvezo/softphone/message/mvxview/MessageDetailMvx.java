/*
 * Defines the conversation screen's list model: an immutable snapshot of one conversation's
 * messages, with the unread count worked out once at construction.
 */
package cz.dorvezo.softphone.message.mvxview;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.MessageUtil;

/**
 * The conversation screen's view: what it shows of a conversation.
 */
public interface MessageDetailMvx {

    /**
     * The messages of one conversation, oldest first, with how many of them are unread.
     */
    class ConversationListModel {

        private final List<MessageEvent> mMessages;
        private final int mUnreadCount;

        public ConversationListModel(@NonNull List<MessageEvent> messages) {
            // The copy keeps the model independent of later changes to the caller's list.
            mMessages = Collections.unmodifiableList(new ArrayList<>(messages));
            int unread = 0;
            // Counted over the given messages with MessageUtil.isMessageUnread; with an empty
            // list, as from empty(), the count is 0.
            for (MessageEvent event : messages) {
                if (MessageUtil.isMessageUnread(event))
                    unread++;
            }
            mUnreadCount = unread;
        }

        public static ConversationListModel empty() {
            return new ConversationListModel(Collections.emptyList());
        }

        /**
         * Throws IndexOutOfBoundsException for positions outside 0 to getCount() - 1.
         */
        public MessageEvent getItem(int position) {
            return mMessages.get(position);
        }

        public int getCount() {
            return mMessages.size();
        }

        public int getUnreadCount() {
            return mUnreadCount;
        }
    }
}
