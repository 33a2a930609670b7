package cz.dorvezo.libsoftphone.event;

import androidx.annotation.Keep;

import cz.dorvezo.ali.JNI;

/**
 * History event of a file sent or received.
 */
@Keep
public final class FileTransferEvent extends Event {
    /* used to create Java wrappers for existing native objects */
    @JNI
    private FileTransferEvent(Void dummy) { }
}
