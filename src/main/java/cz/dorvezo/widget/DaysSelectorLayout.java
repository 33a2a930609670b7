package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cz.dorvezo.data.dnd.DndRule;
import cz.dorvezo.util.Util;

import java.text.DateFormatSymbols;

/**
 * One check box per weekday, in the locale's week order, for the days of a DND rule. Days are
 * numbered as in {@link cz.dorvezo.forms.widget.DndItemDaysIndicator}: the calendar day modulo 7
 * (0 = Saturday, 1 = Sunday, 2 = Monday).
 */
public class DaysSelectorLayout extends LinearLayout {
    private final CheckBox[] mDays = new CheckBox[7];

    public DaysSelectorLayout(Context context) {
        this(context, null);
    }

    public DaysSelectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int day : Util.getOrderedDaysOfWeek()) {
            CheckBox box = new CheckBox(context);
            // Calendar numbers the days 1..7; day 0 here is Saturday (7).
            box.setText(names[day == 0 ? 7 : day]);
            mDays[day] = box;
            addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /** Checks the days the rule has. */
    public void setCheckedFromRule(DndRule rule) {
        for (int day = 0; day < 7; day++) {
            mDays[day].setChecked(rule.isDaySelected(day));
        }
    }

    /** Writes the checked days into the rule. */
    public void setSelectedDaysForRule(DndRule rule) {
        for (int day = 0; day < 7; day++) {
            rule.setDaySelected(day, mDays[day].isChecked());
        }
    }
}
