/*
 * Saves a web resource into app storage and reports the outcome through an OnDownloadCallback.
 * download() routes by URI scheme: http and https URIs go to the system DownloadManager, with this
 * object registered as the receiver for its completion broadcasts, while data URIs are decoded and
 * saved on a background thread. System downloads still in progress are tracked in
 * mPendingDownloadIds, which maps each enqueued id to its requested file name; onReceive resolves
 * and removes entries and unregisters the receiver once the map is empty. Callers describe work
 * with DownloadRequest.Builder and receive results as FileData.
 */
package cz.dorvezo.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Generic downloader of resource from the web.
 */
public class WebFileDownloader extends BroadcastReceiver {
    private final OnDownloadCallback mCallback;
    /**
     * Keys are ids returned by DownloadManager.enqueue and values are the requested file names;
     * onReceive uses it to skip completions this instance did not start and to name the resulting
     * FileData.
     */
    private final Map<Long, String> mPendingDownloadIds = new HashMap<>();

    public WebFileDownloader(OnDownloadCallback callback) {
        mCallback = callback;
    }

    /**
     * Any scheme other than http, https or data, such as file or content, is reported through
     * onDownloadFailed rather than thrown.
     */
    public void download(DownloadRequest downloadRequest) {
        if (isHttpUri(downloadRequest.getUri())) {
            downloadHttp(downloadRequest);
        } else if (isDataUri(downloadRequest.getUri())) {
            downloadData(downloadRequest);
        } else {
            mCallback.onDownloadFailed("Error: wrong url format.");
        }
    }

