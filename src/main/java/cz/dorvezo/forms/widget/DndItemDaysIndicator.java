/*
 * Row of seven equal-weight 12dp square images, one per weekday, tinted by update to show which
 * days a DndRule selects. Images are added in the order from Util.getOrderedDaysOfWeek but stored
 * by day number, so the display order can differ from the index. Day 1 uses its own pair of active
 * and inactive colors.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.data.dnd.DndRule;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;

public class DndItemDaysIndicator extends LinearLayout {

    /**
     * Indexed by day value, so the values from getOrderedDaysOfWeek must lie in 0..6.
     */
    private final ImageView[] mImages = new ImageView[7];

    public DndItemDaysIndicator(Context context) {
        this(context, null);
    }

    public DndItemDaysIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DndItemDaysIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);

        final int mySize = Units.dp(12.0f);

        for (int day : Util.getOrderedDaysOfWeek()) {
            ImageView iv = new ImageView(getContext());
            // Stored by day value rather than by loop position, so update can address each day
            // directly.
            mImages[day] = iv;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mySize, mySize);
            lp.weight = 1;
            addView(iv, lp);
        }
    }

    public void update(DndRule rule) {
        for (int day : Util.getOrderedDaysOfWeek()) {
            Drawable bkgr = Theme.getDrawable("@dnd_day");

            // day 1 uses the "rest" colors
            boolean isRestDay = (day == 1);

            int color;
            // Four cases: selected or not, each split into rest day or ordinary day.
            if(rule.isDaySelected(day)) {
                if (isRestDay) {
                    color = Theme.getColorInt("@dnd_day_rest_active");
                } else {
                    color = Theme.getColorInt("@dnd_day_active");
                }
            } else {
                if (isRestDay) {
                    color = Theme.getColorInt("@dnd_day_rest_inactive");
                } else {
                    color = Theme.getColorInt("@dnd_day_inactive");
                }
            }

            // MULTIPLY multiplies the drawable's own colors by the theme color rather than
            // replacing them.
            bkgr.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            mImages[day].setImageDrawable(bkgr);
        }
    }
}
