/*
 * Builds a WebView as the dialog's whole content, turns on JavaScript and loads the activation
 * url. A default WebViewClient keeps page navigation inside the view. An empty url dismisses the
 * dialog at once instead of loading anything. onStart stretches the dialog window to fill the
 * parent in both directions.
 */
package cz.dorvezo.softphone.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog with the messaging activation web page (MessageUtil.getActivationPageUrl).
 */
public class MessageActivationFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = MessageUtil.getActivationPageUrl();
        // The empty WebView is still returned after the dismiss, because onCreateView has to
        // return a view.
        if (TextUtils.isEmpty(url))
            dismissAllowingStateLoss();
        else
            webView.loadUrl(url);
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is resized only when both the dialog and its window exist; otherwise the
        // default size stays.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
