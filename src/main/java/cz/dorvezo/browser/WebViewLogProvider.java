package cz.dorvezo.browser;

import cz.dorvezo.ali.Log;

/**
 * Logs of the web view layer: one "WebView" tag, scoped per class, so that everything the in-app
 * browser logs can be filtered together.
 */
public final class WebViewLogProvider {
    private static final Log LOG = new Log("WebView");

    private WebViewLogProvider() {
    }

    /**
     * @return a new log of the "WebView" tag scoped for the class (e.g. "WebView/CDB.BV" for
     *         cz.dorvezo.browser.BrowserView)
     */
    public static Log createLog(Class<?> cls) {
        return LOG.scopedFor(cls);
    }
}
