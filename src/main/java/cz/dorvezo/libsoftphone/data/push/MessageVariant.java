package cz.dorvezo.libsoftphone.data.push;

import cz.dorvezo.ali.JNI;

/**
 * Base of the push message kinds that the engine reports through {@code onPushMessageArrived};
 * listeners tell them apart with {@code instanceof}.
 */
public abstract class MessageVariant {
    @JNI
    protected MessageVariant() {}

    /**
     * An attachment of a message; the engine's message attachments
     * ({@link cz.dorvezo.libsoftphone.event.EventAttachment}) are of this type.
     */
    public interface DorvezoAttachment {
    }
}
