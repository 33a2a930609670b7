package cz.dorvezo.qrcode;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The page side of the QR scanner: {@code window.softphone.scanQrCode(callback)} opens the
 * scanner through {@link QrScannerJsInterface}, and the scanned text is handed to the callback.
 */
public final class QRCodeUtils {
    private static final String SCRIPT =
            "(function(){"
                    + "if(window.softphone&&window.softphone.scanQrCode)return;"
                    + "window.softphone=window.softphone||{};"
                    + "window.softphone.scanQrCode=function(cb){"
                    + "window.softphone._qrCallback=cb;"
                    + "if(window." + QrScannerJsInterface.name + ")window." + QrScannerJsInterface.name + ".openQrScanner();"
                    + "};"
                    + "window.softphone._onQrResult=function(text){"
                    + "var cb=window.softphone._qrCallback;window.softphone._qrCallback=null;"
                    + "if(typeof cb==='function')cb(text);"
                    + "};"
                    + "})();";

    private QRCodeUtils() {
    }

    /**
     * Defines {@code window.softphone.scanQrCode} in the loaded page (once per page).
     */
    public static void injectSoftphoneScript(WebView webView) {
        webView.evaluateJavascript(SCRIPT, null);
    }

    /**
     * Hands the scanned text to the callback the page gave to {@code scanQrCode}.
     */
    public static void handleUrl(WebView webView, String text) {
        webView.evaluateJavascript("window.softphone&&window.softphone._onQrResult&&window.softphone._onQrResult("
                + JSONObject.quote(text) + ");", null);
    }
}
