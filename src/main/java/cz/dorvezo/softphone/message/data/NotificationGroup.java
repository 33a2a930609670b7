/*
 * Holds what one conversation adds to a grouped message notification: the inbox style its lines go
 * into, the title and text shown, the stream key and optional party it belongs to, and a message
 * count. Every field is fixed at construction except the count, which only grows through
 * incrementCount.
 */
package cz.dorvezo.softphone.message.data;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * One conversation in a grouped message notification: its inbox style, title, text and how many
 * messages it holds.
 */
public class NotificationGroup {

    private final NotificationCompat.InboxStyle mStyle;
    private final String mTitle;
    private final String mText;
    private final String mStreamKey;
    @Nullable private final StreamParty mStreamParty;
    /**
     * Starts at one for the message the group was built for, so a group is never empty.
     */
    private int mCount = 1;

    public NotificationGroup(NotificationCompat.InboxStyle style, String title, String text, String streamKey,
                             @Nullable StreamParty streamParty) {
        mStyle = style;
        mTitle = title;
        mText = text;
        mStreamKey = streamKey;
        mStreamParty = streamParty;
    }

    public NotificationCompat.InboxStyle getStyle() { return mStyle; }
    public String getTitle() { return mTitle; }
    public String getText() { return mText; }
    public String getStreamKey() { return mStreamKey; }
    @Nullable public StreamParty getStreamParty() { return mStreamParty; }
    public int getCount() { return mCount; }

    public void incrementCount() {
        mCount++;
    }
}
