package cz.dorvezo.libsoftphone.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Plain int codes. The Value annotation has no IntDef, so any int is accepted where it is used.
 */
public final class DeliveryStatus {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Value {}

    /**
     * Not sent or sent but no status received.
     */
    public static final int UNSPECIFIED = 0;

    /**
     * Sending in progress.
     */
    public static final int PENDING = 1;

    /**
     * Message successfully sent to the server.
     */
    public static final int SENT = 2;

    /**
     * Message successfully delivered to the receiver.
     */
    public static final int DELIVERED = 3;

    /**
     * Message read by the receiver.
     */
    public static final int READ = 4;

    /**
     * Sending failed.
     */
    public static final int ERROR = 5;
}
