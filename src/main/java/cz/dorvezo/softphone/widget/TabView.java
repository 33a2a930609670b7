/*
 * Builds a tab in code from an icon, an optional title and an unread-count badge stacked in a
 * FrameLayout. The theme engine delivers the icon through onTheme as an ImageRule. onThemed then
 * reads the show-tab-titles setting and either puts the icon at the top above the title or centers
 * it alone. The badge's horizontal position comes from the maxWidth given at construction.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.OnThemedListener;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.rule.ImageRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.util.Units;

import java.util.Objects;

public class TabView extends FrameLayout implements OnThemeListener, OnThemedListener {

    /**
     * Margin in dp below the icon and below the title when titles are hidden.
     */
    private static final int TITLE_MARGIN_VERTICAL = 4;

    private final TextView mTabTitle;
    private final TextView mBadge;
    private final ImageView mIcon;

    public TabView(final Context context, final int maxWidth) {
        this(context, null, maxWidth);
    }

    public TabView(final Context context, final AttributeSet attrs, final int maxWidth) {
        super(context, attrs);

        // Icon
        mIcon = new ImageView(context);
        mIcon.setTag("icon");

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Units.dp(TITLE_MARGIN_VERTICAL);
        addView(mIcon, params);

        // Title
        mTabTitle = new TextView(context);
        mTabTitle.setTypeface(Application.instance().getDefaultFont());
        mTabTitle.setTextColor(Theme.getColorInt("@badge_text"));
        mTabTitle.setSingleLine();
        mTabTitle.setPadding(0, 0, 0, 0);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = Units.dp(TITLE_MARGIN_VERTICAL);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        mTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        mTabTitle.setGravity(Gravity.CENTER);
        mTabTitle.setVisibility(GONE);
        addView(mTabTitle, titleParams);

        // Badge
        final int badgeSize = Units.dp(20);
        LayoutParams li = new LayoutParams(badgeSize, badgeSize);
        li.topMargin   = Units.dp(7);
        // Works out to maxWidth / 2 + 5dp, apart from integer rounding, so the badge's left edge
        // sits 5dp right of the tab's center. At one pixel per dp and maxWidth 100, that is 38 +
        // 12 + 5 = 55.
        li.leftMargin  = (maxWidth - Units.dp(24)) / 2 + Units.dp(24) / 2 + Units.dp(5);
        li.gravity = Gravity.TOP;
        mBadge = new TextView(context);
        mBadge.setTag("badge");
        mBadge.setBackground(DrawableUtil.getGradient(Theme.getColorInt("@badge"), Units.dp(11), 1));
        mBadge.setText("");
        mBadge.setTextColor(Theme.getColorInt("@badge_text"));
        mBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        mBadge.setTypeface(Application.instance().getDefaultFont());
        mBadge.setGravity(Gravity.CENTER);
        // INVISIBLE rather than GONE, matching what setUnreadNotification uses for a zero count.
        mBadge.setVisibility(INVISIBLE);
        addView(mBadge, li);
    }

    public void setTabTitle(boolean isVisible) {
        LayoutParams params = (LayoutParams)mIcon.getLayoutParams();
        if(isVisible) {
            // The title text is copied from the content description, so getTitle returns an empty
            // string until titles have been shown once.
            mTabTitle.setText(getContentDescription());
            mTabTitle.setVisibility(View.VISIBLE);
            // With a title, the icon moves to the top with a 10dp bottom margin; without one it is
            // centered.
            params.bottomMargin = Units.dp(10);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else {
            params.bottomMargin = Units.dp(TITLE_MARGIN_VERTICAL);
            mTabTitle.setVisibility(View.GONE);
            params.gravity = Gravity.CENTER;
        }
        mIcon.setLayoutParams(params);
    }

    public String getTitle() {
        return mTabTitle.getText().toString();
    }

    public void setUnreadNotification(Integer count) {
        // Null is treated as 0. The badge always gets the number but is shown only when it is
        // above 0.
        Integer unread = Objects.requireNonNullElse(count, 0);
        mBadge.setText(String.valueOf(unread));
        mBadge.setVisibility(unread > 0 ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean onTheme(Rule rule) {
        // Icon
        if(rule instanceof ImageRule) {
            // Returning true reports the rule as handled; any rule other than ImageRule is left to
            // others.
            mIcon.setImageDrawable(((ImageRule)rule).get());
            return true;
        }
        return false;
    }

    @Override
    public void onThemed() {
        // Applied after theming so that the title follows the current showTabTitles setting.
        final boolean showTitle = SoftphoneGuiContext.instance().showTabTitles.get();
        setTabTitle(showTitle);
    }
}
