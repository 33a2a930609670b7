/*
 * Base screen for the rewriting settings pages. onCreate builds a vertical container holding the
 * inflated toolbar and the view returned by the subclass hook createContent. The protected and
 * public builders create rows, separators, footers, toggle rows and button rows for that content.
 * The display metrics are read in onCreate before createContent runs, so the dp-based builders
 * depend on onCreate having run first. Back presses and the toolbar home item both end in
 * saveAndClose, which subclasses can override.
 */
package cz.dorvezo.forms.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.IntDef;
import androidx.annotation.StringRes;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class RewritingBase extends Activity {

    protected DisplayMetrics mDisplayMetrics;

    /**
     * Source-only int annotation that limits marked values to the four REWRITING_TYPE constants
     * below.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({REWRITING_TYPE_GLOBAL, REWRITING_TYPE_INCOMING, REWRITING_TYPE_ACCOUNT, REWRITING_TYPE_DIAL_ACTION})
    public @interface Type {
    }

    public static final String INTENT_EXTRA_REWRITING_TYPE = "INTENT_EXTRA_REWRITING_TYPE";

    public static final int REWRITING_TYPE_GLOBAL = 0;
    public static final int REWRITING_TYPE_INCOMING = 1;
    public static final int REWRITING_TYPE_ACCOUNT = 2;
    public static final int REWRITING_TYPE_DIAL_ACTION = 3;

    /**
     * These sizes and dimensions are computed once, when the class is initialised, from the helper
     * utilities.
     */
    public static final int TEXT_SUBTITLE_SIZE = TextUtil.getLargeSize();
    public static final int TEXT_MEDIUM_SIZE = TextUtil.getMediumSize();
    public static final int TEXT_SMALL_SIZE = TextUtil.getSmallSize();
    public static final int ROW_HEIGHT = Util.getRowHeight();
    public static final int SCREEN_WIDTH = AndroidUtil.getScreenWidth();
    public static final int SCREEN_HEIGHT = AndroidUtil.getScreenHeight();
    /**
     * Opaque ARGB colours: the full alpha byte keeps the separator and footer text from being
     * transparent.
     */
    public static final int SEPARATOR_COLOR = 0xFFA0A0A0;
    public static final int TEXT_FOOTER_COLOR = 0xFF606060;

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before createContent is called so that subclass builders using Units.dp can read it.
        mDisplayMetrics = AndroidUtil.getAndroidMetrics().getDisplayMetrics();

        LinearLayout mainContainer = new LinearLayout(this);
        mainContainer.setId(R.id.container);
        mainContainer.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent, so the layout's own root layout_* attributes are not
        // applied; the container's defaults are used.
        View toolbarView = inflater.inflate(R.layout.toolbar, null);
        mainContainer.addView(toolbarView);

        // Subclass hook, called once per onCreate; its result is given the id content and made to
        // fill the rest of the container.
        View contentView = createContent();
        contentView.setId(R.id.content);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mainContainer.addView(contentView);
        setContentView(mainContainer);
    }

    @Override
    @CallSuper
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item goes through onBackPressed, so it takes the same saveAndClose path
        // as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps a separator and a header row in a vertical holder and adds the holder to container,
     * but returns the inner row so callers can add children below the title.
     */
    protected LinearLayout addRowTitleView(LinearLayout container, @StringRes int textId) {
        LinearLayout template = new LinearLayout(this);
        template.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = createChildRow(getString(textId), true);
        template.addView(createSeparatorView());
        template.addView(row);
        container.addView(template);
        return row;
    }

    public View createSeparatorView() {
        View view = new View(this);
        view.setBackgroundColor(SEPARATOR_COLOR);
        // Height is 1 raw pixel, not dp. At a density of 2, the margins become 32 px on each side
        // and 16 px above and below.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        int horizontalMargin = Units.dp(mDisplayMetrics, 16);
        int verticalMargin = Units.dp(mDisplayMetrics, 8);
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        view.setLayoutParams(params);
        return view;
    }

    protected LinearLayout createChildRow(String text, boolean isSectionHeader) {
        // A null title becomes an empty string so the text view never receives null.
        TextView textView = createRowTitleView(text == null ? "" : text);
        return createChildRow(textView, isSectionHeader);
    }

    public TextView createRowTitleView(String text) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        return createRowTitleView(text, layoutParams);
    }

    public TextView createRowTitleView(String text, LayoutParams layoutParams) {
        TextView textView = ViewUtil.API.createTextView(this, R.attr.settingsTitleTextStyle);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.BLACK);
        textView.setText(text);
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER_VERTICAL);

        return textView;
    }

    protected LinearLayout createChildRow(View content, boolean isSectionHeader) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // With null content, an empty vertical layout is still returned so callers can add it
        // without a check.
        if (content == null) {
            return layout;
        }

        layout.addView(content);

        return layout;
    }

    public LinearLayout createTextFooter(String text) {
        LinearLayout layout = new LinearLayout(this);

        // Null or empty text gives an empty layout in the default orientation, which takes up no
        // visible space.
        if (!TextUtils.isEmpty(text)) {
            layout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            layoutParams.setMarginStart(Units.dp(mDisplayMetrics, 16));
            layout.addView(createTextViewFooter(text), layoutParams);
        }
        return layout;
    }

    public TextView createTextViewFooter(String text) {
        TextView textView = new TextView(this);
        // Italic style on the application's default font, grey, 14sp; uses the global Application
        // instance.
        Typeface typeface = cz.dorvezo.app.Application.instance().getDefaultFont();
        textView.setTypeface(typeface, Typeface.ITALIC);
        textView.setTextColor(TEXT_FOOTER_COLOR);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        textView.setText(text);

        return textView;
    }

    protected LinearLayout createToggleSwitchRow(String text, CompoundButton toggleButton) {
        TextView textView = ViewUtil.API.createTextView(this, R.attr.settingsTitleTextStyle);
        textView.setTextColor(Color.BLACK);
        textView.setText(text);

        // Zero width with weight 1 lets the label take all space left over after the toggle. The 5
        // here is raw pixels, unlike the dp margin on the toggle.
        LayoutParams nameParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        nameParams.setMarginEnd(5);
        LinearLayout textViewToggleLayout = new LinearLayout(this);
        textViewToggleLayout.addView(textView, nameParams);
        LayoutParams toggleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        toggleParams.setMarginEnd(Units.dp(mDisplayMetrics, 16));
        textViewToggleLayout.addView(toggleButton, toggleParams);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(textViewToggleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        return layout;
    }

    protected View createViewWithButton(@StringRes int textViewId, FloatingActionButton fab) {

        // Default horizontal orientation places the title row and the button side by side.
        LinearLayout layout = new LinearLayout(this);

        LayoutParams layoutParams = new LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(createChildRow(getString(textViewId), false), layoutParams);

        // The button is a 56dp square with 10dp on every side, so it takes 76dp of width next to
        // the title.
        int size = Units.dp(mDisplayMetrics, 56);
        LinearLayout.LayoutParams fabParams = new LinearLayout.LayoutParams(size, size);
        int fabMargin = Units.dp(mDisplayMetrics, 10);
        fabParams.setMargins(fabMargin, fabMargin, fabMargin, fabMargin);

        layout.addView(fab, fabParams);
        return layout;
    }

    protected abstract View createContent();

    @Override
    public void onBackPressed() {
        saveAndClose();
    }

    /**
     * Default just finishes the activity; overrides can save state before calling finish.
     */
    protected void saveAndClose() {
        finish();
    }
}
