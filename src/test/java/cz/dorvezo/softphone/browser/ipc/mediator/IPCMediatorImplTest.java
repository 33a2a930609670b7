/*
 * Drives the page-to-engine bridge of the in-app browser tab end to end under Robolectric. page()
 * turns the bridge on, sets a custom tab address and shows the tab's WebView. It must run first,
 * because the tests read the mediator and the JavaScript interface that showing the tab leaves
 * behind. post() plays the page's side by calling the registered interface directly, then drains
 * the main looper so any reply has been evaluated in the WebView before a check. The native side
 * is a shadow that records each message it receives and the use case it was made for.
 */
package cz.dorvezo.softphone.browser.ipc.mediator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.browser.BrowserFragmentTest;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;
import cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.stubs.ShadowNativeIPCMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPCMediatorImplTest {

    /** The browser tab with the bridge allowed, its page started. */
    private static WebView page() {
        HomeActivityTest.addAccount("Office");
        // Overrides the default so that a custom tab may use the bridge; the tests rely on the
        // interface this registers.
        GuiContext.instance().allowIPCInCustomTab.overrideDefault(true);
        SoftphoneGuiContext.instance().customTabUrl.set("https://portal.example/");
        // Builds the tab bar from the list "keypad,browser" and takes the WebView out of the
        // BrowserFragment it opens.
        WebView web = BrowserFragmentTest.fragment(BrowserFragmentTest.openTab("keypad,browser", 1), BrowserFragment.class)
                .getView().findViewById(R.id.webView);
        BrowserFragmentTest.show(web);
        return web;
    }

    /** The page posts on its message port; the channel script hands the text to the app's interface. */
    private static void post(WebView web, String json) {
        ((IPCWebViewInterface) shadowOf(web).getJavascriptInterface("_AndroidInterface")).onMessage(json);
        // Drained so that work the message queued on the main looper, such as the reply script,
        // has run before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPagesMessageReachesTheEngineAndItsAnswerReachesThePage() {
        WebView web = page();
        List<NativeIPCMediator> mediators = ShadowNativeIPCMediator.getMediators();
        // Showing the one tab leaves exactly one mediator, made for the General use case.
        assertEquals(1, mediators.size());
        assertEquals(ManagerUsecase.General, ShadowNativeIPCMediator.getUsecase(mediators.get(0)));

        // Text that is no JSON is dropped.
        post(web, "not json");
        // Worked: the received list holds only this message, so the non-JSON text before it never
        // reached the engine; the reply keeps id 7, which lets the page match it to its request.
        post(web, "{\"id\":7,\"method\":\"getPerformanceProfile\"}");
        assertEquals(List.of("{\"id\":7,\"method\":\"getPerformanceProfile\"}"), ShadowNativeIPCMediator.getReceived(mediators.get(0)));
        assertEquals("window.dorvezo.messageChannel.port1.postMessage({\"id\":7,\"result\":\"Mid\"});",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void anAppLinkTheEngineOpensIsHandledByTheApp() {
        WebView web = page();
        post(web, "{\"id\":1,\"method\":\"openURL\",\"url\":\"app://settings/prefs\"}");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("window.dorvezo.messageChannel.port1.postMessage({\"id\":1,\"result\":true});",
                shadowOf(web).getLastEvaluatedJavascript());
    }
}
