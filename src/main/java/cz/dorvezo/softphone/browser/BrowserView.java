/*
 * Wraps a WebView with a progress indicator, settings and handlers for page events, downloads,
 * certificate errors, full-screen video and QR scanning. The constructor inflates the layout,
 * registers for network changes and sets the WebView client and settings. attachContext must then
 * be called with a lifecycle owner to add the chrome client, the JavaScript bridge and lifecycle
 * observation, and withIPC may install an IPC mediator. Page start and finish switch between the
 * progress view and the WebView. Reload requests go back to the host through Listener, and the
 * ON_DESTROY lifecycle event unregisters callbacks and destroys the WebView.
 */
package cz.dorvezo.softphone.browser;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.BrowserClient;
import cz.dorvezo.browser.WebViewLogProvider;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.qrcode.QRCodeUtils;
import cz.dorvezo.qrcode.QrScannerJsInterface;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediator;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorImpl;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorScope;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCScope;
import cz.dorvezo.util.ChromeClientHandler;
import cz.dorvezo.util.DOMPlayer;
import cz.dorvezo.util.FileChooserOwner;
import cz.dorvezo.util.FullScreenFragment;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.util.WebFileDownloader;
import cz.dorvezo.widget.DorvezoWebView;
import cz.dorvezo.widget.WebViewLifecycle;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Simple wrapper around WebView that provides some of the required web view initialization
 * and handles download links.
 */
public final class BrowserView extends LinearLayout implements Listeners.OnNetworkChangeDetected, BrowserClient.SSLErrorHandler, BrowserClient.OnPageChangeListener, LifecycleEventObserver {

    private static final Log LOG = WebViewLogProvider.createLog(BrowserView.class);

    /**
     * Implemented by the host: onLoadBaseURL reloads the start page after connectivity recovers or
     * after a long tap, and isContainerAvailable returning true sends certificate errors to
     * default handling.
     */
    public interface Listener {
        void onLoadBaseURL();

        boolean isContainerAvailable();
    }

    private final DorvezoWebView mWebView;
    private final View mProgressView;

    private LifecycleOwner mLifecycleOwner;

    private Listener mListener;

    /**
     * Holds the current certificate dialog so a new error replaces it rather than stacking
     * dialogs.
     */
    private AlertDialog mDialog;

    /**
     * Time of the last ACTION_DOWN, compared at ACTION_UP to measure how long the touch lasted.
     */
    private long mTimeTouched;

    private IPCMediator mIPCMediator;
    private FullScreenFragment.FullScreenInterface mFullScreenInterface;

    private final DOMPlayer mWebPlayer;
    /**
     * Keeps insertion order; adding the same callback twice keeps one entry, and each registration
     * is removed through the Disposable returned by onBadgeUpdated.
     */
    private Set<Consumer<Integer>> mBadgeUpdatedListeners = new LinkedHashSet<>();

    /**
     * Installs the mediator on the WebView under the Dorvezo scope; it is told about each page
     * start and is closed when the view leaves the window.
     */
    public void withIPC(IPCMediatorScope scope) {
        mIPCMediator = new IPCMediatorImpl(scope);
        mIPCMediator.installTo(mWebView, IPCScope.Dorvezo);
    }

