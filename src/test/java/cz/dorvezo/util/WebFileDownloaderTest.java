/*
 * Checks that WebFileDownloader decodes data URIs and stores them through FileStorageManager. It
 * also checks that unsupported schemes and file names leaving the download folder are rejected.
 * Callbacks fill two lists, and a success is confirmed by reading the stored file back through its
 * returned URI. The ftp and ".." failures are reported during the download call itself. Both
 * outcomes of a data URI arrive only after the main looper runs.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebFileDownloaderTest {
    /**
     * Filled by the callback; JUnit creates a new test instance per test, so each test starts with
     * empty lists.
     */
    private final List<WebFileDownloader.FileData> mCompleted = new ArrayList<>();
    private final List<String> mFailed = new ArrayList<>();
    private WebFileDownloader mDownloader;

    @Before
    public void setUp() {
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
        mDownloader = new WebFileDownloader(new WebFileDownloader.OnDownloadCallback() {
            @Override
            public void onDownloadComplete(WebFileDownloader.FileData fileData) {
                mCompleted.add(fileData);
            }

            @Override
            public void onDownloadFailed(String reason) {
                mFailed.add(reason);
            }
        });
    }

    /** Data downloads are saved on a background thread and reported on the main thread. */
    private String download(String uri, String fileName) throws Exception {
        mDownloader.download(new WebFileDownloader.DownloadRequest.Builder(Uri.parse(uri), fileName).build());
        // Polls up to 2000 times at 10 ms, about 20 seconds, running posted main-thread work each
        // round, and stops as soon as a completion arrives.
        for (int i = 0; i < 2000 && mCompleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one completion is expected, carrying the requested file name.
        assertEquals(1, mCompleted.size());
        WebFileDownloader.FileData data = mCompleted.get(0);
        assertNotNull(data);
        assertEquals(fileName, data.getFileName());
        return read(data.getUri());
    }

    private static String read(Uri uri) throws IOException {
        // Reads through the same storage manager that saved the file, so the returned URI must be
        // one it can open.
        try (InputStream in = FileStorageManager.getInstance().getInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    @Test
    public void dataUriIsUrlDecodedAndSaved() throws Exception {
        // The percent escape in the payload is decoded before saving.
        assertEquals("Hi!", download("data:text/plain;charset=UTF-8,Hi%21", "plain.txt"));
    }

    @Test
    public void base64DataUriIsDecoded() throws Exception {
        // The base64 marker makes the payload base64-decoded rather than URL-decoded.
        assertEquals("Hello", download("data:text/plain;base64,SGVsbG8=", "encoded.txt"));
    }

    @Test
    public void otherSchemesAreReportedAsWrongFormat() {
        // An ftp URI fails at once, without idling the looper, and nothing completes.
        mDownloader.download(new WebFileDownloader.DownloadRequest.Builder(Uri.parse("ftp://host/file"), "file").build());

        assertEquals(List.of("Error: wrong url format."), mFailed);
        assertEquals(0, mCompleted.size());
    }

    @Test
    public void aDataUriWithABrokenEscapeIsReportedAsWrongFormat() throws Exception {
        // A trailing percent sign with no hex digits is a broken escape; the failure surfaces on
        // the main looper, so it needs the same polling loop.
        mDownloader.download(new WebFileDownloader.DownloadRequest.Builder(Uri.parse("data:text/plain,50%"), "broken.txt").build());
        for (int i = 0; i < 2000 && mFailed.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Error: wrong url format."), mFailed);
    }

    @Test
    public void httpFileNameLeavingTheDownloadFolderIsRefused() {
        // A ".." file name is refused for an https URI immediately, with no waiting.
        mDownloader.download(new WebFileDownloader.DownloadRequest.Builder(Uri.parse("https://host/file"), "../escape").build());

        assertEquals(List.of("Error: wrong file name."), mFailed);
    }
}
