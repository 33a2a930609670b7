/*
 * Supplies a WebChromeClient that opens popup windows in new DorvezoWebViews, passes fullscreen
 * custom views to a ClientHandlerListener, and puts Android runtime permission requests in front
 * of file uploads, camera and microphone access, and geolocation. The handler keeps the listener
 * and the optional file chooser owner, and its inner ChromeClient reads both from its callbacks.
 * Web permission and geolocation requests become runtime permission requests only when
 * Instance.preferences is set and the GUI setting allowWebViewPermissions is on. Otherwise the
 * base WebChromeClient handles them.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.browser.FileChooserWebViewAdapter;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.widget.DorvezoWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a {@link WebChromeClient} for {@link WebView}s, forwarding custom view events to a listener.
 */
public class ChromeClientHandler {
    /**
     * Requested before each file chooser launch, and the chooser opens only if all three are
     * granted.
     */
    private static final Permission PERMISSIONS = Permission
            .fromStrings(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            );

    private final ClientHandlerListener mClientHandlerListener;
    /**
     * May be null, and then onShowFileChooser declines file uploads.
     */
    private final FileChooserOwner mFileChooserOwner;
    private final ChromeClient mChromeClient;

    /**
     * Creates a chrome client handler
     *
     * @param webPageLifecycleOwner          lifecycle context of the web page
     * @param fileChooserContextHandlerOwner owner of {@link FileChooser} in order to attain and launch it
     *                                       can be null if web view handler is not used in web view which is
     *                                       can start uploading file process
     * @param clientHandlerListener          the listener object
     */
    public ChromeClientHandler(LifecycleOwner webPageLifecycleOwner,
            FileChooserOwner fileChooserContextHandlerOwner,
            ClientHandlerListener clientHandlerListener) {
        mClientHandlerListener = clientHandlerListener;
        mFileChooserOwner = fileChooserContextHandlerOwner;
        mChromeClient = new ChromeClient(webPageLifecycleOwner);
    }

    public WebChromeClient getWebChromeClient() {
        return mChromeClient;
    }


    public interface ClientHandlerListener {
        /**
         * Callback for {@link WebChromeClient#onShowCustomView(View, WebChromeClient.CustomViewCallback)} call
         *
         * @param view The added custom view.
         */
        default void onShowCustomView(View view) {
        }

        /**
         * Callback for {@link WebChromeClient#onHideCustomView()} call
         */
        default void onHideCustomView() {
        }
    }

    private class ChromeClient extends WebChromeClient implements DefaultLifecycleObserver {
        /**
         * Holds the callback to notify when the shown custom view is hidden, and is non-null only
         * while a custom view is shown.
         */
        private WebChromeClient.CustomViewCallback mCustomViewCallback;

        public ChromeClient(LifecycleOwner owner) {
            owner.getLifecycle().addObserver(this);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                Message resultMsg) {
            // A popup gets a fresh view with JavaScript and multiple windows turned on, plus this
            // same client, so nested popups, custom views and permission prompts follow the same
            // paths.
            WebView newWebView = new DorvezoWebView(view.getContext());
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.getSettings().setSupportMultipleWindows(true);
            newWebView.setWebChromeClient(this);

            // The WebView puts a WebViewTransport in the message. Setting the new view on it and
            // sending the message hands the window back, and returning true reports that a window
            // was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second show request while a view is already shown hides the current view and does
            // not show the new one. The new callback is not stored, and the listener gets
            // onHideCustomView.
            if (mCustomViewCallback != null) {
                // If we have previous callback then we displaying another view already
                onHideCustomView();
                return;
            }
            mCustomViewCallback = callback;
            mClientHandlerListener.onShowCustomView(view);
        }

        @Override
        public void onHideCustomView() {
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
            // The listener is notified even when no custom view was shown.
            mClientHandlerListener.onHideCustomView();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                FileChooserParams fileChooserParams) {
            // Returning false leaves the chooser request unhandled. After returning true, the
            // callback must be answered exactly once, which both branches below do.
            if (mFileChooserOwner == null) {
                return false;
            }

            PERMISSIONS.request(aggregatePermissionResult -> {
                if (!aggregatePermissionResult.allGranted()) {
                    // Passing null cancels the upload, so the page can open the chooser again.
                    callback.onReceiveValue(null);
                    return;
                }
                FileChooserWebViewAdapter.launchFileChooserForWebView(mFileChooserOwner
                        .getFileChooser(), callback, fileChooserParams);
            });
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (Instance.preferences == null
                    || !GuiContext.instance().allowWebViewPermissions.get()) {
                super.onPermissionRequest(request);
                return;
            }

            // Only video and audio capture map to runtime permissions. Other requested resources
            // add nothing here, but they are still included in the grant below because grant
            // passes every requested resource.
            List<String> runtimePermissions = new ArrayList<>();
            for (String resource : request.getResources()) {
                switch (resource) {
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        runtimePermissions.add(Manifest.permission.CAMERA);
                        break;
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        runtimePermissions.add(Manifest.permission.RECORD_AUDIO);
                        break;
                }
            }
            final Permission permissionRequest = Permission.fromStrings(runtimePermissions);
            final OnPermissionResult permissionCallback = new OnPermissionResult() {
                // Keeps the request from being granted or denied twice if this callback runs
                // again.
                boolean requestProcessed = false;

                @Override
                public void onPermission(AggregatePermissionResult result) {
                    if (requestProcessed) {
                        return;
                    }
                    if (result.allGranted()) {
                        // If the result reports all granted but the permission set still checks as
                        // not granted, the request is left open so a later callback can settle it.
                        if (!permissionRequest.isGranted()) {
                            return;
                        }
                        request.grant(request.getResources());
                        requestProcessed = true;
                        return;
                    }
                    request.deny();
                    requestProcessed = true;
                }
            };
            permissionRequest.request(permissionCallback);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            if (Instance.preferences == null
                    || !GuiContext.instance().allowWebViewPermissions.get()) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                return;
            }

            // The answer uses retain=false, so the decision is not remembered and the page prompts
            // again next time.
            Permissions.LOCATION.request(aggregatePermissionResult
                    -> callback.invoke(origin, aggregatePermissionResult.allGranted(), false));
        }
    }
}