    public BrowserView(Context context) {
        this(context, null);
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // An Activity is required because the BrowserClient below is built from it.
        if (!(context instanceof Activity))
            throw new IllegalArgumentException("context must be an Activity");

        Activity activity = (Activity) context;

        LayoutInflater.from(context).inflate(R.layout.browser_view, this);

        // Network callbacks start here and are unregistered on ON_DESTROY.
        Application.listeners.register(this);

        mWebView = (DorvezoWebView)findViewById(R.id.webView);
        mProgressView = findViewById(R.id.progress_view);

        BrowserClient client = new BrowserClient(activity);
        client.setSslErrorHandler(this);
        client.setOnPageChangeListener(this);
        mWebView.setWebViewClient(client);

        if (Instance.preferences!=null) {
            String userAgent = GuiContext.instance().webUserAgent.get();
            if (!TextUtils.isEmpty(userAgent)) {
                mWebView.getSettings().setUserAgentString(userAgent);
            }
        }

        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebPlayer = new DOMPlayer(mWebView);

        mWebView.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                // Down and up are paired, so a touch released sooner than the tap timeout after
                // its down event never triggers a reload.
                case MotionEvent.ACTION_DOWN:
                    mTimeTouched = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    //Without internet connection a tap reloads the base url
                    if ((System.currentTimeMillis() - mTimeTouched >= ViewConfiguration.getTapTimeout()) && mNoInternetConnection && mListener != null) {
                        mListener.onLoadBaseURL();
                    }

                    break;
            }
            // Returning false lets the WebView still receive every touch for scrolling and clicks.
            return false;
        });

        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Write permission needed for Android 9 and lower
            // Android 10 works properly without it
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // If the permission is denied, the download is skipped without a message.
                Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(result -> {
                    if (result.allGranted()) {
                        downloadWebFile(url, contentDisposition, mimeType);
                    }
                });
            } else {
                downloadWebFile(url, contentDisposition, mimeType);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIPCMediator != null) {
            mIPCMediator.close();
            mIPCMediator = null;
        }
    }

    public WebViewLifecycle getWebViewLifecycle() {
        return mWebView;
    }

    public void attachContext(LifecycleOwner lifecycleOwner, FileChooserOwner fileChooserOwner) {
        mLifecycleOwner = lifecycleOwner;
        // Observing the lifecycle is what pauses media and destroys the WebView, so both depend on
        // this call.
        mLifecycleOwner.getLifecycle().addObserver(BrowserView.this);

        ChromeClientHandler clientHandler = new ChromeClientHandler(mLifecycleOwner, fileChooserOwner, new ClientHandlerCallback());
        mWebView.setWebChromeClient(clientHandler.getWebChromeClient());
        // Exposes QR scanning to page script under the name softphoneJsInterface; scan results
        // come back through onQrCodeResult.
        mWebView.addJavascriptInterface(new QrScannerJsInterface(mLifecycleOwner, this::onQrCodeResult), "softphoneJsInterface");
    }

    private Network mLastNetwork;

    @Override
    public void onNetworkChangeDetected(Network network) {
        // Reloads only on recovery: the page shows a data:text/html URL and the previously
        // reported network was None. mLastNetwork starts as null, so the first callback never
        // reloads.
        if(mWebView != null && mWebView.getUrl() != null && mWebView.getUrl().contains("data:text/html;") && mLastNetwork == Network.None && mListener != null) {
            mListener.onLoadBaseURL();
        }
        mLastNetwork = network;
    }

    @Override
    public void onPageStarted() {
        if (mIPCMediator != null) {
            mIPCMediator.onPageStarted(mWebView);
        }
        // Hides the WebView behind the progress view until onPageFinished.
        updateViewVisibility(false);
    }

    @Override
    public void onPageFinished() {
        // Repeated on every finished load, so each new page gets the script.
        QRCodeUtils.injectSoftphoneScript(mWebView);
        updateViewVisibility(true);
    }

    @Override
    public boolean onSslErrorReceived(SslErrorHandler handler, SslError error) {

        //Leave the error to the default handling when the listener reports an available container
        if (mListener != null && mListener.isContainerAvailable()) {
            return false;
        }

        // Only one certificate dialog is kept; an earlier one is dismissed first.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setNegativeButton(R.string.certificate_invalid_abort, (dialog, which) -> {
            dialog.dismiss();
            handler.cancel();
        });

        builder.setPositiveButton(R.string.trust, (dialog, which) -> {
            dialog.dismiss();
            handler.proceed();
        });

        builder.setTitle(R.string.certificate_invalid_title);
        builder.setMessage(AndroidUtil.getResources().getString(R.string.certificate_invalid, error.getUrl()));

        mDialog = builder.create();
        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();

        // True tells the client that this view answers the handler through the dialog buttons.
        return true;
    }

    private void onQrCodeResult(List<String> qrStrings) {
        if (qrStrings == null || qrStrings.isEmpty()) {
            return;
        }

        // Lets pass only first result to Javascript
        QRCodeUtils.handleUrl(mWebView, qrStrings.stream().findFirst().get());
    }

    /**
     * Connects the chrome client's custom-view callbacks to a full-screen host.
     */
    public class ClientHandlerCallback implements ChromeClientHandler.ClientHandlerListener {
        @Override
        public void onShowCustomView(View view) {
            // Without attachContext there is no lifecycle owner to host the full-screen view, so
            // the request is ignored.
            if (mLifecycleOwner == null) {
                return;
            }

            mFullScreenInterface = FullScreenFragment.getFullScreen();
            // When full screen closes, the WebView is resumed and mWebPlayer.play is called with
            // "video" and 0.
            mFullScreenInterface.showFullScreen(view, mLifecycleOwner, () -> {
                mWebView.onResume();
                mWebPlayer.play("video", 0);
            });
        }

        @Override
        public void onHideCustomView() {
            if (mFullScreenInterface == null) {
                return;
            }
            // Cleared after closing so a repeated hide does nothing.
            mFullScreenInterface.closeFullScreen();
            mFullScreenInterface = null;
        }
    }

    private void updateViewVisibility(boolean isPageLoaded) {
        mWebView.setVisibility(isPageLoaded ? VISIBLE : GONE);
        mProgressView.setVisibility(isPageLoaded ? GONE : VISIBLE);
    }

    public Disposable onBadgeUpdated(Consumer<Integer> badgeCallback) {
        mBadgeUpdatedListeners.add(badgeCallback);
        return Disposable.fromRunnable(() -> mBadgeUpdatedListeners.remove(badgeCallback));
    }

    boolean mNoInternetConnection = false;

    /**
     * Returns true when the WebView went back in its history, which tells the caller the back
     * press is consumed.
     */
    public boolean handleBackPressed(){
       if (mWebView.canGoBack()) {
           mWebView.goBack();
           return true;
       }

       return false;
    }

    public void loadUrl(String url) {
        // Null or empty URLs are ignored, for example when no tab URL is set.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    private String createUrl(String url) {
        return url.startsWith("blob:") ? url.replaceFirst("blob:", "") : url;
    }

    private String createFileName(String url, String disposition, String mimeType) {
        // Example: "attachment; filename=\"a.pdf\"" yields the field "filename=\"a.pdf\"" and the
        // value "\"a.pdf\"", which becomes "a.pdf" after the quote stripping below. The split
        // limit of 2 keeps any '=' inside the name.
        String[] dispositionFields = disposition.split(";");
        String fileName = "";

        //Try to get filename
        for (String field : dispositionFields) {
            if (field.trim().startsWith("filename=")) {
                fileName = field.trim().split("=", 2)[1];
                break;
            }
        }

        if (URLUtil.isDataUrl(url)) {
            // Data URLs return here, before the path and guess fallbacks and the quote stripping;
            // with no name in the disposition, the untitled string and the MIME type form the
            // name.
            return TextUtils.isEmpty(fileName) ? FileUtil.parseFileName(getContext().getString(R.string.untitled_file_name), mimeType) : fileName;
        }

        //If empty try to get file name from link
        if (TextUtils.isEmpty(fileName)) {
            fileName = Uri.parse(url).getLastPathSegment();
        }

        //If unreachable try to guess filename
        if (TextUtils.isEmpty(fileName)) {
            fileName = URLUtil.guessFileName(url, disposition, mimeType);
        }

        //Strip leading and trailing quote if present
        fileName = fileName.replaceAll("^\"|\"$", "");

        return fileName;
    }

    private void downloadWebFile(String uri, String disposition, String mimeType) {
        // The blob prefix is removed for the download URI, but the cookie lookup below uses the
        // original URL.
        Uri fileUri = Uri.parse(createUrl(uri));

        String fileName = createFileName(fileUri.toString(), disposition, mimeType);

        WebFileDownloader.DownloadRequest request = new WebFileDownloader.DownloadRequest.Builder(fileUri, fileName)
                .setCookie(CookieManager.getInstance().getCookie(uri)).build();

        WebFileDownloader downloader = new WebFileDownloader(new WebFileDownloader.OnDownloadCallback() {
            @Override
            public void onDownloadComplete(WebFileDownloader.FileData data) {
                ToastUtil.longToast(R.string.file_downloaded_message, data.getFileName());
            }

            @Override
            public void onDownloadFailed(String error) {
                ToastUtil.longToast(R.string.error_downloading_file_1, error);
                LOG.error("Cannot download file: %s", error);
            }
        });

        downloader.download(request);

        // Shown once the request is handed over, separate from the completion or failure toast
        // from the callback.
        ToastUtil.longToast(R.string.downloading_file, fileName);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_PAUSE:
                // Pausing the host pauses any playing media on the page.
                mWebPlayer.pauseActivePlayback();
                break;
            case ON_DESTROY:
                // Undoes the constructor's registration and this observer, then destroys the
                // WebView; the view is unusable afterwards.
                Application.listeners.unregister(this);
                source.getLifecycle().removeObserver(this);
                onDestroy();
                break;
        }
    }

    public void onDestroy() {
        mWebView.destroy();
    }

    public void evaluateJavascript(String constraint) {
        // The script's result is ignored.
        mWebView.evaluateJavascript(constraint, value -> {});
    }
}
