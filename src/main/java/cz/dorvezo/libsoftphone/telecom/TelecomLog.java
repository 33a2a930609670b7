package cz.dorvezo.libsoftphone.telecom;

import cz.dorvezo.ali.Log;

/**
 * Logs of the telecom integration share the tag "Telecom", scoped by class.
 */
public final class TelecomLog {
    private TelecomLog() {
    }

    public static Log createLog(Class<?> c) {
        return new Log("Telecom", c.getName());
    }
}
