/*
 * Robolectric tests of the web tabs for conferencing and Linkup messaging, reusing
 * BrowserFragmentTest's helpers to open the home screen and drive the web view. The page talks to
 * the app through the "_AndroidInterface" JavaScript interface with JSON messages holding a method
 * and usually an id. The tests read the app's replies as the last JavaScript evaluated, which
 * posts to window.dorvezo.messageChannel.port1. The cases cover navigation buttons, how joining a
 * conference and SIP calls affect each other, leaving on screen destruction, per-account gating of
 * the messaging tab with its engine use case, and the contact picker round trip.
 */
package cz.dorvezo.softphone.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCWebViewInterface;
import cz.dorvezo.softphone.call.TogetherStateService;
import cz.dorvezo.softphone.contact.ContactPickerActivityTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.ViewPagerTabs;
import cz.dorvezo.stubs.CallRepository;
import cz.dorvezo.stubs.ShadowNativeIPCMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class WebTabFragmentTest {

    /**
     * Used both as the conferencing UI host default and as the URL the tab is expected to load
     * first.
     */
    private static final String HOST = "https://meet.example";

    /**
     * Position counts the tabs shown, in the order of the tab strip.
     */
    private static String tabTitle(HomeActivity home, int position) {
        ViewGroup strip = (ViewGroup) ((ViewPagerTabs) home.findViewById(R.id.tabs)).getChildAt(0);
        return ((TextView) strip.getChildAt(position)).getText().toString();
    }

    /** The web conference switched on as provisioning would; the tab opened from the home screen. */
    private static void conferencingSettings() {
        SoftphoneGuiContext.instance().conferencingEnabled.set(true);
        SoftphoneGuiContext.instance().conferencingType.set("jitsi");
        // The host is set as the setting's default, which the tab loads as its first URL.
        SoftphoneGuiContext.instance().conferencingUIHost.overrideDefault(HOST);
    }

    private static HomeActivity conferencing() {
        HomeActivityTest.addAccount("Office");
        conferencingSettings();
        return BrowserFragmentTest.openTab("keypad,conferencing", 1);
    }

    private static WebView webView(HomeActivity home) {
        // The web view is the first child of the fragment's webViewContainer.
        return (WebView) ((ViewGroup) BrowserFragmentTest.fragment(home, WebTabFragment.class).getView()
                .findViewById(R.id.webViewContainer)).getChildAt(0);
    }

    @Test
    public void theConferenceTabLoadsItsHostAndWalksBackForwardAndHome() {
        HomeActivity home = conferencing();
        assertEquals("Conferencing", tabTitle(home, 1));
        WebTabFragment tab = BrowserFragmentTest.fragment(home, WebTabFragment.class);
        WebView web = webView(home);
        assertEquals(HOST, shadowOf(web).getLastLoadedUrl());
        // A page from a file URL gets no access to other origins.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        // After show, the URL field shows the loaded page.
        BrowserFragmentTest.show(web);
        TextView url = tab.getView().findViewById(R.id.url);
        assertEquals(HOST, url.getText().toString());

        BrowserFragmentTest.follow(web, HOST + "/room42");
        BrowserFragmentTest.show(web);
        assertEquals(HOST + "/room42", url.getText().toString());
        // Back then forward works because going back keeps the later entry that show pushed into
        // the history.
        tab.getView().findViewById(R.id.backButton).performClick();
        assertEquals(HOST, web.getUrl());
        tab.getView().findViewById(R.id.forwardButton).performClick();
        assertEquals(HOST + "/room42", web.getUrl());
        // Home loads HOST again, like the browser tab's home item.
        tab.getView().findViewById(R.id.homeButton).performClick();
        assertEquals(HOST, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void joiningHangsUpSipCallsAndAnAnsweredCallLeavesTheConference() {
        HomeActivity home = conferencing();
        String account = Instance.Registration.getDefaultAccountId();
        WebView web = webView(home);
        BrowserFragmentTest.show(web);
        // The first mediator registered belongs to this screen and runs the Conferencing use case.
        assertEquals(ManagerUsecase.Conferencing, ShadowNativeIPCMediator.getUsecase(ShadowNativeIPCMediator.getMediators().get(0)));
        // A SIP call arrives before joining, so the test can check what joining does to it.
        CallEvent before = CallRepository.incomingCall(account, "sip:bob@sip.example.com");
        ShadowLooper.idleMainLooper();

        IPCWebViewInterface bridge = (IPCWebViewInterface) shadowOf(web).getJavascriptInterface("_AndroidInterface");
        // Message id 1 asks to join; the service then reports being in a conference.
        bridge.onMessage("{\"id\":1,\"method\":\"joinConference\"}");
        ShadowLooper.idleMainLooper();
        TogetherStateService together = Application.getService(TogetherStateService.class);
        assertTrue(together.isInConference());
        // Joining ended the SIP call that was already there.
        assertEquals(Call.State.Terminated, Instance.Calls.getState(before));

        CallEvent call = CallRepository.incomingCall(account, "sip:carol@sip.example.com");
        ShadowLooper.idleMainLooper();
        // Answering a new call takes the user out of the conference. The page is told with a
        // leaveConference message that has no id, since it answers no request of the page.
        Instance.Calls.answerIncoming(call, Call.AnswerIntent.Auto);
        ShadowLooper.idleMainLooper();
        assertFalse(together.isInConference());
        assertEquals("window.dorvezo.messageChannel.port1.postMessage({\"method\":\"leaveConference\"});",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void closingTheScreenLeavesTheConference() {
        HomeActivityTest.addAccount("Office");
        conferencingSettings();
        ActivityController<HomeActivity> screen = BrowserFragmentTest.startWithTab("keypad,conferencing", 1);
        WebView web = webView(screen.get());
        BrowserFragmentTest.show(web);
        ((IPCWebViewInterface) shadowOf(web).getJavascriptInterface("_AndroidInterface")).onMessage("{\"id\":1,\"method\":\"joinConference\"}");
        ShadowLooper.idleMainLooper();
        TogetherStateService together = Application.getService(TogetherStateService.class);
        assertTrue(together.isInConference());

        // Taking the screen through pause, stop and destroy ends the conference without any
        // message from the page.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(together.isInConference());
    }

    @Test
    public void theMessagingTabComesWithTheAccountsFeatureAndTellsTheEngineItsUseCase() {
        HomeActivityTest.addAccount("Office");
        SoftphoneGuiContext.instance().linkupMessagingEnabled.set(true);
        SoftphoneGuiContext.instance().linkupMessagingUIHost.overrideDefault("https://chat.example");
        // Messaging is on globally but the account lacks the feature, so only the keypad tab is
        // shown, as the child count of 1 confirms.
        HomeActivity without = BrowserFragmentTest.openTab("keypad,linkupmessaging", 0);
        assertEquals(1, ((ViewGroup) ((ViewPagerTabs) without.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());

        AccountXml account = Instance.Registration.getAccount(Instance.Registration.getDefaultAccountId());
        // Setting the account value to "1" and saving it enables the feature before the next
        // launch.
        account.mergeValue("linkupMessagingEnabled", "1");
        Instance.Registration.saveAccount(account);
        HomeActivity home = BrowserFragmentTest.openTab("keypad,linkupmessaging", 1);
        assertEquals("Linkup messaging", tabTitle(home, 1));
        WebView web = webView(home);
        assertEquals("https://chat.example", shadowOf(web).getLastLoadedUrl());
        BrowserFragmentTest.show(web);
        // Earlier screens registered mediators too, so the newest one, last in the list, belongs
        // to this screen.
        NativeIPCMediator engine = ShadowNativeIPCMediator.getMediators().get(ShadowNativeIPCMediator.getMediators().size() - 1);
        assertEquals(ManagerUsecase.Messaging, ShadowNativeIPCMediator.getUsecase(engine));
    }

    @Test
    public void aPagesContactRequestOpensThePickerAndThePageGetsThePickedContact() {
        // One contact has a number and one has none, to cover both shapes of result.
        ContactPickerActivityTest.contact("1", "Jana Novak", "+420603123456");
        ContactPickerActivityTest.contact("2", "Petr Dvorak");
        // The picker reads the address book, so the permission is granted before the page asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = conferencing();
        WebView web = webView(home);
        BrowserFragmentTest.show(web);
        ((IPCWebViewInterface) shadowOf(web).getJavascriptInterface("_AndroidInterface"))
                .onMessage("{\"id\":4,\"method\":\"openContactPicker\",\"shouldReturnUri\":true}");
        ShadowLooper.idleMainLooper();

        Activity picker = ContactPickerActivityTest.picker(home);
        ContactPickerActivityTest.tapContact(picker, "Jana Novak");
        ContactPickerActivityTest.returnResult(home, picker);
        // The reply carries the request's id 4, and the contact's number is returned as uri.
        assertEquals("window.dorvezo.messageChannel.port1.postMessage({\"id\":4,\"result\":[{\"uri\":\"+420603123456\",\"displayName\":\"Jana Novak\"}]});",
                shadowOf(web).getLastEvaluatedJavascript());

        // A contact with no number reaches the page by its id and its name.
        ((IPCWebViewInterface) shadowOf(web).getJavascriptInterface("_AndroidInterface"))
                .onMessage("{\"id\":5,\"method\":\"openContactPicker\"}");
        ShadowLooper.idleMainLooper();
        picker = ContactPickerActivityTest.picker(home);
        ContactPickerActivityTest.tapContact(picker, "Petr Dvorak");
        ContactPickerActivityTest.returnResult(home, picker);
        // With no number, contact id "2" becomes the uri "[ab:2]", and the reply repeats request
        // id 5.
        assertEquals("window.dorvezo.messageChannel.port1.postMessage({\"id\":5,\"result\":[{\"uri\":\"[ab:2]\",\"displayName\":\"Petr Dvorak\"}]});",
                shadowOf(web).getLastEvaluatedJavascript());
    }
}
