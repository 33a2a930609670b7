/*
 * Engine stand-in (not the real engine): the engine's event store - the history of calls and messages,
 * the streams (conversations) they belong to, drafts and typing indications - kept in memory. The
 * shadows of Event, EventStream, EventAttachment and Instance.Events work on it. Its public methods let
 * a test play the network's part (a message, with files, or a typing indication arrives). The content
 * of a file that arrives is downloaded from where the network holds it (a file: or http: URL).
 */
package cz.dorvezo.stubs;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.callback.ContentStatusCallback;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.ComposingInfo;
import cz.dorvezo.libsoftphone.event.DeliveryStatus;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StorageStatus;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class EventStore {
    /** Key of the one stream that holds every call when the legacy call history is in use. */
    static final String LEGACY_CALL_HISTORY_KEY = ":callHistory";

    /** Attribute that hides an event from queries asking for visible events. */
    static final String HIDDEN = "hidden";

    /** Stored events by id (drafts are not among them). */
    static final Map<Long, Event> events = new LinkedHashMap<>();
    /** Every stream handed out, one object a key, so that callers may compare streams with equals. */
    static final Map<String, EventStream> streams = new LinkedHashMap<>();
    /** The draft of each stream, by stream key; drafts stay new events. */
    static final Map<String, Event> drafts = new LinkedHashMap<>();
    /** Typing indications of remote parties that are active now. */
    static final List<InboundComposingInfo> composing = new ArrayList<>();
    /** Typing indications this side sent, oldest first. */
    static final List<ComposingInfo> sentComposing = new ArrayList<>();
    /** Who is told how content transfers go (addContentDownloadProgressCallback), by their handle. */
    static final Map<Handle, ContentProgressCallback> downloadProgress = new LinkedHashMap<>();
    /** The engine's thread for content transfers. */
    private static final ExecutorService TRANSFERS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "content-transfers");
        thread.setDaemon(true);
        return thread;
    });

    private static long nextEventId = 1;
    private static long nextAttachmentId = 1;
    private static int nextGeneratedStream = 1;

    private EventStore() {
    }

    static void reset() {
        events.clear();
        streams.clear();
        drafts.clear();
        composing.clear();
        sentComposing.clear();
        downloadProgress.clear();
        nextEventId = 1;
        nextAttachmentId = 1;
        nextGeneratedStream = 1;
    }

    // ------------------------------------------------------------------------------------------
    // Test helpers: the network's part
    // ------------------------------------------------------------------------------------------

    /**
     * A text message from {@code from} arrives on {@code account}: it is stored in the single stream
     * of the sender and the observer is told (onNewEvent, onEventsChanged). Each of {@code contentUrls}
     * (a file: or http: URL; its name gives the content type) is a file attached to it, which the
     * engine then downloads at once, as it does for files that arrive.
     */
    public static MessageEvent receiveMessage(String account, String from, String body, String... contentUrls) {
        StreamParty party = new StreamParty(from).match(account);
        MessageEvent message = new MessageEvent();
        message.setStream(single(party, true));
        message.addRemoteUser(party.toRemoteUser());
        message.setDirection(Event.Direction.INCOMING);
        message.setAccount(account);
        message.setSender(from);
        message.setBody(body);
        ShadowMessageEvent shadow = Shadow.extract(message);
        shadow.subtype = MessageEvent.Subtype.IM;
        shadow.timestamp = now();
        for (String url : contentUrls)
            message.addAttachment(arrived(url));
        store(message);
        Notify.observer(o -> o.onNewEvent(message));
        changed(Collections.singletonList(message), null, null);
        for (int i = 0; i < message.getAttachmentCount(); i++)
            download(message, message.getAttachmentAt(i), null);
        return message;
    }

    /** A file of an arriving message: not here yet, kept under its own folder with the name it was sent with. */
    private static EventAttachment arrived(String url) {
        String name = new File(url.replaceFirst("[?#].*$", "")).getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        EventAttachment attachment = new EventAttachment(type != null ? type : "application/octet-stream", name);
        ShadowEventAttachment shadow = Shadow.extract(attachment);
        shadow.contentPath = "%files%" + File.separator + shadow.id + File.separator + name;
        shadow.source = url;
        shadow.sourceLength = size(url);
        shadow.status = EventAttachment.Status.DOWNLOAD_QUEUED;
        return attachment;
    }

    /** Whether the content can be fetched: it came from the network and is not here, nor on its way. */
    static boolean canDownload(EventAttachment attachment) {
        ShadowEventAttachment shadow = Shadow.extract(attachment);
        return shadow.source != null && !attachment.isContentAvailable()
                && shadow.status != EventAttachment.Status.DOWNLOADING;
    }

    /**
     * Instance.Events.downloadContent: the attachment is DOWNLOADING at once, its file made empty; the
     * engine's transfer thread then copies it from its source, telling the progress callbacks of each
     * chunk. At the end the attachment is DOWNLOADED (or DOWNLOAD_FAILED), the observer and the status
     * callback are told, and the progress callbacks get the final count. Callbacks come on the main
     * looper.
     */
    static void download(Event message, EventAttachment attachment, ContentStatusCallback callback) {
        ShadowEventAttachment shadow = Shadow.extract(attachment);
        long id = shadow.id;
        attachment.setStatus(EventAttachment.Status.DOWNLOADING);
        message.save();
        File target = attachment.getContent();
        try {
            target.getParentFile().mkdirs();
            new FileOutputStream(target).close();
        } catch (IOException e) {
            // The transfer fails below, as it cannot write the file either.
        }
        TRANSFERS.execute(() -> {
            boolean done = fetch(shadow.source, target, id);
            long size = done ? target.length() : 0;
            Notify.later(() -> {
                attachment.setStatus(done ? EventAttachment.Status.DOWNLOADED : EventAttachment.Status.DOWNLOAD_FAILED);
                message.save();
                if (callback != null)
                    callback.onContentStatus(id, done);
                if (done)
                    progress(id, size, size);
            });
        });
    }

    /** The size of the content at the URL (for http, as a HEAD request tells it); -1 when it cannot be told. */
    private static long size(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).setRequestMethod("HEAD");
            return connection.getContentLengthLong();
        } catch (IOException e) {
            return -1;
        }
    }

    private static boolean fetch(String url, File target, long contentId) {
        if (url == null || target == null)
            return false;
        try {
            URLConnection connection = new URL(url).openConnection();
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long sofar = done;
                    Notify.later(() -> progress(contentId, sofar, total));
                }
            }
            return true;
        } catch (IOException e) {
            target.delete();
            return false;
        }
    }

    private static void progress(long contentId, long done, long total) {
        for (Map.Entry<Handle, ContentProgressCallback> entry : new ArrayList<>(downloadProgress.entrySet())) {
            ShadowPointer handle = Shadow.extract(entry.getKey());
            if (!handle.closed)
                entry.getValue().onContentProgress(contentId, done, total);
        }
    }

    /**
     * Sending a posted message fails on the network: its result becomes SEND_FAILED, its
     * recipients' status ERROR, and the observer is told (onEventsChanged).
     */
    public static void sendingFailed(MessageEvent message) {
        ShadowMessageEvent shadow = Shadow.extract(message);
        shadow.result = MessageEvent.Result.SEND_FAILED;
        for (RemoteUser user : shadow.remoteUsers)
            user.setDeliveryStatus(DeliveryStatus.ERROR);
        changed(Collections.singletonList(message), null, null);
    }

    /** A remote party starts ({@code active}) or stops typing in a stream; the observer is told. */
    public static void receiveComposing(String streamKey, String sender, boolean active) {
        composing.removeIf(info -> info.streamKey.equals(streamKey) && info.sender.equals(sender));
        InboundComposingInfo info = new InboundComposingInfo(streamKey, active, sender);
        if (active)
            composing.add(info);
        Notify.observer(o -> o.onComposingInfo(info));
    }

    /** The typing indications this side sent (Instance.Events.sendComposingInfo), oldest first. */
    public static List<ComposingInfo> getSentComposingInfos() {
        return new ArrayList<>(sentComposing);
    }

    // ------------------------------------------------------------------------------------------
    // Time and files
    // ------------------------------------------------------------------------------------------

    /** Wall-clock time on the clock that the app's code sees under Robolectric. */
    static long nowMillis() {
        return org.robolectric.shadows.ShadowSystem.currentTimeMillis();
    }

    static Timestamp now() {
        return Timestamp.fromMilliseconds(nowMillis());
    }

    static long millis(Timestamp timestamp) {
        return timestamp == null ? 0 : timestamp.toMilliseconds();
    }

    static long newAttachmentId() {
        return nextAttachmentId++;
    }

    /**
     * Expands the {@code %files%} (attachments) and {@code %previews%} (thumbnails) placeholders to
     * folders under the app's files dir, creating the folder.
     */
    static String expand(String path) {
        if (path == null)
            return null;
        String[][] places = {{"%files%", "attachments"}, {"%previews%", "previews"}};
        for (String[] place : places) {
            if (path.startsWith(place[0])) {
                File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), place[1]);
                root.mkdirs();
                String rest = path.substring(place[0].length());
                return rest.isEmpty() || rest.startsWith(File.separator)
                        ? root.getPath() + rest : root.getPath() + File.separator + rest;
            }
        }
        return path;
    }

    static File file(String path) {
        return path == null ? null : new File(expand(path));
    }

    // ------------------------------------------------------------------------------------------
    // Shared by the shadows of events and streams
    // ------------------------------------------------------------------------------------------

    /** The status after a change: a stored event or stream is dirty until saved. */
    static int touched(int status) {
        return status == StorageStatus.STORED ? StorageStatus.DIRTY : status;
    }

    /** The element at the index; null for an index out of range. */
    static <T> T at(List<T> list, int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** Removes the element at the index; false for an index out of range. */
    static boolean removeAt(List<?> list, int index) {
        if (index < 0 || index >= list.size())
            return false;
        list.remove(index);
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Streams
    // ------------------------------------------------------------------------------------------

    static ShadowEvent shadow(Event event) {
        return Shadow.extract(event);
    }

    static ShadowEventStream shadow(EventStream stream) {
        return Shadow.extract(stream);
    }

    static boolean isSaved(int status) {
        return status == StorageStatus.STORED || status == StorageStatus.DIRTY;
    }

    /** The stream of this key, made (new, unsaved) when there is none. */
    static EventStream stream(String key) {
        EventStream stream = streams.get(key);
        if (stream == null) {
            stream = ReflectionHelpers.callConstructor(EventStream.class, ClassParameter.from(String.class, key));
            streams.put(key, stream);
        }
        return stream;
    }

    /** A stored stream; null for a key never saved. The legacy call history always exists. */
    static EventStream load(String key) {
        if (key == null)
            return null;
        if (key.equals(LEGACY_CALL_HISTORY_KEY))
            saveQuietly(stream(key));
        EventStream stream = streams.get(key);
        return stream != null && isSaved(shadow(stream).status) ? stream : null;
    }

    static EventStream named(String key, boolean sanitized) {
        if (key == null)
            return null;
        return stream(sanitized || key.startsWith(EventStream.Prefix.NAMED) ? key : EventStream.Prefix.NAMED + key);
    }

    static EventStream generate() {
        return stream(EventStream.Prefix.GENERATED + nextGeneratedStream++);
    }

    /** The one-party stream of {@code party}; null for a party without an address. */
    static EventStream single(StreamParty party, boolean save) {
        String uri = partyUri(party);
        if (TextUtils.isEmpty(uri))
            return null;
        EventStream stream = stream(EventStream.Prefix.SINGLE + uri);
        ShadowEventStream shadow = shadow(stream);
        if (shadow.parties.isEmpty())
            shadow.parties.add(copy(party));
        if (save)
            saveQuietly(stream);
        return stream;
    }

    static String partyUri(StreamParty party) {
        if (party == null)
            return null;
        if (party.genericUri != null)
            return party.genericUri;
        if (party.getCurrentOriginalTransportUri() != null)
            return party.getCurrentOriginalTransportUri();
        return party.cloudUsername != null ? party.cloudUsername.cloudUsername : null;
    }

    static StreamParty copy(StreamParty party) {
        StreamParty copy = new StreamParty(party.getCurrentOriginalTransportUri());
        copy.genericUri = party.genericUri;
        copy.displayName = party.displayName;
        copy.contactLabel = party.contactLabel;
        copy.contactId = party.contactId;
        copy.externalId = party.externalId;
        copy.quickDialRecordId = party.quickDialRecordId;
        copy.buddyUri = party.buddyUri;
        copy.cloudUsername = party.cloudUsername;
        copy.attributes = party.attributes == null ? null : new HashMap<>(party.attributes);
        return copy;
    }

    /** Marks a stream stored without telling anyone (the caller does). */
    static void saveQuietly(EventStream stream) {
        ShadowEventStream shadow = shadow(stream);
        if (shadow.status != StorageStatus.STORED) {
            shadow.status = StorageStatus.STORED;
            streams.put(stream.key, stream);
        }
    }

    static List<Event> inStream(String key) {
        List<Event> list = new ArrayList<>();
        for (Event event : events.values())
            if (key.equals(shadow(event).streamKey))
                list.add(event);
        return list;
    }

    static Timestamp lastEventTimestamp(String key) {
        Timestamp last = null;
        for (Event event : inStream(key)) {
            Timestamp timestamp = shadow(event).timestamp;
            if (last == null || millis(timestamp) > millis(last))
                last = timestamp;
        }
        return last;
    }

    /**
     * Incoming events newer than the stream was last seen: messages of any kind, and calls that
     * were missed.
     */
    static int unreadCount(EventStream stream) {
        long seen = millis(shadow(stream).lastSeen);
        int count = 0;
        for (Event event : inStream(stream.key)) {
            ShadowEvent shadow = shadow(event);
            if (shadow.direction != Event.Direction.INCOMING || isHidden(event) || millis(shadow.timestamp) <= seen)
                continue;
            if (event instanceof CallEvent && (((CallEvent) event).getResult() & CallEvent.Result.MISSED) == 0)
                continue;
            count++;
        }
        return count;
    }

    static boolean matches(EventStream stream, StreamQuery query) {
        if (!isSaved(shadow(stream).status) || inStream(stream.key).isEmpty())
            return false;
        if (query == null)
            return true;
        if (query.withStreamKeys != null && !Arrays.asList(query.withStreamKeys).contains(stream.key))
            return false;
        if (query.withoutStreamKeys != null && Arrays.asList(query.withoutStreamKeys).contains(stream.key))
            return false;
        long last = millis(lastEventTimestamp(stream.key));
        if (query.lastActivityAfter != null && last <= millis(query.lastActivityAfter))
            return false;
        if (query.lastActivityBefore != null && last >= millis(query.lastActivityBefore))
            return false;
        if (query.withParties != null) {
            boolean found = false;
            for (StreamParty party : shadow(stream).parties)
                found |= Arrays.asList(query.withParties).contains(party.genericUri)
                        || Arrays.asList(query.withParties).contains(party.getCurrentOriginalTransportUri());
            if (!found)
                return false;
        }
        // No stream of the stand-in is ever closed.
        return query.state != StreamQuery.State.ONLY_CLOSED;
    }

    /** Matching streams, most recent activity first. */
    static List<EventStream> selectStreams(StreamQuery query) {
        List<EventStream> list = new ArrayList<>();
        for (EventStream stream : streams.values())
            if (matches(stream, query))
                list.add(stream);
        list.sort(Comparator.comparingLong((EventStream s) -> millis(lastEventTimestamp(s.key))).reversed());
        return list;
    }

    // ------------------------------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------------------------------

    static boolean isHidden(Event event) {
        String hidden = shadow(event).attributes.get(HIDDEN);
        return hidden != null && !hidden.equals("0") && !hidden.equals("false");
    }

    static boolean matches(Event event, EventQuery query) {
        if (query == null)
            return true;
        ShadowEvent shadow = shadow(event);
        if (query.streamKey != null && !query.streamKey.equals(shadow.streamKey))
            return false;
        if (query.hidden != null && query.hidden != isHidden(event))
            return false;
        if (query.eventType != null && !query.eventType.isInstance(event))
            return false;
        if (query instanceof CallEventQuery) {
            CallEventQuery calls = (CallEventQuery) query;
            if (calls.directionMask != 0 && (shadow.direction & calls.directionMask) == 0)
                return false;
            if (calls.olderThan != null && millis(shadow.timestamp) >= millis(calls.olderThan))
                return false;
            if (calls.newerThan != null && millis(shadow.timestamp) <= millis(calls.newerThan))
                return false;
            if (calls.remoteUserPattern != null) {
                boolean found = false;
                for (RemoteUser user : shadow.remoteUsers)
                    found |= matchesPattern(user.getTransportUri(), calls.remoteUserPattern);
                if (!found)
                    return false;
            }
        }
        return true;
    }

    /** The address itself, or a pattern in which {@code *} stands for any text. */
    static boolean matchesPattern(String uri, String pattern) {
        if (uri == null)
            return false;
        if (!pattern.contains("*"))
            return uri.equals(pattern);
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0)
                regex.append(".*");
            regex.append(Pattern.quote(part));
        }
        return uri.matches(regex.toString());
    }

    /** Matching stored events, newest first. */
    static List<Event> select(EventQuery query) {
        List<Event> list = new ArrayList<>();
        for (Event event : events.values())
            if (matches(event, query))
                list.add(event);
        list.sort(Comparator.comparingLong((Event e) -> millis(shadow(e).timestamp))
                .thenComparingLong(e -> shadow(e).eventId).reversed());
        return list;
    }

    /** Gives a new event its id and puts it, and its stream, in the store. */
    static void store(Event event) {
        ShadowEvent shadow = shadow(event);
        if (shadow.eventId == 0)
            shadow.eventId = nextEventId++;
        shadow.status = StorageStatus.STORED;
        events.put(shadow.eventId, event);
        if (shadow.streamKey != null)
            saveQuietly(stream(shadow.streamKey));
    }

    /**
     * Instance.Events.post: stores the event as sent (a call starts, a message is sent at once) and
     * tells the observer.
     */
    static int post(Event event) {
        if (event == null)
            return Instance.Events.PostResult.PROCESSING_FAILED;
        ShadowEvent shadow = shadow(event);
        if (shadow.status != StorageStatus.NEW)
            return Instance.Events.PostResult.USED_EVENT;

        String account = shadow.account;
        Json override = event.transients.get(Instance.Events.Transients.ACCOUNT_OVERRIDE);
        if (override != null && override.isString())
            account = override.asString();
        if (TextUtils.isEmpty(account))
            account = Instance.Registration.getDefaultAccountId();
        if (TextUtils.isEmpty(account))
            return Instance.Events.PostResult.NO_ACCOUNT;
        if (event instanceof CallEvent) {
            int asked = ShadowCallHandler.askForChoice((CallEvent) event, account);
            if (asked >= 0)
                return asked;
        }

        EventStream stream = shadow.streamKey == null ? null : stream(shadow.streamKey);
        if (stream == null && !shadow.remoteUsers.isEmpty())
            stream = single(shadow.remoteUsers.get(0).toStreamParty(), true);
        if (stream == null)
            return Instance.Events.PostResult.NO_RECIPIENT;
        ShadowEventStream streamShadow = shadow(stream);
        if (shadow.remoteUsers.isEmpty()) {
            for (StreamParty party : streamShadow.parties)
                if (streamShadow.parties.size() == 1 || !party.hasAttribute(StreamParty.Attributes.IS_ME))
                    shadow.add(party.toRemoteUser());
        }
        if (shadow.remoteUsers.isEmpty())
            return Instance.Events.PostResult.NO_RECIPIENT;
        if (streamShadow.parties.isEmpty() && !stream.key.equals(LEGACY_CALL_HISTORY_KEY))
            for (RemoteUser user : shadow.remoteUsers)
                streamShadow.parties.add(user.toStreamParty());

        shadow.account = account;
        shadow.streamKey = stream.key;
        if (shadow.direction == Event.Direction.UNSPECIFIED)
            shadow.direction = Event.Direction.OUTGOING;
        if (!shadow.timestampSet)
            shadow.timestamp = now();
        if (event instanceof MessageEvent) {
            ShadowMessageEvent message = (ShadowMessageEvent) shadow;
            if (message.subtype == MessageEvent.Subtype.UNKNOWN)
                message.subtype = MessageEvent.Subtype.IM;
            sent(message);
        }
        if (drafts.get(stream.key) == event)
            drafts.remove(stream.key);
        store(event);

        Notify.observer(o -> o.onNewEvent(event));
        if (event instanceof CallEvent)
            CallRepository.placed((CallEvent) event);
        changed(Collections.singletonList(event), null, null);
        return Instance.Events.PostResult.SUCCESS;
    }

    /** The stand-in has nobody to send to: a message counts as sent to the server at once. */
    private static void sent(ShadowMessageEvent message) {
        message.result = MessageEvent.Result.SEND_SUCCESSFUL;
        for (RemoteUser user : message.remoteUsers) {
            user.setDeliveryStatus(DeliveryStatus.SENT);
            user.setTimeSent(now());
        }
    }

    static boolean repost(Event event) {
        if (!(event instanceof MessageEvent) || !isSaved(shadow(event).status))
            return false;
        sent((ShadowMessageEvent) shadow(event));
        shadow(event).status = StorageStatus.STORED;
        changed(Collections.singletonList(event), null, null);
        return true;
    }

    /** Event.save: stores a new event, or writes a changed one. */
    static void save(Event event) {
        ShadowEvent shadow = shadow(event);
        if (shadow.status == StorageStatus.STORED)
            return;
        if (shadow.status == StorageStatus.REMOVED || shadow.status == StorageStatus.BEING_REMOVED)
            return;
        store(event);
        changed(Collections.singletonList(event), null, null);
    }

    /** Takes the events out of the store, marked removed; the caller tells the observer. */
    private static void forget(Collection<Event> removed) {
        for (Event event : removed) {
            ShadowEvent shadow = shadow(event);
            events.remove(shadow.eventId);
            shadow.status = StorageStatus.REMOVED;
        }
    }

    static void remove(Collection<Event> removed) {
        if (removed.isEmpty())
            return;
        forget(removed);
        changed(removed, null, null);
    }

    static void removeStream(String key) {
        List<Event> removed = inStream(key);
        forget(removed);
        drafts.remove(key);
        EventStream stream = streams.remove(key);
        if (stream != null)
            shadow(stream).status = StorageStatus.REMOVED;
        changed(removed, Collections.singletonList(key), null);
    }

    static void removeAll() {
        List<Event> removed = new ArrayList<>(events.values());
        List<String> keys = new ArrayList<>(streams.keySet());
        forget(removed);
        for (EventStream stream : streams.values())
            shadow(stream).status = StorageStatus.REMOVED;
        streams.clear();
        drafts.clear();
        tell(removed, keys, null, true);
    }

    /** Moves the events, parties and attributes of one stream to another key. */
    static void changeStreamKey(String oldKey, String newKey) {
        EventStream old = streams.get(oldKey);
        if (old == null || oldKey.equals(newKey))
            return;
        EventStream target = stream(newKey);
        ShadowEventStream from = shadow(old);
        ShadowEventStream to = shadow(target);
        if (to.parties.isEmpty())
            to.parties.addAll(from.parties);
        from.attributes.forEach(to.attributes::putIfAbsent);
        if (to.lastSeen == null)
            to.lastSeen = from.lastSeen;
        List<Event> moved = inStream(oldKey);
        for (Event event : moved)
            shadow(event).streamKey = newKey;
        Event draft = drafts.remove(oldKey);
        if (draft != null) {
            shadow(draft).streamKey = newKey;
            drafts.putIfAbsent(newKey, draft);
        }
        saveQuietly(target);
        streams.remove(oldKey);
        from.status = StorageStatus.REMOVED;
        Map<String, String> keyChanges = new HashMap<>();
        keyChanges.put(oldKey, newKey);
        changed(moved, Arrays.asList(oldKey, newKey), keyChanges);
    }

    // ------------------------------------------------------------------------------------------
    // Telling the observer
    // ------------------------------------------------------------------------------------------

    static long[] ids(Collection<Event> list) {
        long[] ids = new long[list.size()];
        int i = 0;
        for (Event event : list)
            ids[i++] = shadow(event).eventId;
        return ids;
    }

    /** onEventsChanged for these events, their streams and the further stream keys given. */
    static void changed(Collection<Event> list, Collection<String> streamKeys, Map<String, String> keyChanges) {
        Set<String> keys = new LinkedHashSet<>();
        for (Event event : list)
            if (shadow(event).streamKey != null)
                keys.add(shadow(event).streamKey);
        if (streamKeys != null)
            keys.addAll(streamKeys);
        tell(list, keys, keyChanges, false);
    }

    /** onEventsChanged with these events and stream keys; {@code many}: too many to list, reload all. */
    private static void tell(Collection<Event> list, Collection<String> streamKeys, Map<String, String> keyChanges,
            boolean many) {
        ChangedEvents changedEvents = new ChangedEvents();
        changedEvents.many = many;
        changedEvents.eventIds = ids(list);
        ChangedStreams changedStreams = new ChangedStreams();
        changedStreams.many = many;
        changedStreams.streamKeys = streamKeys.toArray(new String[0]);
        changedStreams.streamKeyChanges = keyChanges;
        Notify.observer(o -> o.onEventsChanged(changedEvents, changedStreams));
    }

    static void streamChanged(EventStream stream) {
        changed(Collections.emptyList(), Collections.singletonList(stream.key), null);
    }
}
