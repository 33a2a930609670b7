/*
 * Runs as an application service that turns engine callbacks into LiveData that screens observe.
 * onServiceCreated registers the message and composing listeners and two content-progress
 * callbacks, and onServiceStopped undoes all of them. Incoming messages trigger a notification
 * built from the unread messages of all streams; composing events update a shared set of typing
 * stream keys; transfer callbacks become ContentProgressInfo values. Read marking, sending and
 * deleting call the engine directly, and deletes are bracketed by ProcessingInfo values that
 * observers can use to show work in progress.
 */
package cz.dorvezo.softphone.message.handler;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;

/**
 * Messaging service over the engine's event store: marks conversations read, sends and deletes
 * messages, and publishes what is in progress (deletes, drafts, typing, content transfers).
 *
 * The engine here offers no server-side history, so remote fetch and delete-for-me/everyone are
 * not supported: remote deletes fall back to local ones.
 */
public class MessageHandler extends ServiceManager.RuntimeService<Application.Service>
        implements Application.Service, Listeners.OnComposingInfo, Listeners.OnNewMessage {

    private static final Log LOG = new Log(MessageHandler.class);

    /** Told the engine's post result (0 = accepted). */
    public interface OnMessagePosted {
        void onMessagePosted(MessageEvent message, int result);
    }

    /**
     * Each of these starts with a value so observers never read null: ProcessingInfo.empty() means
     * nothing in progress, false means no fetch, an empty set means nobody typing.
     */
    private final MutableLiveData<ProcessingInfo> mDraftsProcessing = new MutableLiveData<>(ProcessingInfo.empty());
    private final MutableLiveData<ProcessingInfo> mStreamsDeleting = new MutableLiveData<>(ProcessingInfo.empty());
    private final MutableLiveData<ProcessingInfo> mMessagesDeleting = new MutableLiveData<>(ProcessingInfo.empty());
    private final MutableLiveData<Boolean> mRemoteFetchInProgress = new MutableLiveData<>(false);
    private final MutableLiveData<Set<String>> mTypingStatus = new MutableLiveData<>(Collections.emptySet());
    /**
     * No initial value: observers get nothing until the first transfer callback arrives.
     */
    private final MutableLiveData<ContentProgressInfo> mContentProgress = new MutableLiveData<>();
    /**
     * Working set of typing stream keys, changed only under its own lock in onComposingInfo;
     * observers only ever get copies of it.
     */
    private final Set<String> mTyping = new HashSet<>();
    /**
     * Handles returned for the progress callbacks, kept so onServiceStopped can close them; null
     * before creation and after stopping.
     */
    private Handle mDownloadProgress;
    private Handle mUploadProgress;

    @Override
    public void onServiceCreated() {
        Application.listeners.register(this);
        mDownloadProgress = Instance.Events.addContentDownloadProgressCallback(this::onContentProgress);
        mUploadProgress = Instance.Events.addContentUploadProgressCallback(this::onContentProgress);
    }

    @Override
    public void onServiceStopped() {
        Application.listeners.unregister(this);
        if (mDownloadProgress != null)
            mDownloadProgress.close();
        if (mUploadProgress != null)
            mUploadProgress.close();
        // Cleared so a repeated stop does not close the same handles twice.
        mDownloadProgress = mUploadProgress = null;
    }

    private void onContentProgress(long contentId, long done, long total) {
        // postValue lets the callback come from a thread other than the main one; when several
        // arrive before the main thread runs, observers see only the latest.
        mContentProgress.postValue(new ContentProgressInfo(contentId, done, total));
    }

    /**
     * An arriving message is announced together with every message still unread, of every
     * conversation: the newest unread incoming messages of each stream, as many as it counts.
     */
    @Override
    public void onNewMessage(MessageEvent messageEvent) {
        // Outgoing and system messages never notify, and nothing happens when the notification
        // service is not running.
        SoftphoneNotificationHandler notifications = getService(SoftphoneNotificationHandler.class);
        if (messageEvent.getDirection() != Event.Direction.INCOMING || notifications == null)
            return;
        List<MessageEvent> unread = new ArrayList<>();
        // Streams with an unread count of zero are skipped without loading their events.
        for (EventStream stream : Instance.Events.fetch(new StreamQuery(), null).streams) {
            int count = stream.getUnreadCount();
            if (count == 0)
                continue;
            EventQuery query = new EventQuery();
            query.streamKey = stream.key;
            query.eventType = MessageEvent.class;
            // Takes incoming messages in the order the query returns them until the stream's
            // unread count is used up: with a count of 2 and events in, out, in, in, the first two
            // incoming ones are taken and the last is skipped.
            for (Event event : Instance.Events.fetch(query).events)
                if (count > 0 && event.getDirection() == Event.Direction.INCOMING) {
                    unread.add((MessageEvent) event);
                    count--;
                }
        }
        // When no unread message is found, no notification is shown even though a message arrived.
        if (!unread.isEmpty())
            notifications.showMessageEventNotification(messageEvent, new UnreadMessagesInfo(unread), NotificationType.MessageGeneral);
    }

    @Override
    public void onComposingInfo(InboundComposingInfo info) {
        // The change and the snapshot happen under one lock, so two callbacks cannot publish sets
        // that miss each other's change.
        synchronized (mTyping) {
            if (info.active)
                mTyping.add(info.streamKey);
            else
                mTyping.remove(info.streamKey);
            // A fresh unmodifiable copy is posted each time; posting mTyping itself would let
            // later changes show through a value observers already hold.
            mTypingStatus.postValue(Collections.unmodifiableSet(new HashSet<>(mTyping)));
        }
    }

    /**
     * Exposed as read-only LiveData so only this class sets the values.
     */
    public LiveData<ProcessingInfo> getDraftsProcessing() { return mDraftsProcessing; }
    public LiveData<ProcessingInfo> getStreamsDeleting() { return mStreamsDeleting; }
    public LiveData<ProcessingInfo> getMessagesDeleting() { return mMessagesDeleting; }
    public LiveData<Boolean> getRemoteFetchInProgress() { return mRemoteFetchInProgress; }
    /** Keys of the streams where the other side is typing. */
    public LiveData<Set<String>> getTypingStatus() { return mTypingStatus; }
    public LiveData<ContentProgressInfo> getContentProgress() { return mContentProgress; }

    /** Marks every stream seen. */
    public void markAllMessagesRead() {
        StreamFetchResult result = Instance.Events.fetch(new StreamQuery());
        if (result == null || result.streams == null)
            return;
        for (EventStream stream : result.streams) {
            // markRead writes only streams that have something unread.
            markRead(stream);
        }
    }

    public void markMessagesRead(@NonNull List<String> streamKeys) {
        for (String key : streamKeys) {
            markMessagesRead(key);
        }
    }

    /** Marks one stream seen and drops its notification. */
    public void markMessagesRead(@NonNull String streamKey) {
        // The notification is cancelled below even when the stream no longer exists.
        EventStream stream = EventStream.load(streamKey);
        if (stream != null)
            markRead(stream);
        SoftphoneNotificationHandler notifications = getService(SoftphoneNotificationHandler.class);
        if (notifications != null)
            notifications.cancelMessageNotification(streamKey);
    }

    private static void markRead(EventStream stream) {
        if (stream.getUnreadCount() > 0) {
            // isMessageUnread in MessageUtil compares incoming message times against this
            // last-seen time, so saving it turns every current message of the stream read.
            stream.setLastSeenNow();
            stream.save();
        }
    }

    public void clearMessageNotifications() {
        SoftphoneNotificationHandler notifications = getService(SoftphoneNotificationHandler.class);
        if (notifications != null)
            notifications.cancelAllMessageNotifications();
    }

    /** No server-side history in this engine. */
    public boolean isRemoteFetchEnabled() {
        return false;
    }

    public void fetchMessagesRemotely() {
        LOG.debug("remote fetch is not supported");
        // Resets the flag at once so anything waiting on a fetch stops; setValue needs the main
        // thread.
        mRemoteFetchInProgress.setValue(false);
    }

    public boolean isDeleteForMeSupported() {
        return false;
    }

    /**
     * Always false, whatever ids are passed.
     */
    public boolean isDeleteForAllSupported(Set<Long> eventIds) {
        return false;
    }

    /** Remote delete is not supported: the streams are deleted locally. */
    public void deleteStreamsRemotely(Set<String> streamKeys, boolean forAll) {
        LOG.debug("remote delete is not supported, deleting locally");
        // forAll has no effect on the local fallback.
        deleteStreamsLocally(streamKeys);
    }

    public void deleteStreamsLocally(Set<String> streamKeys) {
        // setValue needs the main thread and notifies active observers at once, so they see the
        // keys being deleted and then the empty value once the removals finish.
        mStreamsDeleting.setValue(new ProcessingInfo(streamKeys));
        for (String key : streamKeys) {
            Instance.Events.remove(key);
        }
        mStreamsDeleting.setValue(ProcessingInfo.empty());
    }

    /** Removes one attachment of a message from this device. */
    public void deleteAttachmentLocally(long eventId, long attachmentId) {
        // An unknown event id does nothing.
        Event event = Instance.Events.load(eventId);
        if (event == null)
            return;
        Instance.Events.remove(event, attachmentId);
    }

    /** Remote delete is not supported: the attachment is deleted locally. */
    public void deleteAttachmentRemotely(long eventId, long attachmentId, boolean forAll, @Nullable Runnable onDone) {
        Event event = Instance.Events.load(eventId);
        // When the event is missing the deleting state is not set, but it is still reset to empty
        // below.
        if (event != null)
            mMessagesDeleting.setValue(new ProcessingInfo(Collections.singleton(event.getStreamKey())));
        deleteAttachmentLocally(eventId, attachmentId);
        mMessagesDeleting.setValue(ProcessingInfo.empty());
        // onDone runs on the calling thread, after the deleting state is back to empty.
        if (onDone != null)
            onDone.run();
    }

    /**
     * Posts one message to the stream. Attachments are added as files; a message the engine
     * refuses is kept as the stream's draft.
     *
     * @return the engine's post result (0 = accepted), or -1 when the stream does not exist
     */
    public int sendMessage(@Nullable String text, @NonNull String streamKey, @Nullable String accountId,
                           @Nullable String subject, @Nullable Collection<GalleryItem> items,
                           @Nullable OnMessagePosted callback) {
        // On a missing stream no message is built and the callback is not called.
        EventStream stream = EventStream.load(streamKey);
        if (stream == null) {
            LOG.warning("no stream " + streamKey);
            return -1;
        }
        MessageEvent message = new MessageEvent();
        message.setStream(stream);
        message.setDirection(Event.Direction.OUTGOING);
        if (accountId != null)
            message.setAccount(accountId);
        if (subject != null)
            message.setSubject(subject);
        // A null text becomes an empty body, so a message can carry attachments only.
        message.setBody(text == null ? "" : text);
        if (items != null) {
            for (GalleryItem item : items) {
                EventAttachment attachment = toAttachment(item);
                // Items that cannot be copied are left out instead of failing the whole send.
                if (attachment != null)
                    message.addAttachment(attachment);
            }
        }
        int result = Instance.Events.post(message);
        // A refused message becomes the stream's draft so its text and attachments are kept; an
        // accepted one clears any draft left for the stream.
        if (result != 0)
            Instance.Events.saveDraft(message);
        else
            Instance.Events.removeDraft(streamKey);
        // The callback runs on the caller's thread before returning, with the same result the
        // method returns.
        if (callback != null)
            callback.onMessagePosted(message, result);
        return result;
    }

    /**
     * The item as an attachment of the engine: the engine keeps the content in its own files (the
     * name given is relative to them), so the item is copied there, under a folder of its own that
     * keeps its name. Null when it cannot be read.
     */
    @Nullable
    private static EventAttachment toAttachment(GalleryItem item) {
        Uri uri = item.getUri();
        String name = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), uri);
        // getName keeps only the last path segment, so "docs/photo.jpg" becomes "photo.jpg" and
        // the copy lands directly in its own folder; "." and ".." fall back to "attachment".
        if (name != null)
            name = new File(name).getName();
        if (name == null || name.isEmpty() || name.equals(".") || name.equals(".."))
            name = "attachment";
        // A random folder per attachment lets two items with the same name coexist, giving a
        // relative path such as randomId/photo.jpg.
        EventAttachment attachment = new EventAttachment(item.getMimeType(), UUID.randomUUID() + File.separator + name);
        File file = attachment.getContent();
        InputStream in = FileStorageManager.getInstance().getInputStream(uri);
        // Returning null here makes sendMessage skip this item.
        if (file == null || in == null)
            return null;
        // Creates the random folder, which does not exist yet for a new attachment.
        file.getParentFile().mkdirs();
        // Copies in 8 KB chunks until read reports end of stream; both streams are closed whether
        // the copy succeeds or fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (IOException e) {
            LOG.warning("cannot copy " + uri + ": " + e);
            return null;
        }
        // The original filename is the shortened name alone, without the folder prefix.
        attachment.setOriginalFilename(name);
        return attachment;
    }
}
