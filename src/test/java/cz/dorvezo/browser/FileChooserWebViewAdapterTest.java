/*
 * Tests how a web page's file input is served in the home screen's browser tab. The test calls
 * onShowFileChooser on the tab's WebChromeClient, which starts a chooser for a result. The result,
 * a cancel or a refused camera permission is then passed back to the page's ValueCallback. page
 * builds the state every test needs: granted permissions, one account, a custom tab URL and a
 * shown browser web view. Each test keeps the callback value in a one-element array, because a
 * lambda can only write through an effectively final holder.
 */
package cz.dorvezo.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.browser.BrowserFragmentTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileChooserWebViewAdapterTest {

    /** What the page's {@code <input type=file accept=...>} tells the web view. */
    private static WebChromeClient.FileChooserParams input(String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    private static WebView page() {
        // Grants camera and storage up front so the chooser opens directly; the refusal test
        // denies the camera again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivityTest.addAccount("Office");
        SoftphoneGuiContext.instance().customTabUrl.set("https://portal.example/upload");
        HomeActivity home = BrowserFragmentTest.openTab("keypad,browser", 1);
        WebView web = BrowserFragmentTest.fragment(home, BrowserFragment.class).getView().findViewById(R.id.webView);
        BrowserFragmentTest.show(web);
        return web;
    }

    @Test
    public void anInputOfNoKnownTypeOffersAnyFileAndTheCameraAndACancelChoosesNothing() {
        WebView web = page();
        HomeActivity home = (HomeActivity) web.getContext();
        // Holds the URIs the page receives; it stays null until the page's callback fires.
        Uri[][] chosen = new Uri[1][];
        // An empty accept type names no known type, so the chooser falls back to any file and
        // still offers the camera.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, input(""));
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("*/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // A cancel answers the page with an empty array, not null.
        assertArrayEquals(new Uri[0], chosen[0]);
    }

    @Test
    public void aFileInputOpensTheChooserAndTheChosenFileReachesThePage() {
        WebView web = page();
        HomeActivity home = (HomeActivity) web.getContext();

        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = value -> chosen[0] = value;
        // Returning true tells the web view that the request was taken and the callback will be
        // called later.
        assertEquals(true, shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, input("image/*")));
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertEquals("image/*", files.getType());
        // An image input also offers the camera.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked file comes back as the result intent's data URI and reaches the page as a
        // one-element array.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    @Test
    public void aPhotoTheCameraSavedWithoutReturningDataReachesThePage() {
        WebView web = page();
        HomeActivity home = (HomeActivity) web.getContext();
        Uri[][] chosen = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, input("image/*"));
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        // RESULT_OK with an empty intent stands for a camera that saved its photo without
        // returning a URI; the page still gets exactly one URI, so that URI comes from somewhere
        // other than the result data.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals(1, chosen[0].length);
    }

    @Test
    public void aRefusedCameraAnswersThePageWithNoFile() {
        WebView web = page();
        HomeActivity home = (HomeActivity) web.getContext();
        // The camera is denied after page granted it, so the image input has to ask for the
        // permission at runtime.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        boolean[] answered = {false};
        // The flag becomes true only when the page is answered with null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> answered[0] = value == null, input("image/*"));
        // Advances the main looper by 400 ms, so work posted with a delay also runs before the
        // permission request is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Hands the denial back to the home activity, as the system would after its dialog.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // A refused camera answers the page with null, unlike a cancel, which answers with an
        // empty array.
        assertTrue(answered[0]);
    }
}
