package cz.dorvezo.softphone.tracking.firebase;

import cz.dorvezo.ali.Log;

/**
 * Crash reporting. This build has no crash reporting service, so a recorded exception is written
 * to the log.
 */
public class FirebaseTracking {
    private static final Log LOG = new Log(FirebaseTracking.class);

    public void recordException(Throwable throwable) {
        LOG.warning("Recorded exception: %s", throwable);
    }
}
