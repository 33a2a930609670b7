/*
 * Relays each WebViewClient callback it overrides to a delegate client held in a mutable field,
 * returning the delegate's result unchanged. A WebView keeps this one instance installed while
 * replaceParentClient swaps the handling behind it. Because the class is open, a subclass can
 * override a single callback and still reach the delegate through super. No state is kept beyond
 * the delegate reference.
 */
package cz.dorvezo.browser

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The field is read again on every callback, so after a replacement the next callback delivered
 * goes to the new delegate and one already running finishes on the old one.
 */
open class WebViewClientWrapper(private var parent: WebViewClient) : WebViewClient() {

    /**
     * Changes how callbacks are handled without calling setWebViewClient on the WebView again,
     * because the wrapper stays the installed client.
     */
    fun replaceParentClient(parent: WebViewClient) {
        this.parent = parent
    }

    /**
     * Both URL overloads are relayed. The framework's default request-based overload calls the
     * String one, so a delegate that overrides either one is still honored.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return parent.shouldOverrideUrlLoading(view, url)
    }

    /**
     * A true result from the delegate makes the WebView drop this navigation, and false lets it
     * load.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return parent.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        return parent.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        return parent.onPageFinished(view, url)
    }

    override fun onLoadResource(view: WebView, url: String) {
        return parent.onLoadResource(view, url)
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        return parent.onPageCommitVisible(view, url)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        return parent.shouldInterceptRequest(view, url)
    }

    /**
     * A null result from the delegate lets the WebView fetch the resource itself, and a response
     * object is served in its place.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return parent.shouldInterceptRequest(view, request)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onTooManyRedirects(view: WebView, cancelMsg: Message?, continueMsg: Message?) {
        return parent.onTooManyRedirects(view, cancelMsg, continueMsg)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        return parent.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        return parent.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        return parent.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onFormResubmission(view: WebView, dontResend: Message?, resend: Message?) {
        return parent.onFormResubmission(view, dontResend, resend)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        return parent.doUpdateVisitedHistory(view, url, isReload)
    }

    /**
     * The delegate must call proceed or cancel on the handler. The base WebViewClient cancels,
     * which blocks the page.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
        return parent.onReceivedSslError(view, handler, error)
    }

    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest?) {
        return parent.onReceivedClientCertRequest(view, request)
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler?, host: String?, realm: String?) {
        return parent.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent?): Boolean {
        return parent.shouldOverrideKeyEvent(view, event)
    }

    override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent?) {
        return parent.onUnhandledKeyEvent(view, event)
    }

    override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
        return parent.onScaleChanged(view, oldScale, newScale)
    }

    override fun onReceivedLoginRequest(view: WebView, realm: String?, account: String?, args: String?) {
        return parent.onReceivedLoginRequest(view, realm, account, args)
    }

    /**
     * If the delegate returns false, the framework ends the app process after the renderer has
     * gone.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        return parent.onRenderProcessGone(view, detail)
    }

    override fun onSafeBrowsingHit(view: WebView, request: WebResourceRequest?, threatType: Int, callback: SafeBrowsingResponse?) {
        return parent.onSafeBrowsingHit(view, request, threatType, callback)
    }
}
