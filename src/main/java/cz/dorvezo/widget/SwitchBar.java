/*
 * Wraps one SwitchCompat in a horizontal bar whose label tracks the state as on or off text. A
 * click anywhere on the bar toggles the switch. setChecked raises a flag while it changes the
 * switch, and the switch's change callback reads that flag before it calls the listener.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A full-width bar with an on/off switch (the master switch of a settings page). The listener
 * hears only changes made by the user, not {@link #setChecked(boolean)}.
 */
public class SwitchBar extends LinearLayout {

    public interface OnCheckedChangedListener {
        void onCheckedChanged(boolean isChecked);
    }

    private final SwitchCompat mSwitch;
    private OnCheckedChangedListener mListener;
    /**
     * True only while setChecked runs. The CompoundButton change callback fires inside that call
     * and checks this flag to keep quiet.
     */
    private boolean mSetting;

    public SwitchBar(Context context) {
        this(context, null);
    }

    public SwitchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mSwitch = new SwitchCompat(context);
        mSwitch.setText(context.getString(cz.dorvezo.gui.R.string.off));
        addView(mSwitch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // The label updates for programmatic changes as well, so the text always matches the
            // state.
            mSwitch.setText(context.getString(isChecked ? cz.dorvezo.gui.R.string.on : cz.dorvezo.gui.R.string.off));
            if (!mSetting && mListener != null) mListener.onCheckedChanged(isChecked);
        });
        // A tap on the bar goes through toggle, which counts as a user change and reaches the
        // listener.
        setOnClickListener(v -> mSwitch.toggle());
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        mListener = listener;
    }

    public void setChecked(boolean checked) {
        mSetting = true;
        // Setting the value it already has changes no state, so the callback does not fire and the
        // label stays as it is.
        mSwitch.setChecked(checked);
        mSetting = false;
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }
}
