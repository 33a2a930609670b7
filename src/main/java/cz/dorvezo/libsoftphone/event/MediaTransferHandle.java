package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.JNI;

/**
 * A running content download ({@code Instance.Events.downloadContent}); closing it cancels the
 * download.
 */
public final class MediaTransferHandle extends Handle {
    @JNI
    private MediaTransferHandle() {
    }
}
