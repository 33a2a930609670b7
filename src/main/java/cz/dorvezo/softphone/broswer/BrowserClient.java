/*
 * WebView client classes that route links, show a loading dialog and replace failed page loads
 * with a themed local error page. On newer API levels they also run a bundled script after each
 * load. create picks the class by SDK level: Api23 from Marshmallow on, Api19 from KitKat, and
 * Api16 otherwise, each class extending the one before. Api16 holds the context, the optional SSL
 * and page-change listeners and the loading dialog. Api19 adds the script, read once at
 * construction, and Api23 handles the newer error callback for main-frame failures only. All
 * instances share the static visibility flag, which decides whether a loading dialog may appear.
 */
package cz.dorvezo.softphone.broswer;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Conversions;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.IOException;

public class BrowserClient extends WebViewClient {

    /**
     * Set through setBrowserVisibile. While it is false, onPageStarted shows no loading dialog.
     */
    private static boolean mIsBrowserVisibile;

    public static void setBrowserVisibile(boolean isVisible) {
        mIsBrowserVisibile = isVisible;
    }

    public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";
    public static final String LOCAL_ERROR_FILENAME = "browser_tab_web_error";
    public static final File PATH_ERROR_LOCAL = new File("html");
    public static final String[] ERROR_LOCAL_FORMATS = {"htm", "html"};
    public static final String ERROR_PAGE_STARTS_WITH = "data:text/html;";
    /**
     * Placeholder in the error page template, replaced with the themed error message.
     */
    public static final String ERROR_CUSTOM_MESSAGE = "%@";
    
    private static final Log LOG = new Log(BrowserClient.class);

    @NonNull
    public static Api16 create(@NonNull Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return new Api23(context);
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            return new Api19(context);
        else
            return new Api16(context);
    }

    /**
     * The private constructor limits subclasses to the nested Api classes.
     */
    private BrowserClient() {}

    /**
     * Returns true when it has dealt with the SSL error itself, which skips the default handling.
     */
    interface SSLErrorHandler {
        boolean onSslErrorReceived(SslErrorHandler handler, SslError error);
    }

    public interface OnPageChangeListener {
        void onPageStarted();

        void onPageFinished();
    }

    public static class Api16 extends BrowserClient {
        /**
         * loadErrorPage clears this flag and each onPageFinished sets it again. While it is false,
         * the next finished page clears the WebView history.
         */
        private boolean mIsPageLoadedSuccessfully;
        
        private SSLErrorHandler mSslErrorHandler;
        private OnPageChangeListener mOnPageChangeListener;
        protected @NonNull final Context mContext;

        protected ProgressDialog mLoading;

        public Api16(@NonNull Context context) {
            mContext = context;
        }

        public void setSslErrorHandler(SSLErrorHandler handler) {
            mSslErrorHandler = handler;
        }

