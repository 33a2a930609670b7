/*
 * Tests the list of a received message's attachments. Pictures decode into row previews, and a
 * long press offers Share, Download and Delete. A file still downloading shows a progress
 * indicator until it arrives, and an unsupported document only shows a toast. Messages come from
 * the event store stub with file or local HTTP URLs. The helpers wait for downloads, open the list
 * through a thumbnail tap, and work the rows and their context menu. The pager and presenter tests
 * share most of these static helpers, which idle the main looper after each step because the
 * screens post their updates to it.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.stubs.EventStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ViewAttachmentActivityTest {

    /**
     * Stands in for the network: files written here are received through their file URLs.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /** A JPEG of that size where the network holds it; its file URL. */
    public static String jpeg(TemporaryFolder folder, String name, int width, int height) throws Exception {
        // newFile fails if the name already exists in the folder, so each name can be used only
        // once per test.
        File file = folder.newFile(name);
        // A new BufferedImage is all black, and its width and height are what later checks read
        // from decoded previews.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.toURI().toString();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Sets a 30-second deadline. The condition is checked before each idle, so a condition
        // that already holds returns without idling.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            ShadowLooper.idleMainLooper();
            // The short sleep gives other threads time to post their results to the looper.
            Thread.sleep(10);
        }
    }

    /** A message with these files arrives and the engine downloads them. */
    public static MessageEvent receive(String account, String... urls) throws InterruptedException {
        // The message comes from a fixed remote number with the body text "photos" and one
        // attachment per URL.
        MessageEvent message = EventStore.receiveMessage(account, "+420123456789", "photos", urls);
        await(() -> {
            // Keeps waiting while any attachment is DOWNLOADING. Any other status ends the wait,
            // so callers check the outcome themselves.
            for (int i = 0; i < message.getAttachmentCount(); i++)
                if (message.getAttachmentAt(i).getStatus() == EventAttachment.Status.DOWNLOADING)
                    return false;
            return true;
        });
        return message;
    }

    /** Taps the first thumbnail of the message's bubble and opens the screen that the tap starts. */
    public static <T extends Activity> T tapThumbnail(MessageEvent message, Class<T> expected) {
        // A bare activity hosts the bubble so that the thumbnail's click has a context to start
        // the next screen from.
        Activity conversation = Robolectric.buildActivity(Activity.class).setup().get();
        AttachmentView bubble = new AttachmentView(conversation);
        bubble.showAttachment(message, 0);
        // The bubble's first child is taken as the thumbnail. Its click starts an activity that
        // Robolectric records instead of launching.
        bubble.getChildAt(0).performClick();
        Intent intent = shadowOf(conversation).getNextStartedActivity();
        // Fails here if the tap opened a different screen than the caller expected.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static ListView rows(Activity list) {
        return list.findViewById(R.id.attachment_list);
    }

    static ImageView preview(Activity list, int row) {
        // getChildAt counts the rows laid out on screen, so a row number equals the adapter
        // position only while the list is not scrolled.
        return rows(list).getChildAt(row).findViewById(R.id.image_view);
    }

    /** Whether the row shows the decoded picture (of that width), not a placeholder. */
    static boolean showsPicture(Activity list, int row, int width) {
        Drawable drawable = preview(list, row).getDrawable();
        // The width tells the pictures apart, since each test writes them with different widths.
        // Any other drawable counts as a placeholder.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
    }

    /** Long-presses the row: the titles of its context menu; picks {@code action} when given. */
    static List<String> menu(Activity list, int row, String action) {
        // The long press opens the context menu as a dialog whose list items are MenuItems.
        rows(list).getChildAt(row).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String title = ((MenuItem) items.getAdapter().getItem(i)).getTitle().toString();
            titles.add(title);
            // The wanted action is clicked when the loop reaches it, but the loop still collects
            // every title. A null action clicks nothing.
            if (title.equals(action)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                ShadowLooper.idleMainLooper();
            }
        }
        return titles;
    }

    @Test
    public void attachmentsOfAMessageArePreviewedSharedDownloadedAndDeleted() throws Exception {
        String account = HomeActivityTest.addAccount("Work");
        // The two pictures are 64 and 80 pixels wide, so each row's preview can be told apart.
        MessageEvent message = receive(account, jpeg(server, "a.jpg", 64, 48), jpeg(server, "b.jpg", 80, 60));

        ViewAttachmentActivity list = tapThumbnail(message, ViewAttachmentActivity.class);
        assertEquals(2, rows(list).getAdapter().getCount());
        // Previews decode off the main thread, which is why the test waits for both.
        await(() -> showsPicture(list, 0, 64) && showsPicture(list, 1, 80));

        // The stored file is taken before the delete so that its removal from disk can be checked
        // afterwards.
        File first = message.getAttachmentAt(0).getContent();
        assertEquals(List.of("Share", "Download", "Delete"), menu(list, 0, "Share"));
        // Share wraps a SEND intent in a chooser. The stream is a content Uri whose last segment
        // is the stored file's name.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals(first.getName(), shared.getLastPathSegment());

        menu(list, 0, "Download");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" downloaded"));
        // Download copies into the app's external downloads folder, and the copy must match the
        // stored file byte for byte.
        File[] downloads = list.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, downloads.length);
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(downloads[0].toPath()));

        // Deleting one of two attachments drops it from the list, the message and the disk, while
        // the list stays open.
        menu(list, 0, "Delete");
        assertEquals(1, rows(list).getAdapter().getCount());
        assertEquals(1, message.getAttachmentCount());
        assertFalse(first.exists());
        assertFalse(list.isFinishing());
    }

    @Test
    public void deletingTheLastAttachmentClosesTheList() throws Exception {
        MessageEvent message = receive(HomeActivityTest.addAccount("Work"), jpeg(server, "a.jpg", 64, 48));
        ViewAttachmentActivity list = tapThumbnail(message, ViewAttachmentActivity.class);

        // Removing the only attachment leaves nothing to show, so the list closes.
        menu(list, 0, "Delete");

        assertEquals(0, message.getAttachmentCount());
        assertTrue(list.isFinishing());
    }

    @Test
    public void aFileStillDownloadingShowsItsProgressThenItsPicture() throws Exception {
        // Stripping the "file:" prefix from the URL gives the path of the picture that the server
        // sends.
        File photo = new File(jpeg(server, "slow.jpg", 96, 72).substring("file:".length()));
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, which is read back when building the
        // URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/slow.jpg", exchange -> {
            byte[] body = Files.readAllBytes(photo.toPath());
            // Only GET waits for the latch, for at most 60 seconds, so a HEAD request gets its
            // headers at once.
            if (exchange.getRequestMethod().equals("GET")) {
                try {
                    release.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            if (exchange.getRequestMethod().equals("HEAD"))
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            if (exchange.getRequestMethod().equals("GET"))
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            exchange.close();
        });
        http.start();
        try {
            String slow = "http://127.0.0.1:" + http.getAddress().getPort() + "/slow.jpg";
            // The message has two attachments: the first from a file URL, which downloads at once,
            // and the second from the held server.
            MessageEvent message = EventStore.receiveMessage(HomeActivityTest.addAccount("Work"), "+420123456789", "",
                    jpeg(server, "a.jpg", 64, 48), slow);
            // Only the first attachment is awaited, because the second stays in progress until the
            // latch is released.
            await(() -> message.getAttachmentAt(0).getStatus() == EventAttachment.Status.DOWNLOADED);

            ViewAttachmentActivity list = tapThumbnail(message, ViewAttachmentActivity.class);
            // Row 1 is the held download, so its progress indicator shows and its picture
            // container is hidden.
            View row = rows(list).getChildAt(1);
            assertEquals(View.VISIBLE, row.findViewById(R.id.circular_progress_bar).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.graphic_container).getVisibility());

            // Releasing the latch lets the GET answer, and the 96-pixel picture then replaces the
            // progress indicator.
            release.countDown();
            await(() -> showsPicture(list, 1, 96));
            assertEquals(View.GONE, rows(list).getChildAt(1).findViewById(R.id.circular_progress_bar).getVisibility());
        } finally {
            // Stopping with no delay frees the port even when an assertion failed.
            http.stop(0);
        }
    }

    @Test
    public void aDocumentWithNoAppToOpenItSaysSo() throws Exception {
        File pdf = server.newFile("terms.pdf");
        // The file holds only the PDF header bytes, and no app here can open such a file.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        MessageEvent message = receive(HomeActivityTest.addAccount("Work"), pdf.toURI().toString());
        ViewAttachmentActivity list = tapThumbnail(message, ViewAttachmentActivity.class);

        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);

        assertEquals("Not supported yet", ShadowToast.getTextOfLatestToast());
        // No screen is started, only the toast.
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
