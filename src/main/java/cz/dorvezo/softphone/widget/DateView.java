/*
 * A date header row: a line with the date text, both tinted with the theme's @message_header
 * color, inflated from date_view. The two overloads set the date from plain or styled text.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.theme.Theme;

/**
 *  Represents just a line with date within it
 *  Requires: {@link R.layout#date_view} layout for it
 */
public class DateView extends RelativeLayout {

    private final TextView mDateView;
    private final View mLineView;

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.date_view, this);
        mLineView = findViewById(R.id.center_line);
        mDateView = findViewById(R.id.date_view);
        mLineView.setBackgroundColor(Theme.getColor("@message_header"));
        mDateView.setTextColor(Theme.getColor("@message_header"));
    }

    public void setEventDate(String date) {
        mDateView.setText(date);
    }

    public void setEventDate(CharSequence date) {
        mDateView.setText(date);
    }

}
