package cz.dorvezo.softphone.message.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * One row of the conversation list: a stream with its newest message (null when the stream has no
 * visible message). An outgoing message that was never sent is the stream's draft (a received
 * message is initial too: no sending was tried for it).
 */
public class MessageItem {

    @Nullable private final MessageEvent mMessageEvent;
    @NonNull private final EventStream mEventStream;

    public MessageItem(@Nullable MessageEvent messageEvent, @NonNull EventStream eventStream) {
        mMessageEvent = messageEvent;
        mEventStream = eventStream;
    }

    @Nullable public MessageEvent getMessageEvent() { return mMessageEvent; }

    @NonNull public EventStream getEventStream() { return mEventStream; }

    public String getStreamKey() {
        return mEventStream.key;
    }

    /** The message's time, or the stream's last event time when there is no message. */
    public Timestamp getTimestamp() {
        return mMessageEvent != null ? mMessageEvent.getTimestamp() : mEventStream.getLastEventTimestamp();
    }

    public boolean isDraft() {
        return mMessageEvent != null && mMessageEvent.isInitial()
                && mMessageEvent.getDirection() != Event.Direction.INCOMING;
    }

    public boolean isUnread() {
        return mEventStream.getUnreadCount() > 0;
    }

    public int getRemoteUserCount() {
        return mMessageEvent != null ? mMessageEvent.getRemoteUserCount() : mEventStream.getStreamPartyCount();
    }

    /** The first remote user of the message, else the stream's first party; null when neither exists. */
    @Nullable
    public RemoteUser getRemoteUser() {
        if (mMessageEvent != null && mMessageEvent.getRemoteUserCount() > 0)
            return mMessageEvent.getRemoteUser(0);
        if (mEventStream.getStreamPartyCount() > 0) {
            StreamParty party = mEventStream.getStreamParty(0);
            return party == null ? null : party.toRemoteUser();
        }
        return null;
    }
}
