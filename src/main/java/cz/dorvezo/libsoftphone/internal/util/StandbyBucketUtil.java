/*
 * Writes the app's App Standby bucket to the log: first the current bucket, then each bucket
 * change recorded in the last ten minutes, read from UsageStatsManager. bucketName turns the
 * bucket integers into readable words for both messages. Any RuntimeException while reading is
 * logged as a warning and not thrown.
 */
package cz.dorvezo.libsoftphone.internal.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import cz.dorvezo.ali.Log;

/**
 * Logs the App Standby bucket of the app, which limits how often the system lets it run in the
 * background (jobs, alarms, network).
 */
public final class StandbyBucketUtil {
    private static final Log LOG = new Log(StandbyBucketUtil.class);

    /**
     * 10 * 60 * 1000 = 600000 ms, computed in int and widened to long.
     */
    private static final long TEN_MINUTES_MS = 10 * 60 * 1000;

    private StandbyBucketUtil() {
    }

    /**
     * Logs the current bucket and every bucket change of the last 10 minutes. Needs API 28; does
     * nothing below.
     */
    public static void logLast10Minutes(Context context) {
        // getAppStandbyBucket, queryEventsForSelf and the bucket-change event need API 28 (P).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        UsageStatsManager manager = context.getSystemService(UsageStatsManager.class);
        if (manager == null) {
            return;
        }
        try {
            LOG.info("Standby bucket: %s", bucketName(manager.getAppStandbyBucket()));
            long now = System.currentTimeMillis();
            // Queries the window from now minus 600000 ms up to now.
            UsageEvents events = manager.queryEventsForSelf(now - TEN_MINUTES_MS, now);
            // A single Event is reused, and getNextEvent overwrites it on each step.
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.getNextEvent(event)) {
                // Other event types in the window are skipped.
                if (event.getEventType() == UsageEvents.Event.STANDBY_BUCKET_CHANGED) {
                    LOG.info("Standby bucket changed to %s at %d", bucketName(event.getAppStandbyBucket()), event.getTimeStamp());
                }
            }
        } catch (RuntimeException e) {
            LOG.warning("Cannot read the standby bucket: %s", e);
        }
    }

    /**
     * Known bucket constants map to words; any other value is logged as its plain number.
     */
    static String bucketName(int bucket) {
        switch (bucket) {
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE: return "active";
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET: return "working set";
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT: return "frequent";
            case UsageStatsManager.STANDBY_BUCKET_RARE: return "rare";
            case UsageStatsManager.STANDBY_BUCKET_RESTRICTED: return "restricted";
            default: return String.valueOf(bucket);
        }
    }
}
