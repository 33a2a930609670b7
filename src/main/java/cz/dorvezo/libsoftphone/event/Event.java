package cz.dorvezo.libsoftphone.event;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.ReadOnlyException;
import cz.dorvezo.libsoftphone.Instance;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * {@link Event} represents an entry in the unified message history, which can be a text message,
 * call event, IM message, etc.
 */
@Keep
public class Event extends Pointer {

    /**
     * Direction values are bit flags. Value takes exactly one of them, while Mask also allows
     * INCOMING | OUTGOING, which is 0b11.
     */
    public static final class Direction {
        /**
         * Used when the direction is not specified or unknown.
         * <pre>value = 0b00</pre>
         */
        public static final int UNSPECIFIED = 0b00;
        /**
         * For events received from the network.
         * <pre>value = 0b01</pre>
         */
        public static final int INCOMING = 0b01;
        /**
         * For events sent by the user locally and heading towards the network.
         * <pre>value = 0b10</pre>
         */
        public static final int OUTGOING = 0b10;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({UNSPECIFIED, INCOMING, OUTGOING})
        public @interface Value {
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(flag = true, value = {INCOMING, OUTGOING})
        public @interface Mask {
        }

    }

    /**
     * {@link Transients} represent transient attributes that are not saved but can be freely set and accessed from the UI.
     */
    public static final class Transients {

        /**
         * Dial action information sent with this event. Can be used to supply additional information from the UI.
         */
        public static final String
                DIAL_ACTION = "dialAction";
    }

    public static class Attributes {

        public static final String
                GUI = "gui",
                ACCOUNT_NAME = "accountName";

    }

    @JNI public final Json.Dict transients = new Json.Dict();

    @JNI protected Event() {}
    @JNI public native EventStream getStream();
    @JNI public native String getStreamKey();
    @JNI public native void setStream(EventStream stream);
    @JNI public native long getEventId();
    @JNI public native void setDirection(@Direction.Value int direction);
    @JNI public native int getDirection();
    @JNI public native void setSender(String sender);
    @JNI public native String getSender();
    @JNI public native void setAccount(String account);
    @JNI public native String getAccountId();
    @JNI public native void setTimestamp(Timestamp timestamp);
    @JNI @NonNull public native Timestamp getTimestamp();
    @JNI public native void addRemoteUser(RemoteUser remoteUser) throws ReadOnlyException;
    @JNI public native RemoteUser getRemoteUser(int index);
    @JNI public native void deleteRemoteUser(int index);
    @JNI public native void clearRemoteUsers();
    @JNI public native void removeAttachmentAt(int index);
    @JNI public native void addAttachment(EventAttachment attachment);
    @JNI public native EventAttachment getAttachmentAt(int index);

    /**
     * Returns {@code true} if this is a new event (not saved yet).
     */
    public boolean isNew() { return getStorageStatus() == 0; }
    /**
     * Storage codes are 0 new, 1 stored, 2 dirty, 3 removed and 4 being removed. Each check
     * matches exactly one code.
     */
    public boolean isStored() { return getStorageStatus() == 1; }
    public boolean isDirty() { return getStorageStatus() == 2; }
    public boolean isRemoved() { return getStorageStatus() == 3; }
    public boolean isBeingRemoved() { return getStorageStatus() == 4; }
    @JNI public native void save();
    @JNI public native Event copyAsNew();

    /**
     * Converts the native timestamp, which getTimestamp declares as non-null.
     */
    public Date getDate() {
        return getTimestamp().toDate();
    }

    public String getAccountName() {
        return getAttribute(Attributes.ACCOUNT_NAME);
    }

    public boolean hasAttribute(String name) {
        return getAttribute(name) != null;
    }

    /**
     * Removing an attribute means setting it to null, and hasAttribute uses the same null test.
     */
    public void removeAttribute(String name) {
        setAttribute(name, null);
    }

    @JNI public native int getStorageStatus();
    @JNI public native int getAttachmentCount();
    @JNI public native String getAttribute(String name);
    @JNI public native File getFileAttribute(String name);
    @JNI public native void setAttribute(String name, String value);

    /**
     * Linear scan by attachment id that fetches attachments from native code one at a time. It
     * returns false for an event without attachments.
     */
    public boolean hasAttachment(long id) {
        for(int i = 0; i < getAttachmentCount(); ++i) {
            if(getAttachmentAt(i).getId() == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removal goes through Instance.Events with this event and the id, not through
     * removeAttachmentAt.
     */
    public void removeAttachment(long id) {
        Instance.Events.remove(this, id);
    }

    @JNI @NonNull public native EventAttachment getAttachment(long id);
    @JNI public native int getRemoteUserCount();

    @JNI public static native void saveAll();
}
