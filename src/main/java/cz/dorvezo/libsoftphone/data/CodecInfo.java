package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * A codec the engine supports. The codec settings list codecs by payload number.
 */
public final class CodecInfo {
    /**
     * RTP payload number, as text (e.g. "0" for PCMU).
     */
    @JNI public String payloadNumber;

    @JNI public String displayName;

    @JNI
    public CodecInfo(String payloadNumber, String displayName) {
        this.payloadNumber = payloadNumber;
        this.displayName = displayName;
    }
}
