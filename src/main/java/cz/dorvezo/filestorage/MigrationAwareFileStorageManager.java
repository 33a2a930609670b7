package cz.dorvezo.filestorage;

import android.net.Uri;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.io.File;

/**
 * Access to stored files that knows whether stored files (recordings) are being moved to another
 * location: while they are, no uri is handed out, because the file may be half copied.
 */
public final class MigrationAwareFileStorageManager {
    private static final Log LOG = new Log(MigrationAwareFileStorageManager.class);
    private static final MigrationAwareFileStorageManager INSTANCE = new MigrationAwareFileStorageManager();

    private volatile boolean mMigrationInProgress;

    private MigrationAwareFileStorageManager() {
    }

    public static MigrationAwareFileStorageManager getInstance() {
        return INSTANCE;
    }

    public boolean isMigrationInProgress() {
        return mMigrationInProgress;
    }

    /**
     * Set by the migration while it runs.
     */
    public void setMigrationInProgress(boolean inProgress) {
        LOG.debug("Migration in progress: " + inProgress);
        mMigrationInProgress = inProgress;
    }

    /**
     * @return the uri of the stored file, or null while a migration runs or when the file has none
     */
    @Nullable
    public Uri getUri(@Nullable File file) {
        if (file == null || mMigrationInProgress)
            return null;
        return FileStorageManager.getInstance().getUri(file);
    }
}
