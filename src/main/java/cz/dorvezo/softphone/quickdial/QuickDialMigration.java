package cz.dorvezo.softphone.quickdial;

import android.content.Context;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

import java.io.File;

/**
 * Moves quick dials of the legacy storage (QuickDial.xml among the app files) into
 * {@link QuickDialStorage}. The legacy file is removed once the engine imported it.
 */
public class QuickDialMigration {
    private static final Log LOG = new Log(QuickDialMigration.class);

    static final String LEGACY_FILE = "QuickDial.xml";

    /**
     * Does nothing when there is no legacy file.
     *
     * @return true when a legacy file was imported
     */
    public static boolean migrate(Context context) {
        File legacy = context.getFileStreamPath(LEGACY_FILE);
        if (legacy == null || !legacy.exists())
            return false;
        if (!importLegacy(legacy.getAbsolutePath())) {
            LOG.warning("Legacy quick dial import failed, keeping " + legacy);
            return false;
        }
        if (!legacy.delete())
            LOG.warning("Cannot delete " + legacy);
        LOG.info("Migrated legacy quick dials");
        return true;
    }

    /**
     * Engine import of a legacy quick-dial file into the current storage.
     */
    @JNI
    private static native boolean importLegacy(String path);
}
