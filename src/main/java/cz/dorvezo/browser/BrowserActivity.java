/*
 * Shows a web page in a DorvezoWebView with one action button below it, closing again when the
 * button is pressed. A caller builds the launching Intent with getIntent, which packs the page URI
 * (as a string), the button label and an optional PendingIntent into extras. onCreate reads them
 * back through the three private getters and finishes at once if the URI or label is missing.
 * Otherwise it installs a BrowserClient whose page start and finish callbacks show and hide the
 * progress bar, then loads the page.
 */
package cz.dorvezo.browser;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.widget.DorvezoWebView;

import java.util.Objects;

public class BrowserActivity extends Activity {

    /**
     * Extra keys shared by getIntent, which writes them, and the private getters, which read them;
     * both sides must use these constants.
     */
    private static final String INTENT_EXTRA_URI = "intent_extra_uri";
    private static final String INTENT_EXTRA_ACTION_TEXT = "intent_extra_action_test";
    private static final String INTENT_EXTRA_ACTION_INTENT = "intent_extra_action_intent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Uri uri = getUriFromIntent(intent);
        final String actionText = getActionTextFromIntent(intent);
        final PendingIntent actionIntent = getActionIntentFromIntent(intent);

        // Only the URI and the label are required; a null action intent still gives a working
        // button that just closes the screen. Finishing before setContentView means no layout is
        // inflated for a bad intent.
        if (uri == null || TextUtils.isEmpty(actionText)) {
            finish();
            return;
        }

        setContentView(R.layout.browser_activity_layout);

        final DorvezoWebView webView = findViewById(R.id.web_view);
        final Button actionButton = findViewById(R.id.web_view_action);
        final ProgressBar progressBar = findViewById(R.id.web_view_progress_bar);

        // BrowserClient also routes links and replaces failed loads; here it only needs its page
        // callbacks to drive the progress bar.
        final BrowserClient webViewClient = new BrowserClient(this);
        webViewClient.setOnPageChangeListener(new BrowserClient.OnPageChangeListener() {
            @Override
            public void onPageStarted() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished() {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebViewClient(webViewClient);
        actionButton.setText(actionText);
        // The finally block closes the activity in every case: with no action intent, after a
        // successful send, and when send throws CanceledException because the PendingIntent was
        // cancelled.
        actionButton.setOnClickListener(v -> {
            try {
                if (actionIntent != null) {
                    actionIntent.send();
                }
            } catch (PendingIntent.CanceledException ignored) {
            } finally {
                finish();
            }
        });
        // Loading comes last, after the client and listener are attached, so the first page's
        // start and finish reach the progress bar.
        webView.loadUrl(uri.toString());
    }

    @Nullable
    private Uri getUriFromIntent(@NonNull Intent intent) {
        final String uri = intent.getStringExtra(INTENT_EXTRA_URI);
        // An empty string is treated like a missing extra, so onCreate finishes instead of loading
        // a blank URI.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        return Uri.parse(uri);
    }

    @Nullable
    private String getActionTextFromIntent(@NonNull Intent intent) {
        return intent.getStringExtra(INTENT_EXTRA_ACTION_TEXT);
    }

    @Nullable
    private PendingIntent getActionIntentFromIntent(@NonNull Intent intent) {
        return intent.getParcelableExtra(INTENT_EXTRA_ACTION_INTENT);
    }

    /**
     * Creates Intent used to start BrowserActivity.
     *
     * @param context    context
     * @param uri        uri of a page that should be loaded in a web view
     * @param actionText text to display on an action button
     * @param onClick    intent that should be fired if a user clicks on an action button
     * @return Intent that can be used to start BrowserActivity
     */
    @NonNull
    static public Intent getIntent(
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull String actionText,
            @Nullable PendingIntent onClick) {

        // Null arguments fail here with a NullPointerException naming the argument, instead of
        // producing an intent that the activity silently finishes on. The URI travels as a string
        // and is re-parsed by getUriFromIntent.
        return new Intent(context, BrowserActivity.class)
                .putExtra(INTENT_EXTRA_URI, Objects.requireNonNull(uri, "uri is null").toString())
                .putExtra(INTENT_EXTRA_ACTION_TEXT, Objects.requireNonNull(actionText, "actionText is null"))
                .putExtra(INTENT_EXTRA_ACTION_INTENT, onClick);
    }
}
