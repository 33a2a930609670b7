/*
 * Loads the page named by the EXTRA_URL extra in a WebView below the toolbar, finishing at once
 * when the extra is missing. A plain WebViewClient keeps followed links inside the view. The back
 * key walks the view's history first and closes the activity only when no page is left, while the
 * toolbar's home button closes it directly.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;

/**
 * Shows the page of the {@link #EXTRA_URL} extra in a web view under the toolbar (titled by
 * {@link #EXTRA_LABEL}). Links open inside the view.
 */
public class WebViewActivity extends Activity {
    private static final Log LOG = new Log(WebViewActivity.class);
    public static final String EXTRA_URL = "extra_url";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            LOG.error("No url");
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.toolbar, root);
        mWebView = new WebView(this);
        // Without a client, a followed link would be handed to another app instead of this view.
        mWebView.setWebViewClient(new WebViewClient());
        root.addView(mWebView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // mWebView stays null when onCreate finished early for a missing URL.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
