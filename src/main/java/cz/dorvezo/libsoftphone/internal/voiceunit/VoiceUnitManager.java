package cz.dorvezo.libsoftphone.internal.voiceunit;

import cz.dorvezo.ali.Log;

/**
 * The voice unit (call audio) layer: audio routing and its helpers. Its classes log under this
 * tag, each in its own scope.
 */
public final class VoiceUnitManager {
    /** Root log of the voice unit layer; classes use {@code LOG.scopedFor(TheirClass.class)}. */
    public static final Log LOG = new Log(VoiceUnitManager.class);

    private VoiceUnitManager() {
    }
}
