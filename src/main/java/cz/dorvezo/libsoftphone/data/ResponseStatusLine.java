package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Status line of a SIP response, e.g. 486 "Busy Here".
 */
public final class ResponseStatusLine {
    @JNI public int code;
    @JNI public String reason;

    @JNI
    public ResponseStatusLine(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