        public void setOnPageChangeListener(OnPageChangeListener listener) {
            mOnPageChangeListener = listener;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Non-http links leave the WebView and open as an external intent. A "newtab" prefix
            // is cut by seven characters, so "newtab:tel:123" becomes "tel:123". http and https
            // URLs load in this view, and returning true stops the WebView's own handling.
            if (!url.startsWith("http") && !url.startsWith("https")) {
                if (url.startsWith("newtab")) {
                    openUrl(url.substring(7));
                } else {
                    openUrl(url);
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        private void openUrl(@NonNull String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starts the intent only when some activity can handle it; otherwise it shows an error
            // toast instead of hitting ActivityNotFoundException.
            if (isCallableIntent(intent))
                mContext.startActivity(intent);
            else
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_app), Toast.LENGTH_SHORT).show();
        }

        private boolean isCallableIntent(@NonNull Intent intent) {
            // Resolves with MATCH_DEFAULT_ONLY, which matches how startActivity resolves implicit
            // intents.
            return AndroidUtil.getApplicationContext().getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .size() > 0;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // prompt user, ignore, continue...
            if (mSslErrorHandler !=  null && mSslErrorHandler.onSslErrorReceived(handler, error))
                return;
            // otherwise fall back to the default handling
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Catch page load error and replaces it by local error page
         * It will ignore project defined errors
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback has no main-frame check, so any reported error replaces the page
            // unless it is ignored.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (shouldIgnorePageError(view, description))
                LOG.warning("Ignoring error \"%s\" while loading %s", description, failingUrl);
            else
                loadErrorPage(view);
        }

        /**
         * Project defined error
         */
        protected boolean shouldIgnorePageError(WebView view, String description) {
            if (TextUtils.isEmpty(description))
                return false;
            // Only the exact cache-miss description under LOAD_DEFAULT is ignored. Empty
            // descriptions, a null view and every other description lead to the error page.
            if (description.equals("net::ERR_CACHE_MISS") && view != null &&
                    view.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT) {
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mOnPageChangeListener != null)
                mOnPageChangeListener.onPageStarted();
			
            // A new dialog opens only when none is showing and the browser is marked visible. It
            // is cancelable, so the user may close it early.
            if ((mLoading == null || !mLoading.isShowing()) && mIsBrowserVisibile) {
                mLoading = ProgressDialog.show(mContext, null, Util.getFontSpannableString(
                        mContext.getString(R.string.loading)), true, true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!mIsPageLoadedSuccessfully) {
                view.clearHistory();
            }

            // A URL containing the data:text/html; prefix counts as a failed load, so the next
            // finished page will clear the history.
            mIsPageLoadedSuccessfully = !url.contains(ERROR_PAGE_STARTS_WITH);

            if (mOnPageChangeListener != null)
                mOnPageChangeListener.onPageFinished();

            // Exceptions from dismiss are printed and swallowed; in that case mLoading keeps its
            // old dialog.
            try {
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                    mLoading = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Loads local error page, replacing %@ with the project defined message
         */
        protected void loadErrorPage(WebView view) {
            // Stops the failing load before the content is replaced.
            view.stopLoading();
            // The theme looks up the template named browser_tab_web_error with an htm or html
            // extension in the html folder. If the result is null, no page loads, but the flag and
            // the toast below still apply.
            String url = Conversions.toString(Theme.instance().open(PATH_ERROR_LOCAL,
                    LOCAL_ERROR_FILENAME, ERROR_LOCAL_FORMATS));
            if (url != null) {
                if (url.contains(ERROR_CUSTOM_MESSAGE)) {
                    url = url.replace(ERROR_CUSTOM_MESSAGE, Theme.getString("@login_registration_error_message"));
                }
                // With a null base URL, the template loads as inline HTML in UTF-8.
                view.loadDataWithBaseURL(null, url, "text/html; charset=utf-8", "UTF-8", null);
            }


            // Marks the load as failed so the next onPageFinished clears the history.
            mIsPageLoadedSuccessfully = false;
            Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static class Api19 extends Api16 {
        private final String mJavascript;

        public Api19(@NonNull Context context) {
            super(context);
            // If the read fails, mJavascript stays null and script injection is simply skipped.
            String javascript = null;
            try {
                javascript = Conversions.toString(context.getAssets().open("browser.js"));
            } catch (IOException e) {
                LOG.fail("Failed to read browser JavaScript: %s", e);
            }
            mJavascript = javascript;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (mJavascript != null) {
                // Runs after the parent's handling on every finished page, error pages included,
                // and the script's result is discarded.
                view.evaluateJavascript(mJavascript, null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class Api23 extends Api19 {
        public Api23(@NonNull Context context) {
            super(context);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorString) {
            // Only a failed main frame replaces the page; sub-resource failures are left alone.
            if (!request.isForMainFrame())
                return;

            // A null or empty description skips the ignore check and always leads to the error
            // page.
            String description = null;
            CharSequence errorDescription = errorString.getDescription();
            if (errorDescription != null)
                description = errorDescription.toString();

            if (!TextUtils.isEmpty(description) && shouldIgnorePageError(view, description))
                LOG.warning("Ignoring error \"%s\" while loading %s", description, request.getUrl());
            else
                loadErrorPage(view);
        }

    }
}
