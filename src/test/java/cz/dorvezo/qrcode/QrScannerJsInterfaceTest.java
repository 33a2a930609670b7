/*
 * Tests the round trip from a web page asking for a QR scan to the script that hands the scanned
 * text back to the page. scanFromPage adds an account, sets the custom browser tab's address,
 * opens that tab, and calls openQrScanner on the JavaScript interface registered on its WebView
 * under QrScannerJsInterface.name. With the camera permission granted, QRCodeActivity is started
 * for a result, and its result ends in JavaScript evaluated on the WebView; with the permission
 * denied, only the permission request appears.
 */
package cz.dorvezo.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.browser.BrowserFragmentTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QrScannerJsInterfaceTest {

    /** The browser tab's page, loaded; the page's script calls window.softphoneJsInterface.openQrScanner(). */
    private static HomeActivity scanFromPage() {
        HomeActivityTest.addAccount("Office");
        // The address the browser tab loads.
        SoftphoneGuiContext.instance().customTabUrl.set("https://portal.example/");
        HomeActivity home = BrowserFragmentTest.openTab("keypad,browser", 1);
        WebView web = BrowserFragmentTest.fragment(home, BrowserFragment.class).getView().findViewById(R.id.webView);
        // Shows the WebView so the page counts as loaded before its interface is called.
        BrowserFragmentTest.show(web);
        ((QrScannerJsInterface) shadowOf(web).getJavascriptInterface(QrScannerJsInterface.name)).openQrScanner();
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void theScannedCodeReachesThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = scanFromPage();
        // With the camera granted, the scanner is the next activity started for a result.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(QRCodeActivity.class.getName(), opened.intent.getComponent().getClassName());

        // The scanner screen asks the camera (a plain stand-in here) for a scan and returns its text.
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, opened.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        // The scanner starts SCAN_ACTION and reads the text back from the SCAN_RESULT extra.
        assertEquals(QRCodeActivity.SCAN_ACTION, camera.intent.getAction());
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra(QRCodeActivity.SCAN_RESULT, "https://pair.example/?code=42"));
        // A successful scan finishes the scanner right away.
        assertEquals(true, scanner.isFinishing());
        // Robolectric does not pass results between activities, so the scanner's result code and
        // intent are handed to the home screen here.
        shadowOf(home).receiveResult(opened.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();

        WebView web = BrowserFragmentTest.fragment(home, BrowserFragment.class).getView().findViewById(R.id.webView);
        // Slashes in the text are escaped as \/, and the call is guarded so a page without
        // window.softphone._onQrResult raises no error.
        assertEquals("window.softphone&&window.softphone._onQrResult&&window.softphone._onQrResult(\"https:\\/\\/pair.example\\/?code=42\");",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void withoutTheCameraNothingOpens() {
        // Denied, so opening the scanner must first ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        HomeActivity home = scanFromPage();
        // The camera is asked for, and the person refuses.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The request names the camera and nothing else.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Delivers the refusal as the system would.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // Only the system's permission screen was opened, no scanner.
        assertEquals(asked.requestCode, shadowOf(home).getNextStartedActivityForResult().requestCode);
        // A second started activity would be the scanner; there is none.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }
}
