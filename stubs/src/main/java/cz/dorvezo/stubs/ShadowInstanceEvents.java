// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Events (the engine's history and messaging): post,
// fetch, load, remove, drafts, unread counts, stream-key changes and typing indications over the
// in-memory EventStore, telling the observer (onNewEvent, onEventsChanged) as the engine would. There
// is no network: a posted message counts as sent; the content of a file that arrived is downloaded
// from the URL that EventStore.receiveMessage gave it.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Handle;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.callback.ContentStatusCallback;
import cz.dorvezo.libsoftphone.event.ComposingInfo;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MediaTransferHandle;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.SortOrder;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Instance.Events.class)
public class ShadowInstanceEvents {
    @Resetter
    public static void reset() {
        EventStore.reset();
    }

    @Implementation
    protected static int getUnreadCount(StreamQuery query) {
        int count = 0;
        for (EventStream stream : EventStore.selectStreams(query))
            count += EventStore.unreadCount(stream);
        return count;
    }

    /** Newest first; paging.limit 0 (or no paging) gives all. */
    @Implementation
    protected static EventFetchResult fetch(EventQuery query, EventPaging paging) {
        List<Event> list = EventStore.select(query);
        int total = list.size();
        if (paging != null && paging.limit > 0 && paging.limit < total)
            list = list.subList(0, paging.limit);
        return new EventFetchResult(list.toArray(new Event[0]), total);
    }

    /** Streams with events, by their last event: newest first unless paging asks ascending. */
    @Implementation
    protected static StreamFetchResult fetch(StreamQuery query, StreamPaging paging) {
        List<EventStream> list = EventStore.selectStreams(query);
        if (paging != null) {
            if (paging.order == SortOrder.ASCENDING)
                Collections.reverse(list);
            int from = Math.min(Math.max(paging.offset, 0), list.size());
            int to = paging.limit > 0 ? Math.min(from + paging.limit, list.size()) : list.size();
            list = list.subList(from, to);
        }
        return new StreamFetchResult(list.toArray(new EventStream[0]));
    }

    /** The stored events (or drafts) of these ids, in the order asked; unknown ids are left out. */
    @Implementation
    protected static Event[] load(long[] eventIds) {
        List<Event> list = new ArrayList<>();
        for (long id : eventIds) {
            Event event = EventStore.events.get(id);
            if (event == null)
                for (Event draft : EventStore.drafts.values())
                    if (EventStore.shadow(draft).eventId == id && id != 0)
                        event = draft;
            if (event != null)
                list.add(event);
        }
        return list.toArray(new Event[0]);
    }

    @Implementation
    protected static void remove(EventQuery query) {
        EventStore.remove(EventStore.select(query));
    }

    @Implementation
    protected static void remove(StreamQuery query) {
        for (EventStream stream : EventStore.selectStreams(query))
            EventStore.removeStream(stream.key);
    }

    @Implementation
    protected static void removeAll() {
        EventStore.removeAll();
    }

    @Implementation
    protected static void remove(String streamId) {
        if (streamId != null && EventStore.streams.containsKey(streamId))
            EventStore.removeStream(streamId);
    }

    /** Drops the attachment from the event and deletes its file. */
    @Implementation
    protected static void remove(Event event, long contentId) {
        if (event == null)
            return;
        for (int i = 0; i < event.getAttachmentCount(); i++) {
            EventAttachment attachment = event.getAttachmentAt(i);
            if (attachment.getId() == contentId) {
                if (attachment.getContent() != null)
                    attachment.getContent().delete();
                event.removeAttachmentAt(i);
                event.save();
                return;
            }
        }
    }

    @Implementation
    protected static void removeNative(long[] eventIds) {
        List<Event> removed = new ArrayList<>();
        for (long id : eventIds) {
            Event event = EventStore.events.get(id);
            if (event != null)
                removed.add(event);
        }
        EventStore.remove(removed);
    }

    @Implementation
    protected static void changeStreamKey(String oldKey, String newKey) {
        if (oldKey != null && newKey != null)
            EventStore.changeStreamKey(oldKey, newKey);
    }

    @Implementation
    protected static Event fetchDraft(String streamId) {
        return EventStore.drafts.get(streamId);
    }

    @Implementation
    protected static EventFetchResult fetchAllDrafts() {
        Event[] drafts = EventStore.drafts.values().toArray(new Event[0]);
        return new EventFetchResult(drafts, drafts.length);
    }

    @Implementation
    protected static void removeDraft(String streamId) {
        if (EventStore.drafts.remove(streamId) != null)
            EventStore.streamChanged(EventStore.stream(streamId));
    }

    /** One draft a stream, replacing the previous one; it stays a new (unposted) event. */
    @Implementation
    protected static void saveDraft(Event outgoingEvent) {
        if (outgoingEvent == null || outgoingEvent.getStreamKey() == null)
            return;
        EventStore.drafts.put(outgoingEvent.getStreamKey(), outgoingEvent);
        EventStore.streamChanged(outgoingEvent.getStream());
    }

    /** Content that came from the network is fetched from there; other content succeeds only when on disk. */
    @Implementation
    protected static MediaTransferHandle downloadContent(Event msg, long contentId, ContentStatusCallback callback) {
        EventAttachment attachment = msg == null ? null : msg.getAttachment(contentId);
        if (attachment == null)
            return null;
        if (EventStore.canDownload(attachment)) {
            EventStore.download(msg, attachment, callback);
            return ReflectionHelpers.callConstructor(MediaTransferHandle.class);
        }
        boolean available = attachment.isContentAvailable();
        attachment.setStatus(available ? EventAttachment.Status.DOWNLOADED : EventAttachment.Status.DOWNLOAD_FAILED);
        msg.save();
        if (callback != null)
            Notify.later(() -> callback.onContentStatus(contentId, available));
        return ReflectionHelpers.callConstructor(MediaTransferHandle.class);
    }

    @Implementation
    protected static boolean canDownloadContent(Event event, long contentId, boolean isDirect) {
        EventAttachment attachment = event == null ? null : event.getAttachment(contentId);
        return attachment != null && EventStore.canDownload(attachment);
    }

    /** Told of each downloaded chunk until the handle is closed. */
    @Implementation
    protected static Handle addContentDownloadProgressCallback(ContentProgressCallback callback) {
        Handle handle = ReflectionHelpers.callConstructor(Handle.class);
        if (callback != null)
            EventStore.downloadProgress.put(handle, callback);
        return handle;
    }

    /** Nothing is uploaded (a posted message counts as sent at once), so the callback is never called. */
    @Implementation
    protected static Handle addContentUploadProgressCallback(ContentProgressCallback callback) {
        return ReflectionHelpers.callConstructor(Handle.class);
    }

    @Implementation
    protected static int post(Event event) {
        return EventStore.post(event);
    }

    @Implementation
    protected static boolean repost(Event event) {
        return EventStore.repost(event);
    }

    @Implementation
    protected static void sendComposingInfo(ComposingInfo composing) {
        if (composing != null)
            EventStore.sentComposing.add(composing);
    }

    /** Matches the parties of the stream again; returns its key, or null for an unknown stream. */
    @Implementation
    protected static String matchStreamParties(String query) {
        EventStream stream = query == null ? null : EventStore.streams.get(query);
        if (stream == null)
            return null;
        for (StreamParty party : EventStore.shadow(stream).parties)
            party.match(null);
        return stream.key;
    }

    @Implementation
    protected static InboundComposingInfo[] getActiveComposingInfos() {
        return EventStore.composing.toArray(new InboundComposingInfo[0]);
    }
}
