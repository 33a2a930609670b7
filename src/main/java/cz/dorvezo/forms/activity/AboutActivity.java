package cz.dorvezo.forms.activity;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.Calendar;

/**
 * This activity displays the details of the application. This includes the
 * legal information, platform version, and dorvezo copyright (if enabled).
 *
 */
public class AboutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		// The panel background comes from a theme colour key rather than from the layout.
		findViewById(R.id.about_panel).setBackgroundColor(Theme.getColor("@about_panel_background_color"));

		final String versionWithoutBuild = AndroidUtil.getResources().getString(R.string.about_version,
			AndroidUtil.getApplicationVersion()
		);

		setTextViewString(R.id.app_name, AndroidUtil.getApplicationName());

		setTextViewString(R.id.copyright,
			GuiContext.instance().showDorvezo.get() ?
				AndroidUtil.getResources().getString(R.string.about_copyright,
					Calendar.getInstance().get(Calendar.YEAR)) :
				"");

		// A build number of 0 picks the development-version text; any other value adds the SDK
		// build and the CI build number to the version.
		setTextViewString(R.id.version,
			SDK.build == 0 ?
				AndroidUtil.getResources().getString(R.string.about_version_development,
						versionWithoutBuild) :
				AndroidUtil.getResources().getString(R.string.about_version_build,
						 versionWithoutBuild,
						 SDK.build,
						 AndroidUtil.getCIBuildNumber()));

		setTextViewString(R.id.android, AndroidUtil.getResources().getString(R.string.about_version_android,
				Build.VERSION.RELEASE,
				SDK.cpuVersion));

		String description = getString(R.string.about_description);
		setTextViewString(R.id.app_description, description);

		View panel = findViewById(R.id.app_description_panel);
		// The whole description panel is hidden when the description resource is empty, so no
		// empty box is left on screen.
		panel.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.about_menu, menu);
		// The font is applied after inflation because the menu items must already exist.
		ViewUtil.API.applyFontToMenu(menu, false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows a dialog containing legal information.
	 */
	protected void showLegalDialog()
	{
		// Without WebView the local legal page cannot be rendered, so only a toast is shown
		// instead of the dialog.
		if (Util.isWebViewAvailable())
		{
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(10, 10, 10, 10);

			TextView textView = new TextView(this);
			textView.setText(R.string.legal_information_subtitle);
			textView.setPadding(10, 10, 10, 10);
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
			layout.addView(textView);

			WebView webView = new WebView(this);
			// The legal text is loaded from a bundled asset, so the dialog needs no network
			// access.
			webView.loadUrl("file:///android_asset/legal.html");
			layout.addView(webView);

			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.legal)
				.setView(layout)
				.setPositiveButton(R.string.dismiss, null)
				.create();
			// The show listener is attached before show() so it takes effect when the dialog first
			// appears.
			ViewUtil.setDialogShowListener(dialog);
			dialog.show();
		}
		else
		{
			ToastUtil.longToast(R.string.missing_webview_msg);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			// The home (up) button simply closes this activity.
			finish();
		}
		else if (itemId == R.id.action_legal)
		{
			showLegalDialog();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		// Both handled items report true; any other item is passed to the superclass.
		return true;
	}

	/**
	 * Requires that the id refers to a TextView in the current layout; null text is shown as an
	 * empty string.
	 */
	public void setTextViewString(@IdRes int textViewId, String text)
	{
		((TextView)findViewById(textViewId)).setText(
				CollectionUtil.coalesce(text, ""));
	}
}
