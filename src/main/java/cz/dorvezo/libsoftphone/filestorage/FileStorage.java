package cz.dorvezo.libsoftphone.filestorage;

import android.net.Uri;

import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Files the app keeps, each in the folder of its content type and location.
 * <p>
 * Content types: 0 general media (camera photos, music on hold), 1 recordings, 2 ringtones,
 * 3 notification tones, 4 downloads, 5 cache, 6 backups.
 * Locations: 0 and 1 the app's external files, in the standard folder of the content or media
 * type (1 is for tones that the media scanner should list), 2 the app's private files. Content
 * type 5 is always the app's cache folder.
 */
public interface FileStorage {

    /**
     * @param mediaType picks the standard folder of external general media and downloads
     * @return the folder's path, which may not exist yet
     * @throws IllegalStateException when external storage is needed and not available
     */
    String getStorageDirectory(int contentType, MediaType mediaType, int location) throws IllegalStateException;

    /**
     * Copies the stream to a file of that name, replacing one that exists, and closes the stream.
     *
     * @return the file's uri, or null when the stream is null, the name leaves the folder or the
     *         copy fails
     */
    Uri save(InputStream stream, String name, int contentType, int location);

    /**
     * Same as {@link #save(InputStream, String, int, int)} for data in memory.
     */
    Uri save(byte[] data, String name, int contentType, int location);

    /**
     * Same as {@link #save(InputStream, String, int, int)} for the content of a uri.
     */
    Uri save(Uri source, String name, int contentType, int location);

    /**
     * @return the file of that name, or null when it does not exist or its folder is not available
     */
    File getFile(String name, int contentType, int location);

    /**
     * @return a uri other apps can be given for the file (through the app's FileProvider when the
     *         manifest declares one), or null when the file does not exist
     */
    Uri getUri(File file);

    /**
     * @return the content, or null when the uri cannot be opened
     */
    InputStream getInputStream(Uri uri);

    /**
     * @return whether the uri can be opened for reading now (false for null)
     */
    boolean isUriAccessible(Uri uri);

    /**
     * Deletes the file, or the folder with everything in it; null does nothing.
     *
     * @return whether nothing of it remains
     */
    boolean delete(File file);

    /**
     * @return an empty new file of that name in the cache folder (an existing one is emptied), or
     *         null when it cannot be created
     */
    File createCacheFile(String name);
}
