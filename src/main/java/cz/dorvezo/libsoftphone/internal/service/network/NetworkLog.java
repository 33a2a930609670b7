package cz.dorvezo.libsoftphone.internal.service.network;

import cz.dorvezo.ali.Log;

/**
 * Logs of the SDK network service share the "Network" tag, each class in its own scope.
 */
public final class NetworkLog {
    private static final Log LOG = new Log("Network");

    private NetworkLog() {
    }

    public static Log createLog(Class<?> cls) {
        return LOG.scopedFor(cls);
    }
}
