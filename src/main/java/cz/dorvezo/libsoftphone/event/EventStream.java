package cz.dorvezo.libsoftphone.event;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Pointer;

import java.util.ArrayList;
import java.util.List;

/**
 * An event stream representation.
 */
@Keep
public final class EventStream extends Pointer {

    @JNI public native Timestamp getLastEventTimestamp();
    @JNI public native Timestamp getLastSeenTimestamp();
    @JNI public native void setLastSeenTimestamp(Timestamp lastSeen);
    @JNI public native void setLastSeenNow();
    @JNI public native int getUnreadCount();
    @JNI public native boolean isGroupStream();
    @JNI public native String getAttribute(String name);
    @JNI public native void setAttribute(String name, @Nullable String value);

    /**
     * Key prefixes that show how a stream was created. They are checked with startsWith on key.
     */
    public static final class Prefix {

        public static final String
                GENERATED = "gen:",
                NAMED = ":",
                SINGLE = "single:";
    }

    public static class Attributes {

        /**
         * Stream nice name. This should be used only for group (multi-party) stream, since
         * single-party stream should always use {@link StreamParty#getNiceName()} as the display
         * name.
         */
        public static final String
            NAME = "name";

        /**
         * The path from which to load the stream's avatar.
         */
        public static final String
            AVATAR_PATH = "avatarPath";

        /**
         * Stream description. Valid only for group streams (multi-party), similarly as {@link EventStream.Attributes#NAME}.
         */
        public static final String
            DESCRIPTION = "description";

        public static final String
                STREAM_DELETE_SENDING = "streamDeleteSending";

        /**
         * Attribute denoting message in the stream needs user attention
         */
        public static final String ATTENTION = "attention";
    }

    @JNI public final Json.Dict transients = new Json.Dict();

    public final String key;

    /**
     * Only native code creates streams, and key stays fixed for the object's lifetime.
     */
    @JNI private EventStream(String key) {
        this.key = key;
    }

    @JNI public native int getStreamPartyCount();
    @JNI public native StreamParty getStreamParty(int index);
    @JNI public native void addStreamParty(StreamParty streamParty);
    @JNI public native void updateStreamParty(StreamParty streamParty);
    @JNI public native void removeStreamParty(int index);
    @JNI public native void removeStreamParty(String uri);
    @JNI public native void clearStreamParties();
    @JNI public native int getStorageStatus();

    /**
     * The prefixes do not overlap, so at most one of isGenerated, isNamed and isSingle is true for
     * a key.
     */
    public boolean isGenerated() {
        return this.key.startsWith(Prefix.GENERATED);
    }

    public boolean isNamed() {
        return this.key.startsWith(Prefix.NAMED);
    }

    public boolean isSingle() {
        return this.key.startsWith(Prefix.SINGLE);
    }

    /**
     * Storage codes match Event: 1 stored, 2 dirty, 3 removed.
     */
    public boolean isStored() {
        return getStorageStatus() == 1;
    }
    public boolean isDirty() {
        return getStorageStatus() == 2;
    }
    public boolean isRemoved() {
        return getStorageStatus() == 3;
    }

    /**
     * Exact string match against each party's current transport URI. Parties with an empty URI
     * never match, and null is returned when none does.
     */
    @Nullable
    public StreamParty getStreamParty(String arg) {
        for (int i = 0, count = getStreamPartyCount(); i < count; ++i) {
            String strippedUri = getStreamParty(i).getCurrentTransportUri();
            if (!TextUtils.isEmpty(strippedUri) && strippedUri.equals(arg)) {
                return getStreamParty(i);
            }
        }
        return null;
    }

    /**
     * Copies the parties present at call time into a new list. Later changes to the stream do not
     * update this list.
     */
    public List<StreamParty> getStreamParties() {
        List<StreamParty> streamParties = new ArrayList<StreamParty>();
        for (int i = 0, count = getStreamPartyCount(); i < count; ++i) {
            streamParties.add(getStreamParty(i));
        }
        return streamParties;
    }

    /**
     * Removal goes by genericUri, so a party without one is silently left in place.
     */
    public void removeStreamParty(StreamParty streamParty) {
        if (streamParty.genericUri != null) {
            removeStreamParty(streamParty.genericUri);
        }
    }

    public boolean hasAttribute(String name) {
        return getAttribute(name) != null;
    }
    @JNI public native void save();

    /**
     * Load the given stream (by {@link EventStream#key}) from the database.
     * @param key The stream key
     * @return The loaded stream object
     */
    @JNI public static native EventStream load(String key);

    /**
     * Returns the named stream for the given key.
     * @param key The stream key
     * @param sanitized Whether the key is already sanitized.
     * @return The stream
     */
    @JNI public static native EventStream getNamed(String key, boolean sanitized);
    @JNI public static native EventStream generate();

    @JNI public static native EventStream getSingle(StreamParty streamParty, boolean save);
    @JNI public static native void saveAll();

    /**
     * An empty attention value counts the same as no value.
     */
    public boolean isAttentionNeeded() {
        return !TextUtils.isEmpty(getAttribute(Attributes.ATTENTION));
    }

    /**
     * Clears attention by removing the attribute.
     */
    public void setAttentionFree() {
        setAttribute(Attributes.ATTENTION, null);
    }

    public String getAvatarPath() {
        return getExpandableAttribute(Attributes.AVATAR_PATH);
    }

    @JNI public native String  getExpandableAttribute(String attributeName);

}
