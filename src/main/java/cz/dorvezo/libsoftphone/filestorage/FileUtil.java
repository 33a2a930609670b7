package cz.dorvezo.libsoftphone.filestorage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Locale;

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

    /**
     * @return the name without its last extension ("a.b.mp3" gives "a.b"); a name without a dot,
     *         or whose only dot comes first (".nomedia"), is returned as it is
     */
    public static String getFileNameWithoutExtension(String name) {
        if (name == null) {
            return null;
        }
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * @return the media type of the file's MIME type, known from its extension; UNKNOWN without
     *         a known extension
     */
    public static MediaType getMediaType(String fileName) {
        if (fileName == null) {
            return MediaType.UNKNOWN;
        }
        final int dot = fileName.lastIndexOf('.');
        final String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.ROOT));
        }
        return MediaType.fromMimeType(mimeType);
    }
}
