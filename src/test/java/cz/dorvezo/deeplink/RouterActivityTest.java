/*
 * Tests RouterActivity, the screen that receives incoming links and intents, acts on each one and
 * finishes. deliver does what the system would: it resolves the intent against the manifest
 * filters, requires a single match, the router, and runs it. next reads what the router started,
 * and home builds that home screen so its effect can be checked. Calls are counted through
 * Instance.Calls, the keypad text is read from its view, and provisioning is observed through the
 * stubs and a local HTTP server.
 */
package cz.dorvezo.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.app.SplashActivity;
import cz.dorvezo.stubs.ShadowGroundwireApplication;
import cz.dorvezo.stubs.ShadowSoftphoneGuiContext;
import cz.dorvezo.widget.TextWithSwKeyboardLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouterActivityTest {

    /** What Android does with the intent: it finds the app's router by its filters and starts it with the intent. */
    private static void deliver(Intent intent) {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A single match guards against the link also resolving to another activity, which on a
        // device would show a chooser.
        assertEquals(1, found.size());
        assertEquals(RouterActivity.class.getName(), found.get(0).activityInfo.name);
        // The component is set only after the filter check, so the launch matches what the system
        // would have started.
        intent.setClassName(RuntimeEnvironment.getApplication(), RouterActivity.class.getName());
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(router.isFinishing());
    }

    private static Intent link(String uri) {
        // BROWSABLE is the category a browser adds to a tapped link, and a filter must declare it
        // to receive such an intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private static Intent next(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The home screen, started with what the router started it with. */
    private static HomeActivity home() {
        // The home screen is built from the intent the router started, so its handling of that
        // intent's data and extras is what gets tested.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next(HomeActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static String keypad(HomeActivity home) {
        return ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).getText();
    }

    @Test
    public void aTelLinkShowsTheNumberOnTheKeypad() {
        HomeActivityTest.addAccount("Office");
        deliver(link("tel:603123456"));
        // A tel link only fills the keypad; no call is placed.
        assertEquals("603123456", keypad(home()));
        assertEquals(0, Instance.Calls.getNonTerminalCount());
    }

    @Test
    public void aCallIntentCallsTheNumber() {
        HomeActivityTest.addAccount("Office");
        // Unlike a view link, ACTION_CALL leads to a placed call once the home screen the router
        // started has handled it.
        deliver(new Intent(Intent.ACTION_CALL, Uri.parse("tel:603123456")));
        home();
        assertEquals(1, Instance.Calls.getNonTerminalCount());
    }

    @Test
    public void anIntentWithoutAnActionClosesTheRouterAndThePrivateCallActionCalls() {
        HomeActivityTest.addAccount("Office");
        // With no action, the router finishes and no call is made.
        Intent bare = new Intent().setData(Uri.parse("tel:603123456"))
                .setClassName(RuntimeEnvironment.getApplication(), RouterActivity.class.getName());
        assertTrue(Robolectric.buildActivity(RouterActivity.class, bare).setup().get().isFinishing());
        assertEquals(0, Instance.Calls.getNonTerminalCount());

        // The router's own call action is delivered to it by explicit component, not through the
        // filters.
        Intent call = new Intent(RouterActivity.ACTION_CALL_SOFTPHONE, Uri.parse("tel:603123456"))
                .setClassName(RuntimeEnvironment.getApplication(), RouterActivity.class.getName());
        Robolectric.buildActivity(RouterActivity.class, call).setup();
        home();
        assertEquals(1, Instance.Calls.getNonTerminalCount());
    }

    @Test
    public void aLinkOfTheAppsOwnSchemeWithADialActionCallsTheNumber() {
        HomeActivityTest.addAccount("Office");
        // The app's package name doubles as a link scheme; the dialAction=voiceCall query makes
        // the link place a call, and no toast is shown.
        deliver(link(RuntimeEnvironment.getApplication().getPackageName() + ":603123456?dialAction=voiceCall"));
        home();
        assertEquals(1, Instance.Calls.getNonTerminalCount());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void aProvisioningLinkProvisionsTheAppFromTheAddressItCarries() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "<provisioning><account><title>Provisioned</title><username>bob</username><host>sip.example.com</host></account></provisioning>"
                .getBytes(StandardCharsets.UTF_8);
        // Serves the same provisioning document for every path.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/prov.xml";
            // The provisioning link carries the document's full http URL after the scheme.
            deliver(link("dorvezoprov:" + url));
            // The router hands off to the splash screen, and the stub context records the URL it
            // was asked to load.
            next(SplashActivity.class);
            assertEquals(List.of(url), ShadowSoftphoneGuiContext.getUrls());
            String id = ShadowGroundwireApplication.getProvisionedAccounts().get(0);
            // The account title comes from the served document, which proves the document was
            // downloaded and applied.
            assertEquals("Provisioned", Instance.Registration.getAccount(id).getString("title"));
        } finally {
            // Stopping with no delay frees the port, even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void aCommandLinkOpensTheSettingsPageItNames() {
        deliver(link("dorvezo:?_cmd=app%3A%2F%2Fsettings%2Fprefs"));
        // The command's settings/prefs page reaches the settings screen as its form name.
        assertEquals("preferences", next(PreferencesActivity.class).getStringExtra("FORM_NAME"));
    }
}
