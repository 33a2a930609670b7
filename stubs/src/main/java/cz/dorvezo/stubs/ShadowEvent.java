// Engine stand-in for cz.dorvezo.libsoftphone.event.Event (an entry of the engine's history): its fields
// kept in the shadow, storage status (new, stored, dirty, removed), save and copy, through EventStore.
// The shadows of its subclasses (CallEvent, MessageEvent) extend this class.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.StorageStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each setter stores its value in the shadow and calls touch, which takes the next storage status
 * from EventStore.touched, so a change after saving leaves the event dirty until EventStore.save
 * runs. Remote users and attachments record the event as their owner, so their own changes reach
 * it through touchOwner. copyAsNew builds a new event of the same class and copies the fields, the
 * attributes and a fresh copy of each part. It then lets a subclass copy its own fields through
 * copyTo. saveAll saves only the events whose status is DIRTY.
 */
@Implements(Event.class)
public class ShadowEvent extends ShadowPointer {
    long eventId;
    int status = StorageStatus.NEW;
    String streamKey;
    int direction = Event.Direction.UNSPECIFIED;
    String sender;
    String account;
    Timestamp timestamp = EventStore.now();
    /** Whether the timestamp was set by the caller (post keeps it), not taken at construction. */
    boolean timestampSet;
    final List<RemoteUser> remoteUsers = new ArrayList<>();
    final List<EventAttachment> attachments = new ArrayList<>();
    final Map<String, String> attributes = new LinkedHashMap<>();

    Event real() {
        return (Event) realPointer;
    }

    /** A change to a stored event makes it dirty until saved. */
    void touch() {
        status = EventStore.touched(status);
    }

    /** A change to a part (remote user, attachment) of a stored event makes the event dirty. */
    static void touchOwner(Pointer part) {
        Object owner = getOwner(part);
        if (owner instanceof Event)
            ((ShadowEvent) Shadow.extract(owner)).touch();
    }

    void add(RemoteUser user) {
        setOwner(user, realPointer);
        remoteUsers.add(user);
    }

    /** Copies what a subclass adds; copyAsNew calls it on the copy's shadow. */
    void copyTo(ShadowEvent copy) {
    }

    @Implementation
    protected EventStream getStream() {
        return streamKey == null ? null : EventStore.stream(streamKey);
    }

    @Implementation
    protected String getStreamKey() {
        return streamKey;
    }

    @Implementation
    protected void setStream(EventStream stream) {
        if (stream != null)
            EventStore.streams.putIfAbsent(stream.key, stream);
        streamKey = stream == null ? null : stream.key;
        touch();
    }

    @Implementation
    protected long getEventId() {
        return eventId;
    }

    @Implementation
    protected void setDirection(int direction) {
        this.direction = direction;
        touch();
    }

    @Implementation
    protected int getDirection() {
        return direction;
    }

    @Implementation
    protected void setSender(String sender) {
        this.sender = sender;
        touch();
    }

    @Implementation
    protected String getSender() {
        return sender;
    }

    @Implementation
    protected void setAccount(String account) {
        this.account = account;
        touch();
    }

    @Implementation
    protected String getAccountId() {
        return account;
    }

    @Implementation
    protected void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp == null ? EventStore.now() : timestamp;
        timestampSet = timestamp != null;
        touch();
    }

    @Implementation
    protected Timestamp getTimestamp() {
        return timestamp;
    }

    @Implementation
    protected void addRemoteUser(RemoteUser remoteUser) {
        if (remoteUser == null)
            return;
        add(remoteUser);
        touch();
    }

    @Implementation
    protected RemoteUser getRemoteUser(int index) {
        return EventStore.at(remoteUsers, index);
    }

    @Implementation
    protected void deleteRemoteUser(int index) {
        if (EventStore.removeAt(remoteUsers, index))
            touch();
    }

    @Implementation
    protected void clearRemoteUsers() {
        remoteUsers.clear();
        touch();
    }

    @Implementation
    protected int getRemoteUserCount() {
        return remoteUsers.size();
    }

    @Implementation
    protected void removeAttachmentAt(int index) {
        if (EventStore.removeAt(attachments, index))
            touch();
    }

    @Implementation
    protected void addAttachment(EventAttachment attachment) {
        if (attachment == null)
            return;
        setOwner(attachment, realPointer);
        attachments.add(attachment);
        touch();
    }

    @Implementation
    protected EventAttachment getAttachmentAt(int index) {
        return EventStore.at(attachments, index);
    }

    @Implementation
    protected int getAttachmentCount() {
        return attachments.size();
    }

    @Implementation
    protected EventAttachment getAttachment(long id) {
        for (EventAttachment attachment : attachments)
            if (attachment.getId() == id)
                return attachment;
        return null;
    }

    @Implementation
    protected void save() {
        EventStore.save(real());
    }

    @Implementation
    protected Event copyAsNew() {
        Class<? extends Event> type = real().getClass();
        Event copy = type == Event.class
                ? ReflectionHelpers.callConstructor(Event.class)
                : ReflectionHelpers.callConstructor(type, ClassParameter.from(Void.class, null));
        ShadowEvent shadow = Shadow.extract(copy);
        shadow.streamKey = streamKey;
        shadow.direction = direction;
        shadow.sender = sender;
        shadow.account = account;
        shadow.timestamp = new Timestamp(timestamp.value);
        shadow.timestampSet = timestampSet;
        for (RemoteUser user : remoteUsers)
            shadow.add(user.copyAsNew());
        for (EventAttachment attachment : attachments)
            shadow.addAttachment(attachment.copyAsNew());
        shadow.attributes.putAll(attributes);
        copy.transients.putAll(real().transients);
        copyTo(shadow);
        return copy;
    }

    @Implementation
    protected int getStorageStatus() {
        return status;
    }

    @Implementation
    protected String getAttribute(String name) {
        return attributes.get(name);
    }

    @Implementation
    protected File getFileAttribute(String name) {
        return EventStore.file(attributes.get(name));
    }

    @Implementation
    protected void setAttribute(String name, String value) {
        putOrRemove(attributes, name, value);
        touch();
    }

    @Implementation
    protected static void saveAll() {
        for (Event event : new ArrayList<>(EventStore.events.values()))
            if (EventStore.shadow(event).status == StorageStatus.DIRTY)
                EventStore.save(event);
    }
}
