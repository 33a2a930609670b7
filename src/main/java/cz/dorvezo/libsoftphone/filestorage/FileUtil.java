package cz.dorvezo.libsoftphone.filestorage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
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
     * @return the name with the extension of the MIME type added when it lacks one ("untitled" and
     *         "application/pdf" give "untitled.pdf"); the name as it is for an unknown MIME type
     */
    public static String parseFileName(String name, String mimeType) {
        final String extension = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        if (name == null || extension == null || name.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
            return name;
        }
        return name + "." + extension;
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

    /**
     * @return the MIME type the content resolver reports for a content uri, else the one known
     *         from the name's extension; "application/octet-stream" when neither is known
     */
    public static String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri != null && "content".equals(uri.getScheme())) {
            try {
                mimeType = AndroidUtil.getContext().getContentResolver().getType(uri);
            } catch (RuntimeException e) {
                LOG.error("Cannot get type of %s: %s", uri, e);
            }
        }
        if (mimeType == null && uri != null && uri.getLastPathSegment() != null) {
            final String name = uri.getLastPathSegment();
            final int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            }
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * @return the display name of a content uri, or the last path segment of any other uri; null
     *         when neither is known
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                LOG.error("Cannot query %s: %s", uri, e);
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * A virtual document (no byte stream of its own, API 24+) is named as its file name with the
     * extension of the type it can be exported to.
     */
    public static String getVirtualFileNameFromUri(Context context, Uri uri) {
        final String name = getFileNameWithoutExtension(getFileNameFromUri(context, uri));
        if (name == null) {
            return null;
        }
        final String[] types = context.getContentResolver().getStreamTypes(uri, "*/*");
        final String extension = types == null || types.length == 0 ? null
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(types[0]);
        return extension == null ? name : name + "." + extension;
    }

    /**
     * @return whether the uri is a virtual document of the documents provider (API 24+)
     */
    public static boolean isVirtualFile(Uri uri) {
        final Context context = AndroidUtil.getContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || uri == null || !DocumentsContract.isDocumentUri(context, uri)) {
            return false;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
            return cursor != null && cursor.moveToFirst()
                    && (cursor.getInt(0) & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * @return the MIME type known for the extension of a file name; "application/octet-stream"
     *         when there is none or it is unknown
     */
    public static String getMimeType(String fileName) {
        String mimeType = null;
        final int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * @return the usual extension of a MIME type with a leading dot (".jpg"), or "" when unknown
     */
    public static String getFileExtension(String mimeType) {
        final String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension == null ? "" : "." + extension;
    }

    /**
     * @return the extension of a uri with a leading dot: the one of its MIME type, else the one of
     *         its last path segment; "" when neither is known
     */
    public static String getFileExtension(Uri uri) {
        final String fromType = getFileExtension(getMimeType(uri));
        if (!fromType.isEmpty() && !".bin".equals(fromType))
            return fromType;
        final String name = uri == null ? null : uri.getLastPathSegment();
        final int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "";
    }
}