    private void downloadHttp(DownloadRequest downloadRequest) {
        // Repeats the scheme check from download(), so a direct call with another scheme throws
        // instead of reaching the DownloadManager.
        if (!isHttpUri(downloadRequest.getUri())) {
            throw new IllegalArgumentException("Error: wrong url format.");
        }

        Uri targetUri = createTargetUri(downloadRequest.getFileName(), downloadRequest.getContentType());
        // A null target means the file name resolves outside the storage directory, for example
        // "../x", and in that case nothing is registered or enqueued.
        if (targetUri == null) {
            mCallback.onDownloadFailed("Error: wrong file name.");
            return;
        }
        Context context = AndroidUtil.getApplicationContext();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Registering before enqueue means a listener is already in place when the completion
        // broadcast for the new id is sent.
        ContextCompat.registerReceiver(
            context,
            this,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        );
        DownloadManager.Request request = new DownloadManager.Request(downloadRequest.getUri());
        request.setDestinationUri(targetUri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The builder's default cookie is an empty string, so a Cookie header is added only when
        // setCookie supplied a non-empty value.
        if (!TextUtils.isEmpty(downloadRequest.getCookie())) {
            request.addRequestHeader("Cookie", downloadRequest.getCookie());
        }

        long downloadId = downloadManager.enqueue(request);
        // onReceive later matches the broadcast's EXTRA_DOWNLOAD_ID against this entry.
        mPendingDownloadIds.put(downloadId, downloadRequest.getFileName());
    }

    private void downloadData(DownloadRequest downloadRequest) {
        if (!isDataUri(downloadRequest.getUri())) {
            throw new IllegalArgumentException("Error: wrong url format.");
        }

        // Keeps the text after the first comma, since reduce returns the last of at most two
        // pieces; "data:text/plain,a,b" gives "a,b", and a URI without a comma yields the whole
        // URI string.
        String data = Arrays
            .stream(downloadRequest.getUri().toString().split(",", 2))
            .reduce((first, second) -> second)
            .orElse("");

        // A URI ending in its comma, such as "data:,", carries no data and fails here.
        if (data.isEmpty()) {
            mCallback.onDownloadFailed("Error: wrong url format.");
            return;
        }

        Map<String, String> parameters = getSchemeParams(downloadRequest.getUri());

        Charset charset = parameters.containsKey("charset")
            ? Charset.forName(parameters.get("charset"))
            : StandardCharsets.UTF_8;

        // A ";base64" token before the comma marks base64 data, for example
        // "data:image/png;base64,iVBO...".
        boolean base64 = Arrays.asList(downloadRequest.getUri().getSchemeSpecificPart()
            .split(",", 2)[0].split(";")).contains("base64");

        // Decode and save the data in the background, then report the result on the main thread
        ExecutorService executor = Executors
            .newSingleThreadExecutor();
        executor
            .execute(() -> {
                byte[] bytes;
                try {
                    // URLUtil.decode resolves percent escapes, so "%41" becomes "A"; a malformed
                    // escape throws IllegalArgumentException, which is reported as a format
                    // failure.
                    bytes = URLUtil.decode(data.getBytes(StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    AndroidUtil.handler.post(() -> mCallback.onDownloadFailed("Error: wrong url format."));
                    return;
                }
                // Base64 decoding, when flagged, runs on the bytes left after percent decoding.
                Uri fileData = FileStorageManager
                    .getInstance()
                    .save(
                        base64 ? decodeBase64(bytes) : bytes,
                        downloadRequest.getFileName(),
                        downloadRequest.getContentType(),
                        0
                    );
                // A null Uri from save reaches the caller as a null FileData through
                // onDownloadComplete, not through onDownloadFailed, so callbacks must accept null.
                AndroidUtil.handler.post(() -> mCallback.onDownloadComplete(
                    fileData != null
                        ? new FileData(downloadRequest.getFileName(), fileData)
                        : null
                ));
            });
        // shutdown lets the already submitted task finish and then ends the worker thread; each
        // data download creates its own executor.
        executor.shutdown();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 stands in when the intent has no download id extra.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (mPendingDownloadIds.containsKey(downloadId)) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // getUriForDownloadedFile returns null when the download did not succeed, which sends
            // control to the failure reason lookup.
            Uri resultUri = downloadManager.getUriForDownloadedFile(downloadId);
            if (resultUri != null) {
                String fileName = mPendingDownloadIds.get(downloadId);
                mCallback.onDownloadComplete(new FileData(fileName, resultUri));
            } else {
                String failureReason = getFailureReason(downloadManager, downloadId);
                mCallback.onDownloadFailed(failureReason);
            }
            // Removing the id before the emptiness check lets the last completed download trigger
            // tearDown.
            mPendingDownloadIds.remove(downloadId);
        }

        // Runs for every broadcast, including ones for ids not in the map, so the receiver is
        // unregistered as soon as nothing is pending.
        if (mPendingDownloadIds.isEmpty()) {
            tearDown(context);
        }
    }

    private String getFailureReason(DownloadManager downloadManager, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        query.setFilterByStatus(DownloadManager.STATUS_FAILED);
        try (Cursor cursor = downloadManager.query(query)) {
            // No row means no failed entry exists for this id, so no specific reason can be read.
            if (!cursor.moveToFirst()) {
                return "Error: unknown reason.";
            }

            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            if (columnIndex < 0) {
                return "Error: unknown reason.";
            }

            int failureReason = cursor.getInt(columnIndex);
            if (failureReason < 0) {
                return "Error: unknown reason.";
            }

            // DownloadManager puts the HTTP status in COLUMN_REASON for HTTP errors, and its
            // ERROR_ constants start at 1000, so a value of 404 becomes "HTTP status: 404".
            if (failureReason < 1000) {
                return "HTTP status: " + failureReason;
            }

            switch (failureReason) {
                case (DownloadManager.ERROR_FILE_ALREADY_EXISTS):
                    return "Error: File already exists.";
                case (DownloadManager.ERROR_FILE_ERROR):
                    return "Error: File error.";
                case (DownloadManager.ERROR_UNHANDLED_HTTP_CODE):
                    return "Error: Unhandled HTTP code.";
                case (DownloadManager.ERROR_HTTP_DATA_ERROR):
                    return "Error: HTTP data error.";
                case (DownloadManager.ERROR_TOO_MANY_REDIRECTS):
                    return "Error: Too many redirects.";
                case (DownloadManager.ERROR_INSUFFICIENT_SPACE):
                    return "Error: Insufficient space.";
                case (DownloadManager.ERROR_DEVICE_NOT_FOUND):
                    return "Error: Device not found.";
                case (DownloadManager.ERROR_CANNOT_RESUME):
                    return "Error: Cannot resume.";
                default:
                    return "Error: unknown reason.";
            }
        }
    }

    private Uri createTargetUri(String fileName, int contentType) {
        MediaType mediaType = FileUtil.getMediaType(fileName);
        String storageDirectory = FileStorageManager
            .getInstance()
            .getStorageDirectory(contentType, mediaType, 0);
        // With a null storage directory the base falls back to the empty path, whose canonical
        // form is the working directory, and File(String, String) treats the null parent as
        // absent.
        File directory = storageDirectory != null ? new File(storageDirectory) : new File("");
        File target = new File(storageDirectory, fileName);
        if (!isInsideDirectory(directory, target)) {
            return null;
        }
        return Uri.fromFile(target);
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops sibling prefixes from matching: with base
            // "/data/files", "/data/files2/a" is rejected and "/data/files/a" accepted; canonical
            // paths resolve ".." beforehand, so "../a" is rejected too.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clears pending ids and unregisters the receiver; onReceive calls it once the map empties,
     * and owners can call it to stop listening earlier.
     */
    public void tearDown(Context context) {
        mPendingDownloadIds.clear();
        context.unregisterReceiver(this);
    }

    private boolean isHttpUri(Uri uri) {
        return URLUtil.isHttpsUrl(uri.toString()) || URLUtil.isHttpUrl(uri.toString());
    }

    private boolean isDataUri(Uri uri) {
        return URLUtil.isDataUrl(uri.toString());
    }

    /**
     * @return the decoded bytes, or null for malformed base64 (the save then fails)
     */
    private static byte[] decodeBase64(byte[] data) {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads the parameters before the first comma and keeps only tokens with exactly one "=", so
     * "text/plain;charset=UTF-8;base64" yields {charset=UTF-8}; a repeated key makes
     * Collectors.toMap throw IllegalStateException.
     */
    private Map<String, String> getSchemeParams(Uri uri) {
        Optional<String> params = Arrays
            .stream(uri.getSchemeSpecificPart().split(",", 2))
            .findFirst();
        return Arrays
            .stream(
                params.orElse("").split(";")
            )
            .filter(s -> s.split("=").length == 2)
            .collect(
                Collectors.toMap(s -> s.split("=")[0], s -> s.split("=")[1])
            );
    }

    /**
     * Immutable request; the private constructor means instances come only from Builder.build().
     */
    public static class DownloadRequest {

        private final Uri mUri;
        private final String mCookie;
        private final String mFileName;
        private final int mContentType;

        private DownloadRequest(Builder builder) {
            mUri = builder.mUri;
            mFileName = builder.mFileName;
            mCookie = builder.mCookie;
            mContentType = builder.mContentType;
        }

        public Uri getUri() {
            return mUri;
        }

        public String getCookie() {
            return mCookie;
        }

        public String getFileName() {
            return mFileName;
        }

        public int getContentType() {
            return mContentType;
        }

        public static class Builder {

            private final Uri mUri;
            private final String mFileName;
            private String mCookie = "";
            /**
             * Passed unchanged to the storage manager when setContentType is never called.
             */
            private int mContentType = 4;

            public Builder(Uri uri, String fileName) {
                mUri = uri;
                mFileName = fileName;
            }

            public DownloadRequest build() {
                return new DownloadRequest(this);
            }

            public Builder setCookie(String cookie) {
                this.mCookie = cookie;
                return this;
            }

            public Builder setContentType(int contentType) {
                this.mContentType = contentType;
                return this;
            }

        }

    }

    /**
     * Result of a finished download; the private constructor limits creation to WebFileDownloader.
     */
    public static class FileData {

        private final String fileName;
        private final Uri uri;

        private FileData(String name, Uri uri) {
            this.fileName = name;
            this.uri = uri;
        }

        public String getFileName() {
            return fileName;
        }

        public Uri getUri() {
            return uri;
        }

    }

    /**
     * For http downloads both methods are called from onReceive; for data URIs they are posted
     * through AndroidUtil.handler.
     */
    public interface OnDownloadCallback {

        void onDownloadComplete(FileData fileData);

        void onDownloadFailed(String reason);

    }

}
