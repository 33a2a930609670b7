package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.gui.databinding.ProgressBarDialogLayoutBinding;

import java.util.Locale;

/**
 * View Utility methods and Api implementations.
 */
public class ViewUtil {

	/**
	 * Chosen once when the class loads. On Android O (API 26) and newer, Api26 overrides the
	 * font-applying methods, so created views keep the typeface their style sets.
	 */
	public static final ViewUtil.Api23 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
		? new ViewUtil.Api26()
		: new ViewUtil.Api23();

	/**
	 * Replace the font of the snackbar to the default font of the app.
	 * @param snackbar to apply the default font to
	 */
	static public void applyFontToSnackbar(Snackbar snackbar) {
		// Both snackbar views must exist. Unlike applyFontToDialog, there is no null check, so a
		// missing id throws NullPointerException on the cast result.
		final Typeface defaultFont = Application.instance().getDefaultFont();
		((TextView) snackbar.getView().findViewById(R.id.snackbar_action)).setTypeface(defaultFont, Typeface.BOLD);
		((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(defaultFont);
	}

	/**
	 * Replace the font of the AlertDialog to the default font of the app.
	 * @param alertDialog to apply the default font to
	 */
	static public void setDialogShowListener(AlertDialog alertDialog) {
		if (alertDialog == null) {
			return;
		}

		// The title, message and buttons are looked up only once the dialog is shown, because
		// before that they do not exist yet. This replaces any show listener already set on the
		// dialog.
		alertDialog.setOnShowListener(dialog -> applyFontToDialog(alertDialog));
	}

	/**
	 * Replace the font of the AlertDialog to the default font of the app.
	 * @param alertDialog to apply the default font to
	 */
	static public void applyFontToDialog(AlertDialog alertDialog) {
		if (alertDialog == null) {
			return;
		}
		final Typeface defaultFont = Application.instance().getDefaultFont();

		// Every part is optional. A dialog without a title, message or some button just skips that
		// part.
		TextView title = alertDialog.findViewById(R.id.alertTitle);
		if (title != null) {
			title.setTypeface(defaultFont, Typeface.BOLD);
		}
		TextView message = alertDialog.findViewById(android.R.id.message);
		if (message != null) {
			message.setTypeface(defaultFont);
		}

		Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setTypeface(defaultFont, Typeface.BOLD);
		}
		Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (negativeButton != null) {
			negativeButton.setTypeface(defaultFont, Typeface.BOLD);
		}
		Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (neutralButton != null) {
			neutralButton.setTypeface(defaultFont, Typeface.BOLD);
		}
	}

	/**
	 * Base implementation of view api methods for older versions of api.
	 */
	public static class Api23 {
		/**
		 * Checks if current Application locale is Right to Left.
		 * @return true if the Application locale needs to be read from right to left.
		 */
		public boolean isRtl() {
			// Reads the application's resource configuration, not any particular view. A view with
			// its own layoutDirection can disagree; use isRtl(View) for that.
			return AndroidUtil.getResources()
				.getConfiguration()
				.getLayoutDirection() == android.util.LayoutDirection.RTL;
		}

		/**
		 * Checks if the View locale is Right to Left.
		 * @param view to check the required layout direction for.
		 * @return true if the View needs to be laid-out from the right side to be displayed correctly.
		 */
		public boolean isRtl(View view) {
			return view.getLayoutDirection() == android.util.LayoutDirection.RTL;
		}

		/**
		 * Set the correct locale text direction to the provided TextView.
		 * @param tv to set the text direction for.
		 */
		public void setLocaleTextDirection(TextView tv) {
			tv.setTextDirection(View.TEXT_DIRECTION_LOCALE);
		}

		/**
		 * Set the correct locale text alignment to the provided TextView.
		 * @param tv to set the text direction for.
		 */
		public void setTextAlignment(View tv) {
			// VIEW_START follows the view's resolved layout direction, so the text is left-aligned
			// in LTR and right-aligned in RTL.
			tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		}

		/**
		 * Creates TextEditInput view and applies the default font.
		 * @param ctx to create the view with.
		 * @param attr style attribute to create the view with.
		 * @return TextInputEditText that was created and default font applied to.
		 */
		public TextInputEditText createTextInputEditText(Context ctx, int attr) {
			// attr is passed as the default style attribute. The style's font is applied on top,
			// and a null result leaves the widget's own typeface.
			TextInputEditText textInputEditText = createNewTextInputEditText(ctx, attr);
			Typeface typeface = getFontFromStyle(ctx, attr);
			if (typeface != null) {
				textInputEditText.setTypeface(typeface);
			}

			return textInputEditText;
		}

		/**
		 * Creates TextView view and applies the default font.
		 * @param ctx to create the view with.
		 * @param attr style attribute to create the view with.
		 * @return TextView that was created and default font applied to.
		 */
		public TextView createTextView(Context ctx, int attr) {
			TextView textView = createNewTextView(ctx, attr);
			Typeface typeface = getFontFromStyle(ctx, attr);
			if (typeface != null) {
				textView.setTypeface(typeface);
			}

			return textView;
		}

		/**
		 * Creates new TextInputTextView view instance.
		 * @param ctx to create the view with.
		 * @param attr style attribute to create the view with.
		 * @return new TextInputTextView that was created but where the default font is not yet applied to.
		 */
		protected TextInputEditText createNewTextInputEditText(Context ctx, int attr) {
			return new TextInputEditText(ctx, null, attr);
		}

		/**
		 * Creates new TextView view instance.
		 * @param ctx to create the view with.
		 * @param attr style attribute to create the view with.
		 * @return new TextView that was created but where the default font is not yet applied to.
		 */
		protected TextView createNewTextView(Context ctx, int attr) {
			return new TextView(ctx, null, attr);
		}

		/**
		 * Creates new Button view instance.
		 * @param ctx to create the view with.
		 * @param attr style attribute to create the view with.
		 * @return new Button that was created but where the default font is not yet applied to.
		 */
		protected Button createNewButton(Context ctx, int attr) {
			return new Button(ctx, null, attr);
		}

		/**
		 * Creates new WebView view instance.
		 * @param ctx to create the view with.
		 * @param attr style attribute to create the view with.
		 * @return new WebView that was created but where the default font is not yet applied to.
		 */
		protected WebView createNewWebView(Context ctx, int attr) {
			return new WebView(ctx, null, attr);
		}

		/**
		 * Creates Button view and applies the default font.
		 * @param ctx to create the view with.
		 * @param attr style attribute to create the view with.
		 * @return Button that was created and default font applied to.
		 */
		public Button createButton(Context ctx, int attr) {
			Button button = createNewButton(ctx, attr);
			Typeface typeface = getFontFromStyle(ctx, attr);
			if (typeface != null) {
				button.setTypeface(typeface);
			}

			return button;
		}

		/**
		 * Creates WebView.
		 * @param ctx to create the view with.
		 * @param attr style attribute to create the view with.
		 * @return WebView that was created.
		 */
		public WebView createWebView(Context ctx, int attr) {
			WebView webView = createNewWebView(ctx, attr);
			WebSettings webSettings = webView.getSettings();
			// 100 percent turns off scaling by the system font size, so the text size taken from
			// the style is used as is.
			webSettings.setTextZoom(100);
			// JavaScript must stay enabled, or the style script run in onPageFinished has no
			// effect.
			webSettings.setJavaScriptEnabled(true);
			applyTextStyleToWebView(ctx, webView, attr);
			return webView;
		}

		/**
		 * Return the font that the style is set to set.
		 * otherwise returns the app default font.
		 * @param ctx used to get the style resource from.
		 * @param attr to get the style resource from.
		 * @return font from the style, or app default font if not set.
		 */
		public Typeface getFontFromStyle(Context ctx, int attr) {
			final Typeface defaultFont = Application.instance().getDefaultFont();
			final TypedValue themeValue = new TypedValue();
			// An attribute absent from the theme yields null, so callers keep the widget's
			// typeface.
			if (!ctx.getTheme().resolveAttribute(attr, themeValue, true)) {
				return null;
			}
			// themeValue.data is used as the style resource id to read android:fontFamily from.
			TypedArray a = ctx.obtainStyledAttributes(themeValue.data, new int[]{android.R.attr.fontFamily});
			try {
				// getResourceId returns -1 both when fontFamily is unset and when it is a plain
				// family name such as "sans-serif" rather than a font resource. In both cases the
				// app default font is used.
				int fontId = a.getResourceId(0, -1);
				if (fontId == -1) {
					return defaultFont;
				}

				// A font resource that cannot be loaded throws NotFoundException, which is turned
				// into null below.
				return ResourcesCompat.getFont(ctx, fontId);
			} catch (Resources.NotFoundException ignored) {
				// Couldn't find the font, so don't set any font.
				return null;
			} finally {
				if (a != null) {
					a.recycle();
				}
			}
		}

		/**
		 * Applies default font to the provided menu items.
		 * @param menu to apply the default font to.
		 * @param checkable used if the font should be applied to the checkable state.
		 */
		public void applyFontToMenu(Menu menu, boolean checkable) {
			if (menu == null) {
				return;
			}
			// checkable is not used here; only Api26 looks at it. Every item needs a title, since
			// getTitle().toString() is called on it.
			for (int i = 0; i < menu.size(); i++) {
				String item = menu.getItem(i).getTitle().toString();
				menu.getItem(i).setTitle(Util.getFontSpannableString(item));
			}
		}

		/**
		 * Applies default font to the provided TextView.
		 * @param tv to apply the default font to.
		 */
		public void applyFontToTextView(TextView tv) {
			if (tv != null) {
				tv.setTypeface(Application.instance().getDefaultFont());
			}
		}

		private void applyTextStyleToWebView(Context context, WebView webView, int attr) {
			TypedValue themeValue = new TypedValue();
			// The return value is ignored. If attr is missing, themeValue.data is still passed as
			// a style id.
			context.getTheme().resolveAttribute(attr, themeValue, true);
			TypedArray a = context.obtainStyledAttributes(themeValue.data, R.styleable.settingsDescriptionWebViewStyle);
			try {
				String textColor = String.format("%08x",
					a.getColor(R.styleable.settingsDescriptionWebViewStyle_android_textColor, Color.BLACK)
				);
				// Always 8 digits AARRGGBB. For example, opaque black 0xFF000000 gives "ff000000",
				// which becomes "#000000ff".
				boolean hasTransparency = textColor.length() > 6;
				//Moves the alpha channel, if present, from the front to the end (CSS #RRGGBBAA)
				textColor = new StringBuilder()
					.append("#")
					.append(hasTransparency ? textColor.substring(2) : textColor)
					.append(hasTransparency ? textColor.substring(0, 2) : "")
					.toString();
				String fontFamily = a.getString(R.styleable.settingsDescriptionWebViewStyle_android_fontFamily);
				float textSize = a.getDimension(R.styleable.settingsDescriptionWebViewStyle_android_textSize, 0);
				// Converts pixels back to scaled units. For example, 32 px at scaledDensity 2.0
				// gives 16.0.
				float textSizePX = textSize / AndroidUtil.getAndroidMetrics().getScaledDensity();

				final String applyStyleScript = String.format(
					Locale.ENGLISH,
					"var style = document.body.style;" +
						"style.setProperty(\"color\", \"%1$s\");" +
						"style.setProperty(\"font-family\", \"%2$s\");" +
						"style.setProperty(\"font-size\", \"%3$spx\");" +
						"style.setProperty(\"overflow-wrap\", \"break-word\");",
					textColor,
					fontFamily,
					textSizePX
				);
				// This replaces any WebViewClient set earlier. Because it runs on every
				// onPageFinished, each page loaded later in this WebView is restyled too.
				webView.setWebViewClient(
					new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							view.evaluateJavascript(applyStyleScript, null);
						}
					}
				);
			} finally {
				if (a != null) {
					a.recycle();
				}
			}
		}
	}

	/**
	 * Leaves fonts to the view styles. Only menus still get the app font, and only when checkable
	 * is true.
	 */
	public static class Api26 extends ViewUtil.Api23 {

		/**
		 * Does not apply the font to the TextView.
		 * @param tv to apply font to.
		 */
		public void applyFontToTextView(TextView tv) {}

		/**
		 * Applies the font to the Menu only when checkable is set.
		 * @param menu to apply font to.
		 */
		public void applyFontToMenu(Menu menu, boolean checkable) {
			if (!checkable) {
				return;
			}
			super.applyFontToMenu(menu, checkable);
		}

		/**
		 * Skips getFontFromStyle, so only the style named by attr decides the typeface.
		 */
		public TextView createTextView(Context ctx, int attr) {
			return super.createNewTextView(ctx, attr);
		}

		public Button createButton(Context ctx, int attr) {
			return super.createNewButton(ctx, attr);
		}

		public TextInputEditText createTextInputEditText(Context ctx, int attr) {
			return super.createNewTextInputEditText(ctx, attr);
		}
	}

	/**
	 * Creates the progress bar dialog builder with the optional title and message.
	 */
	static public AlertDialog.Builder createProgressDialog(Context context, String title, String message) {
		// The title and message views stay in the visibility the layout gives them unless a
		// non-null value is passed.
		ProgressBarDialogLayoutBinding binding = ProgressBarDialogLayoutBinding.inflate(LayoutInflater.from(context));
		if (title != null) {
			binding.logsProgressTitle.setText(title);
			binding.logsProgressTitle.setVisibility(View.VISIBLE);
		}
		if (message != null) {
			binding.logsProgressMessage.setText(message);
			binding.logsProgressMessage.setVisibility(View.VISIBLE);
		}

		// Returns the builder, not a dialog, so callers can add buttons before creating and
		// showing it.
		return new AlertDialog.Builder(context).setView(binding.getRoot());
	}
}
