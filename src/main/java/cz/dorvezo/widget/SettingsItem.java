/*
 * A settings row showing a title and one call-usage statistic, chosen by the usageValue XML
 * attribute. The constructor inflates setting_item into this layout and reads the attributes.
 * getValue picks one of six counters from GuiContext by index, formatting talk times as text
 * durations and call counts as plain numbers. The value is read only at construction and on each
 * resetView, so callers must call it after the counters change. setValue overwrites the text
 * directly.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.compat.ViewCompat;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.DateTimeFormatter;

public class SettingsItem extends RelativeLayout {

    /**
     * These values match the usageValue attribute.
     */
    public static final int TALK_TIME_THIS_MONTH = 1;
    public static final int TALK_TIME_PREVIOUS_MONTH = 2;
    public static final int TALK_TIME_TOTAL = 3;

    public static final int CALL_COUNT_THIS_MONTH = 4;
    public static final int CALL_COUNT_PREVIOUS_MONTH = 5;
    public static final int CALL_COUNT_TOTAL = 6;

    /**
     * Falls back to 1, TALK_TIME_THIS_MONTH, when the attribute is missing.
     */
    private int mUsageValueIndex;

    private TextView mTitleTextView;
    private TextView mValueTextView;

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with this as root, so the layout's views become children that findViewById can
        // resolve.
        LayoutInflater.from(context).inflate(R.layout.setting_item, this);
        mTitleTextView = findViewById(R.id.title_view);
        mValueTextView = findViewById(R.id.value_view);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsItem);
        try {
            setTitle(ViewCompat.getText(getContext(), a, R.styleable.SettingsItem_usageTitle));
            mValueTextView.setVisibility(View.VISIBLE);
            mUsageValueIndex = a.getInt(R.styleable.SettingsItem_usageValue, 1);
            // Shows the current value once, right after the index is read.
            resetView();

            boolean hideDivider = a.getBoolean(R.styleable.SettingsItem_hideDivider, false);
            if (hideDivider) {
                // When hideDivider is true, setting_item must contain bottom_divider.
                View divider = findViewById(R.id.bottom_divider);
                divider.setVisibility(View.GONE);
            }
        } finally {
            if (a != null)
                a.recycle();
        }
    }

    public void resetView() {
        mValueTextView.setText(getValue());
    }

    private String getValue() {
        Application app = Application.instance();
        GuiContext guiContext = GuiContext.instance();

        switch (mUsageValueIndex) {
            case TALK_TIME_THIS_MONTH:
                // Talk times are cut to int seconds before formatting.
                return DateTimeFormatter.formatDuration(app, guiContext.thisMonthTalkTimeInSeconds.get().intValue(), DateTimeFormatter.FormatType.Text);
            case TALK_TIME_PREVIOUS_MONTH:
                return DateTimeFormatter.formatDuration(app, guiContext.prevMonthTalkTimeInSeconds.get().intValue(), DateTimeFormatter.FormatType.Text);
            case TALK_TIME_TOTAL:
                return DateTimeFormatter.formatDuration(app, guiContext.totalTalkTimeInSeconds.get().intValue(), DateTimeFormatter.FormatType.Text);
            case CALL_COUNT_THIS_MONTH:
                return String.valueOf(guiContext.thisMonthCallCount.get());
            case CALL_COUNT_PREVIOUS_MONTH:
                return String.valueOf(guiContext.prevMonthCallCount.get());
            case CALL_COUNT_TOTAL:
                return String.valueOf(guiContext.totalCallCount.get());
        }
        // Any index outside 1 to 6 shows "0".
        return "0";
    }

    public void setTitle(CharSequence text) {
        mTitleTextView.setText(text);
    }

    public void setValue(CharSequence text) {
        mValueTextView.setText(text);
    }

    public void setValueViewTextColor(int color) {
        mValueTextView.setTextColor(color);
    }
}
