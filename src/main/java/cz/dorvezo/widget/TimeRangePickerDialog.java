/*
 * Dialog fragment that picks a start and an end time on two tabs and reports both to a listener.
 * Callers may preset start and end before the view is created; checkInitTime copies them into the
 * pickers. After that, each change of the start time moves the end picker to one minute later.
 * Pressing Set dismisses the dialog and passes the four hour and minute values on.
 */
package cz.dorvezo.widget;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Time;

public class TimeRangePickerDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "TimeRangePickerDialog";
    /**
     * Read only in onCreateView, so they must be set before the dialog is shown; null leaves a
     * picker at its default.
     */
    public Time start = null;
    public Time end = null;
    OnTimeRangeSelectedListener mOnTimeRangeSelectedListener;
    private TimePicker mStartTimePicker, mEndTimePicker;

    public static TimeRangePickerDialog newInstance(OnTimeRangeSelectedListener listener) {
        // The listener is stored in a field rather than in the fragment arguments.
        final TimeRangePickerDialog fragment = new TimeRangePickerDialog();
        fragment.initialize(listener);
        return fragment;
    }

    public void initialize(OnTimeRangeSelectedListener listener) {
        this.mOnTimeRangeSelectedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View stdView = inflater.inflate(R.layout.timerange_picker_dialog, container, false);
        // There is no dialog when the fragment is shown embedded; the title bar is removed before
        // any content is added.
        if (getDialog() != null) {
            getDialog().getWindow().
                    requestFeature(Window.FEATURE_NO_TITLE);
        }

        mStartTimePicker = (TimePicker) stdView.findViewById(R.id.startTimePicker);
        mEndTimePicker = (TimePicker) stdView.findViewById(R.id.endTimePicker);
        final TabHost tabHost = (TabHost) stdView.findViewById(R.id.tabHost);
        stdView.findViewById(R.id.set).setOnClickListener(this);

        // Both pickers follow the device's 12 or 24 hour setting.
        mStartTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        mEndTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        tabHost.findViewById(R.id.tabHost);
        tabHost.setup();
        final TabHost.TabSpec startSpec = tabHost.newTabSpec("start");
        startSpec.setContent(R.id.startTimeGroup);
        startSpec.setIndicator(getString(R.string.start_time));

        final TabHost.TabSpec endSpec = tabHost.newTabSpec("end");
        endSpec.setContent(R.id.endTimeGroup);
        endSpec.setIndicator(getString(R.string.end_time));

        tabHost.addTab(startSpec);
        tabHost.addTab(endSpec);

        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            // Each tab indicator is expected to hold a view with android.R.id.title, which is then
            // set in bold.
            TextView textView = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            textView.setTypeface(Application.instance().getDefaultFont(), Typeface.BOLD);
        }

        Button set = (Button) stdView.findViewById(R.id.set);
        set.setTypeface(Application.instance().getDefaultFont());

        // Presets are applied before the change listener is attached, so a preset start does not
        // overwrite a preset end.
        checkInitTime();

        mStartTimePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            // End is start plus one minute, wrapping past midnight: 10:30 gives 631, so 10:31;
            // 23:59 gives 1440, so 0:00.
            final int endTotal = hourOfDay * 60 + minute + 1;
            mEndTimePicker.setHour((endTotal / 60) % 24);
            mEndTimePicker.setMinute(endTotal % 60);
        });

        return stdView;
    }

    private void checkInitTime() {
        if (start != null) {
            mStartTimePicker.setCurrentHour(start.hour);
            mStartTimePicker.setCurrentMinute(start.minute);
        }
        if (end != null) {
            mEndTimePicker.setCurrentHour(end.hour);
            mEndTimePicker.setCurrentMinute(end.minute);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        // Stretches the dialog to full width; the height stays wrapped to the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.set) {
            // Without a listener, Set does nothing and the dialog stays open; otherwise the dialog
            // is dismissed before the listener is called.
            if (mOnTimeRangeSelectedListener != null) {
                this.dismiss();
                mOnTimeRangeSelectedListener.onTimeRangeSelected(mStartTimePicker.getHour(), mStartTimePicker.getMinute(), mEndTimePicker.getHour(), mEndTimePicker.getMinute());
            }
        }
    }

    public OnTimeRangeSelectedListener getOnTimeRangeSelectedListener() {
        return mOnTimeRangeSelectedListener;
    }

    public void setOnTimeRangeSelectedListener(OnTimeRangeSelectedListener onTimeRangeChanged) {
        mOnTimeRangeSelectedListener = onTimeRangeChanged;
    }

    public interface OnTimeRangeSelectedListener {

        void onTimeRangeSelected(int startHour, int startMinute, int endHour, int endMinute);
    }
}
