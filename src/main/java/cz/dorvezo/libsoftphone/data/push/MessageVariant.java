package cz.dorvezo.libsoftphone.data.push;

import cz.dorvezo.ali.JNI;

/**
 * Base of the push message kinds that the engine reports through {@code onPushMessageArrived};
 * listeners tell them apart with {@code instanceof}.
 */
public abstract class MessageVariant {
    @JNI
    protected MessageVariant() {}
}
