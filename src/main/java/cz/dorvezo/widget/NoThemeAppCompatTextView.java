package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.Rule;

/**
 * A text view that keeps the look set by its layout and code: it takes over every stylesheet
 * rule, so no theme rule is applied to it.
 */
public class NoThemeAppCompatTextView extends AppCompatTextView implements OnThemeListener {

    public NoThemeAppCompatTextView(Context context) {
        super(context);
    }

    public NoThemeAppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoThemeAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTheme(Rule rule) {
        return true;
    }
}
