package cz.dorvezo.filestorage;

/**
 * Background move of the stored recordings to another location. Its progress notification goes
 * to its own channel, which the notification handler keeps when it resets channels.
 */
public final class RecordingsMigrationWorker {
    public static final String NOTIFICATION_CHANNEL_ID = "RecordingsMigration";

    private RecordingsMigrationWorker() {
    }
}
