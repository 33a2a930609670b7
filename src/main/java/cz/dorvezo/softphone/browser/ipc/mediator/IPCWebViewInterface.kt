/*
 * Bridges a WebView page and Android through a MessageChannel stored on window under the given
 * scope name. Construction registers this object as _AndroidInterface, and setupChannel must then
 * run before sendMessage, since the send script dereferences the scoped channel. Messages from the
 * page arrive as JSON strings through onMessage and are parsed and delivered on the main thread.
 * close removes the interface again.
 */
package cz.dorvezo.softphone.browser.ipc.mediator

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.browser.WebViewLogProvider

/**
 * Interface for interacting with WebView and Android.
 */
class IPCWebViewInterface(
    private val webView: WebView,
    private val scope: String,
    private val onMessageCallback: (Json) -> Unit
) : AutoCloseable {
    /**
     * Bound to the main looper because JavascriptInterface methods are called on a WebView
     * background thread, not the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        LOG.debug("Injecting `_AndroidInterface` into WebView")
        webView.addJavascriptInterface(this, "_AndroidInterface")
    }

    fun setupChannel() {
        val script = getMessageChannelTemplate(scope)
        LOG.debug("Setting up message channel $scope")
        webView.evaluateJavascript(script, null)
    }

    fun sendMessage(message: Json) {
        if (VERBOSE_LOGGING) {
            LOG.debug("Sending message: $message")
        }
        // The compact JSON text is inserted directly as a JavaScript literal argument to
        // postMessage.
        val msg = message.toString(false)

        webView.evaluateJavascript(getMessageSendTemplate(scope, msg), null)
    }

    override fun close() {
        LOG.debug("Removing `_AndroidInterface` from WebView")
        webView.removeJavascriptInterface("_AndroidInterface")
    }

    @JavascriptInterface
    fun onMessage(message: String) {
        handler.post {
            // Unparseable messages are dropped silently.
            val msg = Json.parse(message) ?: return@post
            if (VERBOSE_LOGGING) {
                LOG.debug("Received message: $msg")
            }
            onMessageCallback(msg)
        }
    }

    companion object {
        private val LOG: Log = WebViewLogProvider.createLog(IPCWebViewInterface::class.java)
        private const val VERBOSE_LOGGING: Boolean = false

        // language=js
        private const val MESSAGE_CHANNEL_TEMPLATE = """(function() {
    window.%s = { messageChannel: new MessageChannel() };
    window.%s.messageChannel.port1.onmessage = function(e) { window._AndroidInterface.onMessage(JSON.stringify(e.data)); };
})();"""

        // language=js
        private const val MESSAGE_SEND_TEMPLATE = "window.%s.messageChannel.port1.postMessage(%s);"

        /**
         * The scope is substituted twice, once to create the window property and once to attach
         * the port1 listener.
         */
        private fun getMessageChannelTemplate(scope: String) =
            String.format(MESSAGE_CHANNEL_TEMPLATE, scope, scope)

        private fun getMessageSendTemplate(scope: String, message: String) =
            String.format(MESSAGE_SEND_TEMPLATE, scope, message)
    }
}
