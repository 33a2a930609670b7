package cz.dorvezo.libsoftphone.filestorage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.FileNotFoundException;

/**
 * File helpers for the engine.
 */
public final class FileUtil {
    private static final Log LOG = new Log(FileUtil.class);

    private FileUtil() {}

    /**
     * Opens the content and hands its file descriptor over to the caller, who must close it.
     *
     * @param mode "r", "w", "rw", ... as for {@link android.content.ContentResolver#openFileDescriptor}
     * @return the descriptor, or null when the content cannot be opened
     */
    public static Integer getNativeFileDescriptor(Uri uri, String mode) {
        try {
            final ParcelFileDescriptor descriptor = AndroidUtil.getContext().getContentResolver().openFileDescriptor(uri, mode);
            return descriptor == null ? null : descriptor.detachFd();
        } catch (FileNotFoundException | SecurityException | IllegalArgumentException e) {
            LOG.error("Cannot open %s: %s", uri, e);
            return null;
        }
    }
}
