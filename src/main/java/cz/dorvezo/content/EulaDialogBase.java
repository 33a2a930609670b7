/*
 * Non-cancelable dialog fragment that shows EULA HTML taken from the theme in a WebView and offers
 * a single agree button. Agreeing sets GuiContext's agreed flag and then notifies it that the EULA
 * has been processed. Subclasses can supply a title via getTitle, where 0 means none, replace the
 * content view or the agreement action, and the owner can observe dismissal through an optional
 * listener.
 */
package cz.dorvezo.content;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

public class EulaDialogBase extends DialogFragment {
	protected void onAgreed() {
		// The flag is set before eulaProcessed is called, so that call already sees the agreement.
		GuiContext.instance().eulaAgreed.set(true);
		GuiContext.instance().eulaProcessed();
	}

	@Override
	public @NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final int title = getTitle();
		if (title != 0) builder.setTitle(title);
		builder.setView(getEulaView());

		// Back presses and outside touches cannot close the dialog; only the agree button does.
		setCancelable(false);
		builder.setPositiveButton(
				R.string.agree,
				(dialog, which) -> onAgreed());

		final AlertDialog dialog = builder.create();
		ViewUtil.setDialogShowListener(dialog);
		return dialog;
	}

	protected View getEulaView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.eula_layout, null);
		final WebView eulaWebView = layout.findViewById(R.id.eula_web_web);
		final ProgressBar progressBar = layout.findViewById(R.id.progress_bar);

		eulaWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// hide the progress bar with a slight delay after the page has finished loading
				AndroidUtil.handler.postDelayed(
						() -> progressBar.setVisibility(View.GONE), 100);
			}
		});
		// No base URL is given, and the HTML comes directly from the theme rather than from a
		// file.
		eulaWebView.loadDataWithBaseURL(null, Util.getEulaFromTheme(),
				"text/html", "UTF-8", null);

		return layout;
	}

	/**
	 * A plain field, so it is not restored when the fragment is recreated; the owner has to set it
	 * again.
	 */
	DialogInterface.OnDismissListener mOnDismissListener;

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	/**
	 * Returning 0 leaves the dialog without a title; subclasses return a string resource id.
	 */
	protected int getTitle() {
		return 0;
	}
}
