/*
 * Robolectric tests of the browser tab, run against a local HTTP server that serves one page with
 * a tel: link for every path. The public static helpers start the home screen with a chosen tab
 * order and tab, find a fragment by type, and call the web view client's callbacks directly so
 * that a page load, a history step or a link tap happens in the order a device would show.
 * WebTabFragmentTest reuses these helpers. The tests cover filling the account into the tab URL,
 * back and home navigation, tel: routing, the certificate prompt with the tab shown or hidden, and
 * downloads through DownloadManager.
 */
package cz.dorvezo.softphone.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.deeplink.RouterActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.ViewPagerTabs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {

    /**
     * A new server is created by serve before each test and stopped by stop after it, so no state
     * carries over between tests.
     */
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 makes the system pick a free port, and a backlog of 0 takes the system default;
        // base is built afterwards from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler ignores the request path, so /tab, /other and /next all return the same
        // page. The content length is the byte count of the UTF-8 body, which is the length the
        // response header must carry.
        server.createContext("/", exchange -> {
            byte[] body = "<html><body><a href='tel:603123456'>Call</a></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** A device with a WebView, the web tab configured as provisioning would, then the home screen with the tab selected. */
    public static HomeActivity openTab(String tabOrder, int position) {
        return startWithTab(tabOrder, position).get();
    }

    public static ActivityController<HomeActivity> startWithTab(String tabOrder, int position) {
        // An account is added only when none exists, so a test that adds its own account first
        // keeps it as the only one.
        if (Instance.Registration.getAccounts().length == 0)
            HomeActivityTest.addAccount("Office");
        // The WebView feature is set before the launch below, so the home screen starts on a
        // device that reports a WebView.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        // Position counts the tabs actually shown, not the entries of this list. "keypad,browser"
        // with 1 selects the browser tab, while "keypad,linkupmessaging" shows a single tab when
        // the account lacks the feature.
        SoftphoneGuiContext.instance().tabOrder.set(tabOrder);
        ActivityController<HomeActivity> controller = HomeActivityTest.launch();
        // The tab views are the children of the strip, which is the first child of ViewPagerTabs.
        ViewGroup strip = (ViewGroup) ((ViewPagerTabs) controller.get().findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(position).performClick();
        // Idling runs the work the click posted, so the selected tab's fragment and view exist
        // when the controller is returned.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Returns the first attached fragment of the type. The AssertionError names the type, so a
     * missing tab fails the test with a readable message.
     */
    public static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("No " + type.getSimpleName());
    }

    /**
     * The web view shows the URL it was asked to load, telling its client as it goes. The page joins
     * the history last: a device's web view keeps the current page when its client clears the history.
     */
    public static void show(WebView web) {
        // The shadow records each loadUrl, so show must follow a load (initial, follow or home)
        // and replays that URL.
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Started then finished, the same order a real page load reports to its client.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        shadowOf(web).pushEntryToHistory(url);
        // Runs any work the client posted from the callbacks before the test inspects the view.
        ShadowLooper.idleMainLooper();
    }

    /** The web view went back or forward in its history and shows that page again. */
    public static void revisit(WebView web) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // web.getUrl() is used rather than the last loaded URL, because going back or forward
        // moves the history position without calling loadUrl.
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageFinished(web, web.getUrl());
        ShadowLooper.idleMainLooper();
    }

    /** A tap on a link of the page: the web view asks its client, and loads the URL itself when the client lets it. */
    public static void follow(WebView web, String url) {
        // The request looks like a user's tap on a link: main frame, with a gesture, not a
        // redirect, a GET with no headers.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A true answer means the client handled the URL itself, as with tel:, and then the web
        // view loads nothing.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request))
            web.loadUrl(url);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theTabLoadsTheAccountsPageWalksBackGoesHomeAndDials() {
        HomeActivityTest.addAccount("Office");
        // The %account[username]% placeholder is filled from the account: the assertion below
        // expects user=alice for the account added here.
        SoftphoneGuiContext.instance().customTabUrl.set(base + "/tab?user=%account[username]%");
        HomeActivity home = openTab("keypad,browser", 1);
        // The strip's child at position 1 is the selected tab, and its label is read as text.
        assertEquals("Browser", ((TextView) ((ViewGroup) ((ViewPagerTabs) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1)).getText().toString());
        BrowserFragment tab = fragment(home, BrowserFragment.class);
        WebView web = tab.getView().findViewById(R.id.webView);
        assertEquals(base + "/tab?user=alice", shadowOf(web).getLastLoadedUrl());
        show(web);

        follow(web, base + "/other");
        show(web);
        assertEquals(base + "/other", web.getUrl());
        // Back returns true while the history has an earlier page and steps back in it; revisit
        // then replays the callbacks for that page.
        assertTrue(tab.onBackPressed());
        revisit(web);
        assertEquals(base + "/tab?user=alice", web.getUrl());
        // On the first page back returns false, so the press is left to the screen.
        assertEquals(false, tab.onBackPressed());

        follow(web, base + "/other");
        show(web);
        MenuItem homeItem = new RoboMenuItem(R.id.menu_browser_home);
        // Home reloads the filled-in start URL even when history exists, rather than walking back.
        tab.onOptionsItemSelected(homeItem);
        assertEquals(base + "/tab?user=alice", shadowOf(web).getLastLoadedUrl());
        show(web);
        // Home on the home page reloads it, and the next link still loads.
        tab.onOptionsItemSelected(homeItem);
        show(web);
        // This follow after a home reload checks that the client still lets ordinary links load.
        follow(web, base + "/next");
        assertEquals(base + "/next", shadowOf(web).getLastLoadedUrl());
        show(web);

        // A tel: link is not loaded: the app's router takes it and dials.
        follow(web, "tel:603123456");
        // The tel: link starts an activity instead of loading, and the intent resolves to
        // RouterActivity, which dials.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:603123456", dial.getDataString());
        assertEquals(RouterActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(dial, 0).activityInfo.name);
        // The page stays where it was because shouldOverrideUrlLoading returned true.
        assertEquals(base + "/next", web.getUrl());
    }

    @Test
    public void anInvalidCertificateAsksTrustOrAbort() {
        HomeActivityTest.addAccount("Office");
        SoftphoneGuiContext.instance().customTabUrl.set("https://self-signed.example/");
        BrowserFragment tab = fragment(openTab("keypad,browser", 1), BrowserFragment.class);
        WebView web = tab.getView().findViewById(R.id.webView);
        // answer[0] records proceed and answer[1] records cancel, so the test can check that
        // exactly one of them ran.
        boolean[] answer = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answer[0] = true; }
            @Override public void cancel() { answer[1] = true; }
        };
        // Issuer equals subject, making a self-signed certificate, which is reported as
        // SSL_UNTRUSTED.
        SslCertificate certificate = new SslCertificate("CN=self-signed.example", "CN=self-signed.example", new Date(), new Date());
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://self-signed.example/"));

        // A dialog appears because the tab is the one selected (position 1).
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid certificate", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("The certificate of https://self-signed.example/ is not valid. Do you trust it anyway?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Abort", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Pressing the positive button, which is labelled Trust, must call proceed and not cancel.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Trust", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(answer[0] && !answer[1]);
    }

    @Test
    public void aBadCertificateWhileTheTabIsNotShownAbortsWithoutAsking() {
        HomeActivityTest.addAccount("Office");
        SoftphoneGuiContext.instance().customTabUrl.set("https://self-signed.example/");
        // Position 0 selects the keypad, so the browser fragment exists but is not on screen.
        WebView web = fragment(openTab("keypad,browser", 0), BrowserFragment.class).getView().findViewById(R.id.webView);
        boolean[] cancelled = new boolean[1];
        // Only cancel is recorded; the test expects cancel with no dialog shown at all.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        SslCertificate certificate = new SslCertificate("CN=self-signed.example", "CN=self-signed.example", new Date(), new Date());
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://self-signed.example/"));
        assertTrue(cancelled[0]);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadsGoThroughTheDownloader() throws Exception {
        HomeActivityTest.addAccount("Office");
        SoftphoneGuiContext.instance().customTabUrl.set(base + "/tab");
        WebView web = fragment(openTab("keypad,browser", 1), BrowserFragment.class).getView().findViewById(R.id.webView);
        // The file name comes from the Content-Disposition header, not from the URL's last
        // segment.
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/files/report.pdf", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);

        assertEquals("Downloading report.pdf…", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(shadowOf(downloads).getRequest(0) != null ? 0 : 1);
        assertEquals(Uri.parse(base + "/files/report.pdf"), shadowOf(request).getUri());
        // The saved file is named after the Content-Disposition file name.
        assertEquals("report.pdf", shadowOf(request).getDestination().getLastPathSegment());

        // A file the page made itself (a data: link) is saved at once. A device's cookie store has no
        // cookies for data: links (the host's throws for them).
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public String getCookie(String url) {
                return url.startsWith("data:") ? null : super.getCookie(url);
            }
        });
        // A data: URL holds its bytes inline, so the file is written without a download request.
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,SGVsbG8=", "agent",
                "attachment; filename=hello.txt", "text/plain", 5);
        assertEquals("Downloading hello.txt…", ShadowToast.getTextOfLatestToast());
        // Polls up to 2000 times at 10 ms, about 20 seconds in all. The save finishes off the main
        // looper, so each turn sleeps and then idles the looper to deliver the toast that reports
        // completion.
        for (int i = 0; i < 2000 && !"hello.txt downloaded".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("hello.txt downloaded", ShadowToast.getTextOfLatestToast());
    }
}
