/*
 * Drives BrowserActivity, a single-page browser opened by an intent that carries the page URI, an
 * action button title and a PendingIntent. The helpers page and open are also used by other tests:
 * page writes HTML into a temporary file and returns its file URI, and open builds the activity
 * through its lifecycle and drains the main looper. The tests check that the progress bar follows
 * the web view client's load callbacks, that the action button sends the PendingIntent and
 * finishes the screen, and that an empty action title closes the screen before any view is set.
 */
package cz.dorvezo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cz.dorvezo.gui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A page in a local file. */
    static Uri page(TemporaryFolder folder, String html) throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so page can be called only
        // once per folder, which means once per test.
        File file = folder.newFile("page.html");
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Opens the page in the single-page browser, with the action button titled so. */
    static BrowserActivity open(Uri page, String action, PendingIntent onClick) {
        Intent intent = BrowserActivity.getIntent(RuntimeEnvironment.getApplication(), page, action, onClick);
        // setup takes the activity through create, start and resume, so the screen is in its shown
        // state when it is returned.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return browser;
    }

    @Test
    public void thePageShowsAndTheActionButtonClosesTheScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Uri page = page(folder, "<html><body>Terms</body></html>");
        // Recent Android versions require a mutability flag on a PendingIntent; the broadcast
        // action is read back below to prove that this intent was sent.
        PendingIntent done = PendingIntent.getBroadcast(app, 0, new Intent("test.DONE"), PendingIntent.FLAG_IMMUTABLE);
        BrowserActivity browser = open(page, "Accept", done);

        WebView web = browser.findViewById(R.id.web_view);
        assertEquals(page.toString(), shadowOf(web).getLastLoadedUrl());
        // The web view tells its client that the page started and finished loading.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The callbacks are called by hand because the Robolectric web view only records the
        // loaded URL and fires no page events.
        client.onPageStarted(web, page.toString(), null);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.web_view_progress_bar).getVisibility());
        client.onPageFinished(web, page.toString());
        assertEquals(View.GONE, browser.findViewById(R.id.web_view_progress_bar).getVisibility());

        Button action = browser.findViewById(R.id.web_view_action);
        assertEquals("Accept", action.getText().toString());
        action.performClick();
        assertTrue(browser.isFinishing());
        assertEquals("test.DONE", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void withoutAnActionTextTheScreenClosesAtOnce() throws Exception {
        BrowserActivity browser = open(page(folder, "<html></html>"), "", null);
        assertTrue(browser.isFinishing());
        // A null web view means the activity finished before its layout with the web view was set.
        assertEquals(null, browser.findViewById(R.id.web_view));
    }
}
