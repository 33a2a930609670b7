/*
 * WebViewClient that routes navigation, reports page start and finish to an optional listener,
 * shows a modal loading dialog while sIsBrowserVisible is set, and replaces failed main-frame
 * loads with a locally stored error page. A link goes first to the URL command service, then
 * non-http(s) schemes are handed to Util.openUrl, and only plain web links load in the view. The
 * error page is loaded as base64 data, and mIsPageLoadedSuccessfully records whether the last
 * finished page was such a page so that the following finish clears history. Cookies are flushed
 * after every finished page.
 */
package cz.dorvezo.browser;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.Objects;

public class BrowserClient extends WebViewClient {

    private final static Log LOG = WebViewLogProvider.createLog(BrowserClient.class);

    /**
     * Placeholder token inside the local error HTML, replaced by a themed message in
     * loadErrorPage.
     */
    public final static String ERROR_CUSTOM_MESSAGE = "%@";
    /**
     * Prefix of the data URL the error page is loaded under; onPageFinished uses it to tell the
     * error page from a real one.
     */
    public final static String ERROR_PAGE_STARTS_WITH = "data:text/html;";

    /**
     * Global switch shared by all instances: while false, onPageStarted shows no loading dialog.
     */
    public static boolean sIsBrowserVisible;

    private final UrlCommandService mUrlCommandService = Application
            .getService(UrlCommandService.class);

    /**
     * Directory, base name and extensions passed to BrowserUtil.getLocalHTML to find the local
     * error page.
     */
    public static final File PATH_ERROR_LOCAL = new File("html");
    public static final String LOCAL_ERROR_FILENAME = "browser_tab_web_error";
    public static final String[] ERROR_LOCAL_FORMATS = new String[]
            {"htm", "html"};

    public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";

    private final Context mContext;
    private ProgressDialog mLoading;

    private OnPageChangeListener mOnPageChangeListener;
    /**
     * Optional; when null or when it declines an error, the default WebView SSL handling applies.
     */
    private SSLErrorHandler mSslErrorHandler;
    private boolean mIsPageLoadedSuccessfully;
    private Handler mErrorDelay;

    public BrowserClient(Context context) {
        Objects.requireNonNull(context, "context must not be null");
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning true keeps the WebView from loading the URL; falling through to super lets it
        // load normally.
        final Uri url = webResourceRequest.getUrl();

        // a registered command may want to handle this url
        final UrlCommandService.URLCommand command = UrlCommandService.URLCommand.fromUri(url);
        // Commands are checked before the scheme, so even an http or https URL can be consumed by
        // a command.
        if (command != null && mUrlCommandService.tryHandleCommand(mContext, command)) {
            return true;
        }

        // Any scheme other than http and https, for example tel:, or a URL with no scheme at all,
        // is opened outside the view and not loaded here.
        final String scheme = url.getScheme();
        if (!"http".equals(scheme) && ! "https".equals(scheme)) {
            Util.openUrl(mContext, url);
            return true;
        }

        return super.shouldOverrideUrlLoading(webView, webResourceRequest);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Super's default handling cancels the load, so a page with a certificate error only
        // continues if the custom handler accepts it and returns true.
        if (mSslErrorHandler == null || !mSslErrorHandler.onSslErrorReceived(handler, error)) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame errors are replaced; an empty description always leads to the error
        // page, while a non-empty one is replaced unless shouldIgnorePageError allows it, e.g.
        // net::ERR_CACHE_MISS under LOAD_DEFAULT is only logged.
        final CharSequence desc = error.getDescription();
        final String errorText = desc != null ? desc.toString() : null;

        // don't handle non-main frame error (like when some advertisement is not loaded)
        if (request.isForMainFrame() && (TextUtils.isEmpty(errorText)
                || !shouldIgnorePageError(view, errorText))){
            // Show locally saved error page, if possible
            loadErrorPage(view);
        } else {
            LOG.warning("Ignoring error \"%s\" while loading %s", errorText, request.getUrl());
        }
    }

    /**
     * Decides whether an error reported while loading a page may be ignored instead of showing
     * a dedicated error page. Only a cache miss with the default cache mode is ignored.
     *
     * @param view a webView which reported an error.
     * @param errorText an error text.
     * @return true if error can be ignored and {@link BrowserClient} should not show a dedicated
     * error page.
     */
    private boolean shouldIgnorePageError(WebView view, @Nullable String errorText) {
        if(TextUtils.isEmpty(errorText)) return false;

        return errorText.equals("net::ERR_CACHE_MISS")
                && view != null
                && view.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT;

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageStarted();
        }

        // The null check prevents a second dialog across redirects; the dialog is indeterminate
        // and cancelable, and mLoading is cleared only in onPageFinished.
        if (mLoading == null && sIsBrowserVisible) {
            mLoading = ProgressDialog.show(mContext, null,
                    Util.getFontSpannableString(mContext.getString(R.string.loading)),
                    true, true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url){

        // The flag is read before it is updated, so it reflects the previously finished page.
        // After an error, the error page's finish clears history, and the next real page's finish
        // clears it again, dropping the failed entries; the initial false also clears history on
        // the first page.
        if (!mIsPageLoadedSuccessfully) {
            view.clearHistory();
        }

        mIsPageLoadedSuccessfully = !url.contains(ERROR_PAGE_STARTS_WITH);
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageFinished();
        }

        // mLoading is reset only when the dialog is still showing and dismiss succeeds; if the
        // user cancelled it, mLoading stays set and this client shows no further loading dialog.
        try {
            if (mLoading != null && mLoading.isShowing()) {
                mLoading.dismiss();
                mLoading = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CookieManager.getInstance().flush();  // save cookies only after the page is fully loaded.
    }

    /**
     * Stops the failed load, then loads the local error page with its placeholder replaced. If no
     * local page is found, nothing is loaded, but the flag and toast below still apply.
     */
    private void loadErrorPage(WebView view) {

        view.stopLoading();

        BrowserUtil.getLocalHTML(PATH_ERROR_LOCAL, LOCAL_ERROR_FILENAME, ERROR_LOCAL_FORMATS)
                .map(htmlContentWithError -> BrowserUtil.replaceCustomErrorMessageInHTML(htmlContentWithError,
                        ERROR_CUSTOM_MESSAGE, () -> Theme.getString("@login_registration_error_message")))
                .ifPresent(page -> view.loadData(
                        Base64.encodeToString(page.getBytes(), Base64.NO_PADDING),
                        "text/html",
                        "base64"));

        // Makes the next onPageFinished clear history, so back navigation does not return to the
        // failed page.
        mIsPageLoadedSuccessfully = false;

        Toast.makeText(mContext, mContext.getString(R.string.error_loading_page),
                Toast.LENGTH_SHORT).show();

    }

    /**
     * Passing null restores the default SSL error handling.
     */
    public void setSslErrorHandler(SSLErrorHandler sslErrorHandler) {
        mSslErrorHandler = sslErrorHandler;
    }

    public void setOnPageChangeListener(@Nullable OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * Return true when the error was handled, i.e. the callback itself decided on proceed or
     * cancel; false leaves it to the default handling.
     */
    public interface SSLErrorHandler {
        boolean onSslErrorReceived(SslErrorHandler handler, SslError error);
    }

    public interface OnPageChangeListener {
        void onPageStarted();

        void onPageFinished();
    }
}
