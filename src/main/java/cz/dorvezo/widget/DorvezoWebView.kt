/*
 * Serialises page loads on a WebView. While a navigation is pending, further loadUrl calls wait in
 * a queue, and the back-stack observing client's URL-change callback loads the next one.
 * Construction also sets up JavaScript, zoom, storage and user agent. PDF downloads go to a
 * PdfViewer and any other download opens through a VIEW intent. Each view registers in a static
 * tracker, so destroySession can destroy every live instance and then wipe web storage and
 * cookies.
 */
package cz.dorvezo.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Size
import cz.dorvezo.widget.WebViewContextWrapper
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Application
import cz.dorvezo.browser.BackStackObservingWebViewClient
import cz.dorvezo.browser.WebViewLogProvider
import cz.dorvezo.commons.Disposable
import cz.dorvezo.content.GuiContext
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.SDK
import cz.dorvezo.libsoftphone.internal.ListenerHolder
import cz.dorvezo.util.InstanceTracker
import cz.dorvezo.util.pdf_viewer.PdfViewer
import cz.dorvezo.util.pdf_viewer.PdfViewerInterface

import java.util.ArrayDeque
import java.util.Queue
import java.util.function.Consumer

/** WebView wrapper with session and back-stack management. */
class DorvezoWebView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
    ) : WebView(WebViewContextWrapper.wrap(context), attrs, defStyleAttr, defStyleRes),
        WebViewLifecycle {

    // URLs waiting for the current navigation to finish. This queue is also the lock that guards
    // isPendingUrl.
    private val queuedUrls: Queue<String> = ArrayDeque()
    // True while a load has started and no URL change has been reported for it yet.
    private var isPendingUrl = false
    private val backStackObservingWebViewClient: BackStackObservingWebViewClient

    private val urlListeners = ListenerHolder<Consumer<String>>()

    init {
        // The View handler can be null before the view is attached, so a main-looper Handler is
        // used in its place.
        backStackObservingWebViewClient = BackStackObservingWebViewClient(
            handler ?: Handler(
                Looper.getMainLooper()
            ),
            WebViewClient()
        ) { _: BackStackObservingWebViewClient.HistoryOperation, url: String ->

            urlListeners.apply(Consumer { listener -> listener.accept(url) })

            if (VERBOSE_LOGGING) {
                dumpCurrentState("urlChanged($url)")
            }
            // A page finished navigating; load the next queued URL, if any
            synchronized(queuedUrls) {
                if (isPendingUrl) {
                    isPendingUrl = false
                    // For example, loadUrl(A) sets the pending flag and loadUrl(B) is queued. When
                    // A's change is reported, B is polled and loaded. If the queue is empty, poll
                    // returns null and the flag stays false.
                    val pull = queuedUrls.poll()
                    pull?.let {
                        isPendingUrl = it != backStackObservingWebViewClient.getLastUrl()
                        // Calling super skips the queueing in the override, which would otherwise
                        // queue this URL again.
                        super.loadUrl(it)
                    }
                }
            }
        }

        // Tracked so destroyAllWebViews can reach this view. destroy removes it again.
        sInstances.add(this)

        val webSettings = settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.setSupportZoom(true)
        // The custom user agent is read only when preferences exist, otherwise the WebView default
        // stays.
        if (Instance.preferences != null) {
            val userAgent = GuiContext.instance().webUserAgent.get()
            if (!TextUtils.isEmpty(userAgent)) {
                webSettings.userAgentString = userAgent
            }
        }
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.domStorageEnabled = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        isFocusableInTouchMode = true
        isFocusable = true

        // setWebContentsDebuggingEnabled is static and affects every WebView in the process, not
        // only this one.
        val isEnabled = shouldEnableWebViewDebugging()
        setWebContentsDebuggingEnabled(isEnabled)
        LOG.info("Remote debugging enabled: $isEnabled")

        setDownloadListener(object : DownloadListener {
            // Holds the viewer from the most recent PDF download for this view.
            private var pdfViewer: PdfViewerInterface? = null

            override fun onDownloadStart(
                url: String,
                userAgent: String,
                contentDisposition: String,
                mimeType: String,
                contentLength: Long
            ) {
                // A new download always releases the previous viewer first, whatever its type.
                pdfViewer?.release()

                if (MIME_PDF == mimeType) {
                    val pdfViewer = PdfViewer.create(
                        this@DorvezoWebView, Size(
                            AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight()
                        ), null
                    )
                    // The listener is read when the download starts, so setting it later affects
                    // only later PDFs.
                    pdfViewer.setListener(onPdfRenderListener)
                    pdfViewer.loadPdf(url)
                    this.pdfViewer = pdfViewer
                } else {
                    // Any non-PDF type is handed to whatever activity handles a VIEW intent for
                    // the download URL.
                    this@DorvezoWebView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        })

        // Inject BackStackObservingWebViewClient straight into WebViewClient's hierarchy chain
        super.setWebViewClient(backStackObservingWebViewClient)
        // Paired with removeInterface in destroy.
        backStackObservingWebViewClient.injectInterface(this)
    }

    fun addUrlListener(listener: Consumer<String>): Disposable {
        return urlListeners.add(listener)
    }

    override fun setWebViewClient(client: WebViewClient) {
        // The caller's client becomes the parent of the observing client instead of replacing it,
        // so URL tracking and queue draining keep running.
        backStackObservingWebViewClient.replaceParentClient(client)
    }

    override fun loadUrl(url: String) {
        logging("loadUrl($url)") {
            synchronized(queuedUrls) {
                // A load requested mid-navigation is deferred. The URL-change callback loads it
                // later.
                if (isPendingUrl) {
                    queuedUrls.add(url)
                } else {
                    // Reloading the page shown changes no URL, so nothing would end the wait for it
                    isPendingUrl = url != backStackObservingWebViewClient.getLastUrl()
                    super.loadUrl(url)
                }
            }
        }
    }

    override fun goBack() {
        logging("goBack") { super.goBack() }
    }

    override fun goForward() {
        logging("goForward") { super.goForward() }
    }

    override fun goBackOrForward(steps: Int) {
        logging("goBackOrForward($steps)") { super.goBackOrForward(steps) }
    }

    // The finally block writes the AFTER dump even when the block throws. The block's result is
    // returned unchanged.
    private inline fun <T> logging(message: String, block: () -> T): T {
        try {
            if (VERBOSE_LOGGING) {
                dumpCurrentState("BEFORE: $message")
            }
            return block()
        } finally {
            if (VERBOSE_LOGGING) {
                dumpCurrentState("AFTER: $message")
            }
        }
    }

    private fun shouldEnableWebViewDebugging(): Boolean {
        return SDK.debug || Application.instance()
            .isTestBuild() || Application.instance().isTestProvisioning()
    }

    fun setOnPdfRenderListener(listener: PdfViewer.OnPdfRenderListener?) {
        onPdfRenderListener = listener
    }

    private var onPdfRenderListener: PdfViewer.OnPdfRenderListener? = null

    // History is cleared and a blank page loaded before pausing. The interface is removed before
    // super.destroy tears down the view.
    override fun destroy() {
        clearHistory()
        loadUrl("about:blank")
        onPause()
        removeAllViews()
        destroyDrawingCache()
        backStackObservingWebViewClient.removeInterface(this)

        super.destroy()

        // Untracked last, so destroyAllWebViews no longer reaches this view.
        sInstances.remove(this)
    }

    // Logs the current URL, the client's last URL and the back/forward list, with the current
    // entry marked by an asterisk.
    private fun dumpCurrentState(message: String) {
        val sb = StringBuilder()
        sb.append("BackStack Session Dump:\n")
        sb.append("  message: $message\n")
        sb.append("  url: $url\n")
        sb.append("  lastUrl: ${backStackObservingWebViewClient.getLastUrl()}\n")
        sb.append("  backForwardList:\n")
        val list = copyBackForwardList()
        val n = list.size
        for (i in 0 until n) {
            val currentItem = list.getItemAtIndex(i)
            // Null entries are skipped and leave no line in the dump.
            if (currentItem != null) {
                sb.append("    ${if (i == list.currentIndex) "*" else " "} ${currentItem.url}\n")
            }
        }
        sb.append("  canGoBack: ${canGoBack()}\n")
        sb.append("  canGoForward: ${canGoForward()}\n")
        LOG.debug(sb.toString())
    }

    companion object {
        const val MIME_PDF = "application/pdf"

        /**
         * Fixed at false, so no state dumps are written.
         */
        private val VERBOSE_LOGGING = false

        private val LOG = WebViewLogProvider.createLog(DorvezoWebView::class.java)

        private val sInstances = InstanceTracker<DorvezoWebView>()

        @JvmStatic
        fun destroyAllWebViews() {
            // Calls destroy on each tracked view.
            sInstances.accept { obj -> obj.destroy() }
        }

        /** Removes all session data, kills all WebViews.  */
        @JvmStatic
        fun destroySession() {
            // Views are destroyed before storage and cookies are cleared.
            DorvezoWebView.destroyAllWebViews()
            WebStorage.getInstance().deleteAllData()
            // The cookie store is flushed in the callback, after the removal has completed.
            CookieManager.getInstance()
                .removeAllCookies { CookieManager.getInstance().flush() }
        }
    }
}
