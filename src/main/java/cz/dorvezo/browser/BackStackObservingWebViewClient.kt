/*
 * Wraps another WebViewClient and reports each URL change to an observer. The changes come from
 * page-load callbacks and from a script bridge that proxies the page's History API. Page scripts
 * call back through a JavaScript interface that must be injected into the WebView. Every report
 * goes through maybeTriggerUrlObserver, which drops a repeat of the last URL and posts the
 * observer call onto the given Handler.
 */
package cz.dorvezo.browser

import android.graphics.Bitmap
import android.os.Handler
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import cz.dorvezo.ali.Log
import cz.dorvezo.util.digestSHA1ToHex
import java.util.concurrent.atomic.AtomicReference

class BackStackObservingWebViewClient(
    private val mHandler: Handler,
    parent: WebViewClient,
    private val currentUrlObserver: (operation: HistoryOperation, url: String) -> Unit) :
    WebViewClientWrapper(parent) {
    /**
     * The name is built from a hash of the class's simple name, so every instance uses the same
     * window property. The generated script looks up that property.
     */
    private val interfaceName = "_" + digestSHA1ToHex(BackStackObservingWebViewClient::class.java.simpleName) + "_android"

    /**
     * Objects added this way become visible to page scripts only from the next page load on. Call
     * this before loading pages whose history should be observed, or window.<name> will be
     * undefined in the injected script.
     */
    fun injectInterface(webView: WebView) {
        LOG.info("Injecting JS interface $interfaceName")
        webView.addJavascriptInterface(this, interfaceName)
    }

    fun removeInterface(webView: WebView) {
        LOG.info("Removing JS interface $interfaceName")
        webView.removeJavascriptInterface(interfaceName)
    }

    private val lastUrl = AtomicReference<String?>(null)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        view.apply {
            // Each wrapper calls the original method first and then reports window.location.href.
            // For pushState and replaceState, that is the URL after the change. The script runs on
            // every page start, because a new document has fresh, unproxied history functions.
            val js = """
            (function() {
                window.history.pushState = new Proxy(window.history.pushState, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.${interfaceName}.onHistoryChanged("pushState", window.location.href);
                    return result;
                  }
                });
                window.history.replaceState = new Proxy(window.history.replaceState, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.${interfaceName}.onHistoryChanged("replaceState", window.location.href);
                    return result;
                  }
                });
                window.history.go = new Proxy(window.history.go, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.${interfaceName}.onHistoryChanged("go", window.location.href);
                    return result;
                  }
                });
                window.history.back = new Proxy(window.history.back, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.${interfaceName}.onHistoryChanged("back", window.location.href);
                    return result;
                  }
                });
                window.history.forward = new Proxy(window.history.forward, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.${interfaceName}.onHistoryChanged("forward", window.location.href);
                    return result;
                  }
                });
                window.addEventListener("popstate", function() {
                    window.${interfaceName}.onHistoryChanged("popstate", window.location.href);
                });
            })();
        """.trimIndent()
            LOG.info("Injecting JS history proxy")
            evaluateJavascript(js, null)
        }
        // Observer errors are logged and swallowed so the wrapped client's page handling carries
        // on.
        try {
            maybeTriggerUrlObserver(HistoryOperation.PAGE_STARTED, url)
        } catch (x: Throwable) {
            LOG.error("Exception in onPageStarted: %s", x)
        }
    }

    /**
     * Invoked from page JavaScript on a WebView background thread, not on the UI thread. Operation
     * strings that match no enum value become UNKNOWN.
     */
    @JavascriptInterface
    fun onHistoryChanged(operation: String, url: String) {
        try {
            maybeTriggerUrlObserver(HistoryOperation.fromString(operation), url)
        } catch (x: Throwable) {
            LOG.error("Exception in onHistoryChanged($operation): %s", x)
        }
    }

    fun getLastUrl(): String? {
        return lastUrl.get()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        try {
            maybeTriggerUrlObserver(HistoryOperation.PAGE_FINISHED, url)
        } catch (x: Throwable) {
            LOG.error("Exception in onPageFinished: %s", x)
        }
    }

    private fun maybeTriggerUrlObserver(operation: HistoryOperation, url: String) {
        // getAndSet swaps and compares in one step. For example, onPageStarted("a") followed by
        // onPageFinished("a") reports only PAGE_STARTED. A later pushState to "b" reports
        // PUSH_STATE. A replaceState that keeps the URL the same reports nothing.
        if (lastUrl.getAndSet(url) == url) return
        // The observer runs on mHandler's thread, whichever thread detected the change.
        mHandler.post { currentUrlObserver(operation, url) }
    }

    enum class HistoryOperation(val opName: String) {
        PUSH_STATE("pushState"),
        REPLACE_STATE("replaceState"),
        GO("go"),
        BACK("back"),
        FORWARD("forward"),
        POP_STATE("popstate"),
        PAGE_STARTED("pageStarted"),
        PAGE_FINISHED("pageFinished"),
        UNKNOWN("unknown");

        companion object {

            /**
             * Matching is exact and case-sensitive against opName, with UNKNOWN as the fallback.
             * For example, "pushState" gives PUSH_STATE, while "PushState" gives UNKNOWN.
             */
            fun fromString(opName: String): HistoryOperation {
                return values().firstOrNull { it.opName == opName } ?: UNKNOWN
            }
        }
    }

    companion object {
        private val LOG = WebViewLogProvider.createLog(BackStackObservingWebViewClient::class.java)
    }
}
