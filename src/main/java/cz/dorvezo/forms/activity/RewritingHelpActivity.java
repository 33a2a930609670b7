/*
 * Help page that shows the string from the INTENT_EXTRA_HELP_TEXT extra as HTML-formatted text in
 * a single title-styled text view, inside the base toolbar layout.
 */
package cz.dorvezo.forms.activity;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

public class RewritingHelpActivity extends RewritingBase {
    public static final String INTENT_EXTRA_HELP_TEXT = "INTENT_EXTRA_HELP_TEXT";

    @Override
    protected View createContent() {
        TextView textView = ViewUtil.API.createTextView(this, R.attr.settingsTitleTextStyle);
        String text = getIntent().getStringExtra(INTENT_EXTRA_HELP_TEXT);
        textView.setText(Html.fromHtml(text));
        return textView;
    }
}
