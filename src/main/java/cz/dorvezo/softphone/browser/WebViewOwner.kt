/*
 * Hosts a configured WebView for a page at a base URL and bridges it to native features through an
 * IPC mediator. Construction builds the WebView and its clients, then the conferencing capability
 * and mediator. The init block ties listener registrations and teardown to the lifecycle's
 * ON_DESTROY event. installTo must be called to attach the view, install IPC when allowed, and
 * load the base URL. After that, navigation helpers and URL commands drive the same WebView.
 */
package cz.dorvezo.softphone.browser

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import cz.dorvezo.app.Application
import cz.dorvezo.browser.UrlCommandService
import cz.dorvezo.browser.UrlCommandService.URLCommand
import cz.dorvezo.commons.Disposable
import cz.dorvezo.commons.LifecycleDisposableHolder
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.network.NetworkService
import cz.dorvezo.softphone.app.ContactPickerOwner
import cz.dorvezo.softphone.browser.ipc.capability.DefaultConferencingCapability
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultContactSelect
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultDeviceInfo
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediator
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorImpl
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorScope
import cz.dorvezo.softphone.browser.ipc.mediator.IPCScope
import cz.dorvezo.softphone.call.util.CallUtil
import cz.dorvezo.util.ChromeClientHandler
import cz.dorvezo.util.FileChooserOwner
import cz.dorvezo.widget.DorvezoWebView

class WebViewOwner(
    private val activity: Activity,
    contactPickerOwner: ContactPickerOwner?,
    fileChooserOwner: FileChooserOwner?,
    lifecycleOwner: LifecycleOwner,
    private val scope: Scope,
    onUrlChanged: (url: String) -> Unit = {}
) {
    private val webView: DorvezoWebView = DorvezoWebView(activity).apply {
        // These callbacks read ipcMediator and urlCommandService, which are declared below; they
        // run only once the page starts loading, after construction has finished.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // With IPC disabled, the mediator is never told about page starts, matching
                // installTo, which then skips installing it.
                if (!scope.allowIPC) return
                ipcMediator.onPageStarted(view)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                var requestUri = uri.toString()
                // A trailing slash is dropped only when it sits right after the base URL. For
                // example, a base of length 20 plus "/" has its last slash at index 20, so it is
                // trimmed and then equals the base.
                val lastIndexOfSlash = requestUri.lastIndexOf('/')
                if (lastIndexOfSlash == scope.baseUrl.length) {
                    requestUri = requestUri.substring(0, lastIndexOfSlash)
                }
                // Navigating back to the base URL clears the WebView cache.
                if (requestUri == scope.baseUrl) {
                    this@apply.clearCache(true)
                }

                // Non-command URLs return false so the WebView loads them itself. For commands,
                // the service's result decides whether loading is overridden.
                val command = URLCommand.fromUri(uri) ?: return false
                return urlCommandService.tryHandleCommand(activity, command)
            }
        }
        webChromeClient = ChromeClientHandler(
            lifecycleOwner,
            fileChooserOwner,
            object : ChromeClientHandler.ClientHandlerListener {
                // no-op
            }
        ).webChromeClient

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true)
            setSupportMultipleWindows(true)
        }
    }

    private val conferencingCapability = DefaultConferencingCapability(
        conferenceJoined = { CallUtil.terminateAllSipCalls("Entering ${scope.ipcUseCase} conference") }
    )

    private val ipcMediator: IPCMediator = IPCMediatorImpl(
        IPCMediatorScope.Builder(activity).apply {
            withManagerUsecase(scope.ipcUseCase)
            withIPCCapability(DefaultDeviceInfo(activity))
            withIPCCapability(conferencingCapability)
            // The contact-select capability is offered only when a picker owner is supplied.
            if (contactPickerOwner != null) {
                withIPCCapability(DefaultContactSelect(contactPickerOwner.contactPicker))
            }
        }.build()
    )

    private val networkService = Application.getService(NetworkService::class.java)

    private val urlCommandService = Application.getService(UrlCommandService::class.java)

    init {
        // Every registration added here is disposed when the lifecycle reaches ON_DESTROY.
        LifecycleDisposableHolder.create(lifecycleOwner, Lifecycle.Event.ON_DESTROY, LifecycleDisposableHolder.ReplayPolicy.OneShot).apply {
            // Reloads the page whenever the network connection comes back.
            add(networkService.registerOnConnectivityGainedListener {
                webView.reload()
            })
            add(Application.onTaskRemoved.add {
                tryLeaveConference()
            })
            // Order matters: leaving the conference sends its request through the mediator, so
            // that happens before the mediator is closed, and the WebView is destroyed last.
            add(Disposable.fromRunnable {
                tryLeaveConference()
                ipcMediator.close()
                webView.destroy()
            })
            add(Application.listeners.registerDisposing(Listeners.OnCallStateChanged { _, newState ->
                if (newState == Call.State.Established) {
                    tryLeaveConference()
                }
            }))
            add(webView.addUrlListener(onUrlChanged))
        }
    }

    fun installTo(container: ViewGroup) {
        // The cache is cleared before the view is attached and the first load runs.
        webView.clearCache(true)
        container.addView(webView)
        if (scope.allowIPC) {
            ipcMediator.installTo(webView, scope.ipcScope)
        }

        loadUrl(scope.baseUrl)
    }

    // Returns true only when the WebView had history to go back to, so the caller can fall back to
    // its default back handling otherwise.
    fun tryHandleBackPressed(): Boolean {
        return if (webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            false
        }
    }

    fun tryHandleForwardPressed(): Boolean {
        return if (webView.canGoForward()) {
            webView.goForward()
            true
        } else {
            false
        }
    }

    /**
     * Merges the pushed command with the [scope.baseUrl] on which
     *  [WebViewOwner] was initialized and loads the result.
     */
    fun handleUrlCommand(command: URLCommand) {
        // The command is applied to the parsed base URL, not to the page currently shown.
        val destinationUri = command.mergeWithBaseline(Uri.parse(scope.baseUrl))
        loadUrl(destinationUri.toString())
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    private fun tryLeaveConference() {
        // A leave request is sent only while the capability reports an active conference, so
        // repeated triggers from teardown, task removal or calls do nothing once it has been left.
        if (!conferencingCapability.inConference) return
        ipcMediator.sendLeaveConferencingRoomRequest()
    }

    // allowIPC set to false skips both the mediator install and the page-start forwarding.
    // ipcScope is read only when installing.
    data class Scope(
        val baseUrl: String,
        val ipcUseCase: ManagerUsecase,
        val ipcScope: IPCScope = IPCScope.Dorvezo,
        val allowIPC: Boolean = true,
    )
}
